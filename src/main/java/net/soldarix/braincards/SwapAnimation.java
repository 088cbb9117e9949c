/*
 * Flips a card between two views by rotating both around the Y axis and switching their alpha at
 * the halfway angle. The class is its own update listener and maps the animated fraction 0..1 to a
 * rotation per view. setFront and setBack must be called before rotate() or start(), since both
 * dereference the views. start() swaps the front and back roles and animates toward the new front;
 * rotate() swaps them and jumps straight to the end pose.
 */
package net.soldarix.braincards;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Swap animation class
 * <p>
 * This class manages card's sides.
 */
public class SwapAnimation extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {

  /**
   * Duration of a full 180 degree flip; start() scales it down for shorter remaining angles.
   */
  private final float CARD_SWAP_TIME_MS_;
  private final int CAMERA_DISTANCE_;

  private View backView_;
  private View frontView_;

  /**
   * Picks the sign of the rotations; it is toggled on every swap, so consecutive flips use
   * opposite signs.
   */
  private boolean rightToLeft_;

  private float backStart_;
  private float frontStart_;
  private float backEnd_;
  private float frontEnd_;

  SwapAnimation(Context context) {
    CARD_SWAP_TIME_MS_ = context.getResources().getInteger(R.integer.card_swap_time_ms);
    CAMERA_DISTANCE_ = context.getResources().getInteger(R.integer.camera_distance);
    rightToLeft_ = context.getResources().getBoolean(R.bool.right_to_left_swap);

    super.setInterpolator(new AccelerateDecelerateInterpolator());
    super.addUpdateListener(this);
  }

  public View getFront() {
    return frontView_;
  }

  public void setFront(View front) {
    frontView_ = front;
    frontView_.setAlpha(1);
    frontView_.setRotationY(0);
    frontView_.setCameraDistance(CAMERA_DISTANCE_);
  }

  public View getBack() {
    return backView_;
  }

  public void setBack(View back) {
    backView_ = back;
    backView_.setAlpha(0);
    backView_.setRotationY(180);
    backView_.setCameraDistance(CAMERA_DISTANCE_);
  }

  public void rotate() {
    // Cancelling first keeps a running update from overwriting the poses set below.
    cancel();

    View tmp = backView_;
    backView_ = frontView_;
    frontView_ = tmp;
    rightToLeft_ = !rightToLeft_;

    frontView_.setAlpha(1);
    frontView_.bringToFront();
    backView_.setAlpha(0);
    if (rightToLeft_) {
      frontView_.setRotationY(0);
      backView_.setRotationY(180);
    } else {
      frontView_.setRotationY(0);
      backView_.setRotationY(-180);
    }
  }

  @Override
  public void start() {
    // Cancelling keeps the current rotations, so starting again mid-flip reverses from the present
    // angle instead of restarting.
    cancel();

    View tmp = backView_;
    backView_ = frontView_;
    frontView_ = tmp;
    rightToLeft_ = !rightToLeft_;

    // Absolute values make the start angles direction-independent. After a finished flip the new
    // front starts at 180 and the new back at 0.
    backStart_ = Math.abs(backView_.getRotationY());
    frontStart_ = Math.abs(frontView_.getRotationY());
    backEnd_ = 180;
    frontEnd_ = 0;
    super.setFloatValues(0, 1);
    // Remaining angle over 180 scales the time: with a 400 ms setting, a front at 180 gets 400 ms,
    // a front at 90 (interrupted halfway) gets 200 ms, and one already at 0 gets 0 ms.
    super.setDuration((long) (CARD_SWAP_TIME_MS_ * (Math.abs(frontEnd_ - frontStart_)/180)));

    super.start();
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    final float time = (float) animation.getAnimatedValue();
    final float backRotation = backStart_ + time * (backEnd_ - backStart_);
    final float frontRotation = frontStart_ + time * (frontEnd_ - frontStart_);

    // Up to 90 degrees the front faces the viewer; beyond that the back is shown instead. The
    // switch happens when both views are edge-on: starting from 180/0, at a fraction of 0.5 both
    // rotations are 90.
    if (frontRotation <= 90) {
      frontView_.setAlpha(1);
      frontView_.bringToFront();
      backView_.setAlpha(0);
    } else {
      frontView_.setAlpha(0);
      backView_.setAlpha(1);
      backView_.bringToFront();
    }

    if (rightToLeft_) {
      frontView_.setRotationY(-frontRotation);
      backView_.setRotationY(backRotation);
    } else {
      frontView_.setRotationY(frontRotation);
      backView_.setRotationY(-backRotation);
    }
  }
}
