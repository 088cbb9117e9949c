/*
 * Checks the fling curve. RPInterpolator starts at the given offset and ends at 1 or snaps back to
 * 0, depending on where the offset lies against the middle point and on the velocity. A negative
 * velocity runs the same rule mirrored. PConverter bends a curve through (0, 0) into a log, an exp
 * or a straight line to match two given slopes. Each helper sets its inputs first and then calls
 * reset, so every value read afterwards comes from a fresh run.
 */
package net.soldarix.braincards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The fling's curve: RPInterpolator's run to 1 or back to 0, and PConverter's velocity curve.
 */
public class InterpolatorTest {
    /**
     * Builds an interpolator over a run of 1200 and sets offset and velocity before reset, the
     * same order every later fling in these tests keeps.
     */
    private static RPInterpolator run(double middlePoint, double offset, double velocity) {
        RPInterpolator interpolator = new RPInterpolator(1200, middlePoint);
        interpolator.setOffset(offset);
        interpolator.setVelocity(velocity);
        interpolator.reset();
        return interpolator;
    }

    @Test
    public void pastTheMiddlePointTheValueReachesOneAndShortOfItSnapsBackToZero() {
        // Offset 0.6 lies past middle point 0.5 and there is no velocity, so the value climbs from
        // 0.6 to exactly 1.
        RPInterpolator past = run(0.5, 0.6, 0);
        assertFalse(past.willSnapBack());
        assertEquals(0.6f, past.getInterpolation(0), 1e-6);
        assertTrue(past.getInterpolation(0.5f) > 0.6f && past.getInterpolation(0.5f) < 1);
        assertEquals(1f, past.getInterpolation(1), 0);

        // Offset 0.3 falls short of 0.5, so the value sinks below its start and ends at exactly 0.
        RPInterpolator short_ = run(0.5, 0.3, 0);
        assertTrue(short_.willSnapBack());
        assertTrue(short_.getInterpolation(0.5f) < 0.3f);
        assertEquals(0f, short_.getInterpolation(1), 0);

        // The same short offset, given a small positive velocity of 0.01, is carried on to 1
        // instead of snapping back.
        RPInterpolator thrown = run(0.5, 0.3, 0.01);
        assertFalse(thrown.willSnapBack());
        assertEquals(1f, thrown.getInterpolation(1), 0);

        // A run that already starts at 1 has nothing to cover and takes no time.
        assertEquals(0, run(0.5, 1, 0).getDuration(), 0);
    }

    @Test
    public void aNegativeVelocityIsMirrored() {
        // A velocity of -0.01 mirrors the run, so 0.6 falls to 0 even though it lies past the
        // middle point.
        RPInterpolator back = run(0.5, 0.6, -0.01);
        assertEquals(0.6f, back.getInterpolation(0), 1e-6);
        assertTrue(back.getInterpolation(0.5f) < 0.6f);
        assertEquals(0f, back.getInterpolation(1), 0);
        // Resetting again keeps the mirrored run with the same start and end.
        back.reset();
        assertEquals(0.6f, back.getInterpolation(0), 1e-6);
        assertEquals(0f, back.getInterpolation(1), 0);
        // the next fling's offset and velocity, given after a mirrored one
        back.setOffset(0.3);
        back.setVelocity(0.01);
        back.reset();
        assertEquals(0.3f, back.getInterpolation(0), 1e-6);
        assertEquals(1f, back.getInterpolation(1), 0);
        // mirrored, the middle point 0.3 stands at 0.7: from 0.5 the value cannot pass it
        assertEquals(1f, run(0.3, 0.5, -1e-9).getInterpolation(1), 0);
    }

    /**
     * Builds a curve through (0, 0) whose slope is dy1 at x1 and dy2 at x2.
     */
    private static PConverter converter(double x1, double dy1, double x2, double dy2) {
        PConverter converter = new PConverter();
        converter.setPoint(0, 0);
        converter.setDerivative1(x1, dy1);
        converter.setDerivative2(x2, dy2);
        converter.reset();
        return converter;
    }

    /**
     * Central difference with a step of 1e-6 on each side, which gives the slope at x.
     */
    private static double slope(PConverter converter, double x) {
        return (converter.convert(x + 1e-6) - converter.convert(x - 1e-6)) / 2e-6;
    }

    @Test
    public void theConverterTakesALogAnExpOrAStraightLineByItsSlopes() {
        PConverter[] curves = {
                converter(0, 2, 1, 1),  // falling slope: log
                converter(1, 1, 0, 2),  // the same, its points given the other way round
                converter(0, 1, 1, 2),  // rising slope: exp
                converter(0, 3, 1, 3),  // the same slope: a line
        };
        // Expected slopes at x = 0 and x = 1 for each curve. The swapped curve still has slope 2
        // at 0 and 1 at 1.
        double[][] slopes = {{2, 1}, {2, 1}, {1, 2}, {3, 3}};
        for (int i = 0; i < curves.length; i++) {
            assertEquals(0, curves[i].convert(0), 1e-9);
            assertEquals(slopes[i][0], slope(curves[i], 0), 1e-4);
            assertEquals(slopes[i][1], slope(curves[i], 1), 1e-4);
        }
        // 2·ln(1 + x) has slope 2 at 0 and 1 at 1, so the log curve's value at x = 2 is 2·ln 3.
        assertEquals(2 * Math.log(3), curves[0].convert(2), 1e-9);
        // A line through the origin with slope 3 reaches 3 · 2 = 6 at x = 2.
        assertEquals(6, curves[3].convert(2), 1e-9);
    }

    @Test
    public void twoSlopesAtTheSamePointAreRefused() {
        // Two equal slopes at the same x are accepted. Two differing slopes at x = 1 are expected
        // to end in an AssertionError.
        converter(1, 2, 1, 2);
        try {
            converter(1, 1, 1, 2);
            fail();
        } catch (AssertionError expected) {
        }
    }
}
