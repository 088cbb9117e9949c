package net.soldarix.braincards;

import android.view.animation.Interpolator;

/**
 * Interpolator emulating sinusoidal (pendulum-like) motion.
 * <p>
 * Starting from the given offset with the given velocity, the value moves either to 1
 * or, if the middle point is not reached, snaps back to 0.
 */
public class RPInterpolator implements Interpolator {
  /**
   * All geometry below runs on the mirrored problem when inverse_ is set. getInterpolation flips
   * the result back as its last step.
   */
  private double offset_ = 0;
  private double velocity_ = 0;
  private double middlePoint_;
  private double phaseAtOffset_;
  private double phaseAtMiddle_;
  private double amplitude_;
  private double startShift_;
  private double endShift_;
  private double angularSpeed_;
  private double fullTime_;
  private boolean inverse_;

  public RPInterpolator(double period, double middlePoint) {
    setPeriod(period);
    setMiddlePoint(middlePoint);
    inverse_ = false;
  }

  public RPInterpolator() {
    this(2000, 0.5);
  }

  /**
   * Set period.
   *
   * @param period takes effect after {@link RPInterpolator#reset()}
   */
  public void setPeriod(double period) {
    if (period <= 0 || period == Double.NaN)
      throw new AssertionError("Invalid period " + period);
    // One full sine cycle per period. For the default 2000 this is pi/1000 radians per time unit.
    angularSpeed_ = 2 * Math.PI  / period;
  }

  public double getMiddlePoint() {
    return middlePoint_;
  }

  /**
   * @param m [0, 1] interval
   */
  public void setMiddlePoint(double m) {
    setMiddlePointImpl(m);
    inverse_ = false;
  }

  private void setMiddlePointImpl(double m) {
    if (m < 0 || m > 1 || m == Double.NaN)
      throw new AssertionError("Middle point must be in [0, 1] interval. Current value " + m);
    middlePoint_ = m;
    // The shifts put the sine crossing at the middle point. For example, m = 0.25 gives
    // startShift_ 0.5 and endShift_ 0. m = 0.75 gives startShift_ 0 and endShift_ 0.5.
    if (middlePoint_ <= 0.5) {
      startShift_ = 1 - (middlePoint_ * 2);
      endShift_ = 0;
    } else {
      startShift_ = 0;
      endShift_ = (middlePoint_ * 2) - 1;
    }
  }

  public void setOffset(double offset) {
    if (offset < 0 || offset > 1 || offset == Double.NaN)
      throw new AssertionError("Offset must be in [0, 1] interval. Current value " + offset);
    // While inverse_ is set, offset_ and velocity_ are kept mirrored, and reset() undoes both.
    offset_ = inverse_ ? 1 - offset : offset;
  }

  /**
   * Set velocity.
   *
   * @param velocity initial velocity, relative to interval distance per duration period
   */
  public void setVelocity(double velocity) {
    if (velocity == Double.NaN)
      throw new AssertionError("Invalid velocity " + velocity);
    velocity_ = inverse_ ? -velocity : velocity;
  }

  public void reset() {
    // Undo the previous mirroring first, so repeated reset() calls do not flip the middle point,
    // offset and velocity twice.
    if (inverse_) {
      setMiddlePointImpl(1 - middlePoint_);
      velocity_ = -velocity_;
      offset_ = 1 - offset_;
      inverse_ = false;
    }

    inverse_ = velocity_ < 0;
    // Negative velocity is handled by mirroring offset and middle point, so the math below only
    // deals with motion toward 1.
    if (inverse_) {
      velocity_ = -velocity_;
      offset_ = 1 - offset_;
      setMiddlePointImpl(1 - middlePoint_);
    }

    // The value rests at an end, so there is no motion and duration is 0.
    if (velocity_ == 0 && (offset_ == 0 || offset_ == 1)) {
      amplitude_ = 0;
      phaseAtOffset_ = 0;
      phaseAtMiddle_ = 0;
      fullTime_ = 0;
    } else if (offset_ >= middlePoint_) {
      // Amplitude combines distance to the target and initial speed. For middle 0.5, offset 0.5
      // and velocity 0: amplitude 0.5, phaseAtOffset_ pi/2, and with period 2000 fullTime_ = 500.
      amplitude_ = Math.sqrt(Math.pow(velocity_ / angularSpeed_, 2) + Math.pow(1 - offset_ + endShift_, 2));
      phaseAtOffset_ = Math.asin((1 - offset_ + endShift_) / amplitude_);
      phaseAtMiddle_ = phaseAtOffset_;
      fullTime_ = (phaseAtOffset_ - Math.asin(endShift_ / amplitude_)) / angularSpeed_;
    } else {
      amplitude_ = Math.sqrt(Math.pow(velocity_ / angularSpeed_, 2) + Math.pow(offset_ + startShift_, 2));
      phaseAtOffset_ = Math.asin((offset_ + startShift_) / amplitude_);
      // The swing reaches the middle point, so it mirrors past it toward 1. Otherwise it falls
      // back to 0.
      if (amplitude_ >= middlePoint_ + startShift_) {
        phaseAtMiddle_ = Math.asin((middlePoint_ + startShift_)/ amplitude_);
        fullTime_ = (phaseAtMiddle_ * 2 - Math.asin(endShift_/ amplitude_) - phaseAtOffset_) / angularSpeed_;
      } else {
        phaseAtMiddle_ = Math.PI - Math.asin(startShift_/ amplitude_);
        fullTime_ = (phaseAtMiddle_ - phaseAtOffset_) / angularSpeed_;
      }
    }
  }

  public boolean willSnapBack() {
    // Must match the branch condition in reset(); getInterpolation relies on it.
    return offset_ < middlePoint_ && amplitude_ < middlePoint_ + startShift_;
  }

  public double getDuration() {
    return fullTime_;
  }

  @Override
  public float getInterpolation(float input) {
    double result = 0;

    if (amplitude_ == 0 || input == 0) {
      result = offset_;
    } else if (input == 1) {
      if (!willSnapBack()) {
        result = 1;
      }
    } else {
      double ph = angularSpeed_ * fullTime_ * input + phaseAtOffset_;
      if (willSnapBack() || ph < phaseAtMiddle_) {
        result = amplitude_ * Math.sin(ph) - startShift_;
      } else {
        // Past the middle the motion follows the sine mirrored around phaseAtMiddle_, approaching
        // 1.
        result = 1 - amplitude_ * Math.sin(2 * phaseAtMiddle_ - ph) + endShift_;
      }
    }

    if (inverse_) {
      result = 1 - result;
    }

    return (float) result;
  }
}
