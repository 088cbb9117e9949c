/*
 * A ValueAnimator running from 0 to 1 whose timing curve is an RPInterpolator. On start, the fling
 * speed is reshaped through a PConverter curve, keeps its sign, and is handed to the interpolator
 * with the offset. The animation duration is then taken from the interpolator.
 */
package net.soldarix.braincards;

import android.animation.ValueAnimator;

public class FlingAnimation extends ValueAnimator {
	private RPInterpolator interpolator_;
	private PConverter converter_;
	
	public FlingAnimation(double period, double middlePoint, double velocityFactor0, double velocityFactor01) {
		super();
		interpolator_ = new RPInterpolator(period, middlePoint);
		super.setInterpolator(interpolator_);
		converter_ = new PConverter();
		// The speed curve passes through the origin with slope velocityFactor0 at speed 0 and
		// slope velocityFactor01 at 0.01.
		converter_.setPoint(0, 0);
		converter_.setDerivative1(0, velocityFactor0);
		converter_.setDerivative2(1E-2, velocityFactor01);
		converter_.reset();
	}
	public void start(float offset, float velocity) {
        // A running animation is cancelled before the interpolator it shares is reconfigured.
        cancel();   
        super.setFloatValues(0, 1);
        interpolator_.setOffset(offset);
        interpolator_.setVelocity(Math.signum(velocity) * converter_.convert(Math.abs(velocity)));
        interpolator_.reset();		
        super.setDuration((long)interpolator_.getDuration());
        super.start();
	}	
	public double getMiddlePoint() {
		return interpolator_.getMiddlePoint();
	}
}
