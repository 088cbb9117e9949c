/*
 * Checks the rules behind the board's moves under Robolectric. Slider tests grab a card resting at
 * (100, 100) at the point (150, 150), drag it, and read where the card lands. GestureFilter tests
 * build real MotionEvents and feed them to a filter over a laid-out RelativeLayout. They then
 * compare the sequence of callbacks the listener recorded. After every event 16 ms pass, so timed
 * gestures such as a long press can fire between events. The gesture list, the down time and the
 * layout are instance fields, so each test starts with its own.
 */
package net.soldarix.braincards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the board's moves rest on: Slider's tracks and GestureFilter's gestures.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionRulesTest {
    /**
     * Robolectric's application context, which supplies the resource values and the views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A card resting at (100, 100) with a left and a down track, grabbed at (150, 150). */
    private Slider grabbedSlider(FlingAnimation leftAnimation) {
        new AppDriver();
        // The card's rest point is (100, 100). Grabbing it at (150, 150) leaves the pointer 50 to
        // the right of and 50 below it.
        Slider slider = new Slider(context, new Vector(100, 100), "slider");
        slider.addTrack(new Vector(-200, 0), leftAnimation, "left");
        slider.addTrack(new Vector(0, 200), null, "down");
        slider.setCard(new Card());
        slider.onDown(new Vector(150, 150));
        return slider;
    }

    private static void dragTo(Slider slider, float x, float y) {
        slider.onDrag(new Vector(x, y), null, null);
    }

    @Test
    public void aMoveWithinTheMagnetBoundarySnapsBackToTheRestPoint() {
        int magnet = context.getResources().getInteger(R.integer.magnet_boundary);
        int security = context.getResources().getInteger(R.integer.security_boundary);
        Slider slider = grabbedSlider(null);
        // Dragged left by the magnet and security boundaries together, the card still counts as
        // being at its rest point.
        dragTo(slider, 150 - magnet - security, 150);
        assertTrue(slider.inSliderPoint());
        dragTo(slider, 110, 150);
        // The pointer is 40 left of the grab point, so the card's x is 100 - 40 = 60.
        assertEquals(60, slider.getCard().getX(), 0.01);
        // Moving back to the magnet boundary puts the card at its rest point again.
        dragTo(slider, 150 - magnet, 150);
        assertTrue(slider.inSliderPoint());
    }

    @Test
    public void aDisabledTrackNeverLetsTheCardReachItsEnd() {
        Slider slider = grabbedSlider(new FlingAnimation(1200, 0.5, 1, 0.5));
        slider.enableTrack("left", false);
        // The left track ends 200 left of the rest point. Dragging far beyond that end moves the
        // card only part of the way, less than 200 times the disabled_point fraction.
        dragTo(slider, -250, 150);
        float reached = 100 - slider.getCard().getX();
        assertTrue(reached > 0);
        assertTrue(reached < 200 * context.getResources().getFraction(R.fraction.disabled_point, 1, 1));
        // Lifted with a leftward velocity, the card is back at its rest point once 3000 ms have
        // passed.
        slider.onUp(new Vector(-250, 150), null, new Vector(-5, 0));
        AppDriver.idleFor(3000);
        assertTrue(slider.inSliderPoint());
    }

    @Test
    public void theTrackFollowsTheDragsAngle() {
        Slider slider = grabbedSlider(null);
        // The drag goes from (150, 150) to (120, 210), a change of (-30, 60). That is mostly
        // downward, so the card takes the down track: x stays at 100 and y becomes 160.
        dragTo(slider, 120, 210);
        assertEquals(100, slider.getCard().getX(), 0.01);
        assertEquals(160, slider.getCard().getY(), 0.01);
        // A mostly leftward drag moves the card onto the left track instead, with y back at its
        // rest value of 100.
        dragTo(slider, 60, 145);
        assertEquals(40, slider.getCard().getX(), 0.01);
        assertEquals(100, slider.getCard().getY(), 0.01);
    }

    private final List<String> gestures = new ArrayList<>();
    /**
     * Fixed once per test, so every event sent in a test shares the same down time.
     */
    private final long downTime = SystemClock.uptimeMillis();
    private final RelativeLayout layout = new RelativeLayout(context);

    /** A filter over a 200 x 200 layout whose 100 x 100 child at its corner records gestures. */
    private GestureFilter filter() {
        View view = new View(context);
        layout.addView(view, new RelativeLayout.LayoutParams(100, 100));
        // An exact 200 x 200 measure and layout give the child real bounds of (0, 0) to (100,
        // 100), which holds the point (50, 50) that the gestures use.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 200);
        GestureFilter filter = new GestureFilter(context, layout);
        filter.addView(view, new GestureFilter.OnTrivialGestureListener() {
            @Override
            public boolean onTap(Vector point) {
                // ArrayList.add returns true, so every callback reports the event as handled.
                return gestures.add("tap");
            }

            @Override
            public boolean onLongPress(Vector point) {
                return gestures.add("long press");
            }

            @Override
            public boolean onDown(Vector point) {
                return gestures.add("down");
            }

            @Override
            public boolean onUp(Vector point, Vector distance, Vector velocity) {
                return gestures.add("up");
            }

            @Override
            public boolean onDrag(Vector point, Vector distance, Vector velocity) {
                return gestures.add("drag");
            }
        });
        return filter;
    }

    /** Sends an event with one pointer a pair of coordinates, ids from 0, the acting one at index. */
    private void send(GestureFilter filter, int action, int index, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The pointer index is shifted into the action bits, the way Android encodes which pointer
        // went down or up. Precisions are 1, and the meta state, buttons, device, edges, source
        // and flags are all 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        filter.onTouch(layout, event);
        // After dispatch the event goes back to the pool, so the filter must not keep it.
        event.recycle();
        AppDriver.idleFor(16);
    }

    private void dragAndLift(GestureFilter filter, float toX) {
        send(filter, MotionEvent.ACTION_DOWN, 0, 50, 50);
        send(filter, MotionEvent.ACTION_MOVE, 0, toX, 50);
        send(filter, MotionEvent.ACTION_UP, 0, toX, 50);
    }

    @Test
    public void aTapStaysWithinTheTapBoundaryAndADragLeavesIt() {
        GestureFilter filter = filter();
        // A move of 8 px from the down point still ends in a tap. A move of 12 px, below, does
        // not.
        dragAndLift(filter, 58);
        assertEquals(List.of("down", "drag", "tap", "up"), gestures);
        gestures.clear();
        dragAndLift(filter, 62);
        assertEquals(List.of("down", "drag", "up"), gestures);
    }

    @Test
    public void aLongPressComesAfterLongPressMsAndIsNoTap() {
        GestureFilter filter = filter();
        send(filter, MotionEvent.ACTION_DOWN, 0, 50, 50);
        // This idle plus the 16 ms after the down event adds up to long_press_ms - 4, so no long
        // press has fired yet.
        AppDriver.idleFor(context.getResources().getInteger(R.integer.long_press_ms) - 20);
        assertEquals(List.of("down"), gestures);
        // Ten more ms pass long_press_ms, so the long press comes before the up and replaces the
        // tap.
        AppDriver.idleFor(10);
        send(filter, MotionEvent.ACTION_UP, 0, 50, 50);
        assertEquals(List.of("down", "long press", "up"), gestures);
        gestures.clear();
        send(filter, MotionEvent.ACTION_DOWN, 0, 50, 50);
        // With the child removed while it is pressed, neither the long press nor the up reaches
        // its listener.
        filter.removeView(layout.getChildAt(0));
        AppDriver.idleFor(context.getResources().getInteger(R.integer.long_press_ms));
        send(filter, MotionEvent.ACTION_UP, 0, 50, 50);
        assertEquals(List.of("down"), gestures);
    }

    @Test
    public void aSecondPointerIsIgnored() {
        GestureFilter filter = filter();
        send(filter, MotionEvent.ACTION_DOWN, 0, 50, 50);
        send(filter, MotionEvent.ACTION_POINTER_DOWN, 1, 50, 50, 90, 90);
        // Only the second pointer moves, to (150, 150). The first stays at (50, 50), so a drag is
        // reported but the gesture still ends in a tap.
        send(filter, MotionEvent.ACTION_MOVE, 0, 50, 50, 150, 150);
        send(filter, MotionEvent.ACTION_POINTER_UP, 1, 50, 50, 150, 150);
        send(filter, MotionEvent.ACTION_UP, 0, 50, 50);
        assertEquals(List.of("down", "drag", "tap", "up"), gestures);
    }
}
