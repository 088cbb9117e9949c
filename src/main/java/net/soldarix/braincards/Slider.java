package net.soldarix.braincards;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Card slider
 * <p>
 * The task of this class is to simulate the movement of a card on the board in
 * restriction to the given paths, given touches from the user, and launch a subsequent movement
 * animation after release.
 */
public class Slider extends GestureFilter.OnTrivialGestureListener {
  /**
   * If movement projection to the track is less or equal this value, the card
   * moves to the {@link Slider#POINT_} and the current track is reset.
   */
  private final int MAGNET_BOUNDARY_;

  /**
   * Added to {@link #MAGNET_BOUNDARY_} while the card is within {@link #MAGNET_BOUNDARY_}
   * of the {@link Slider#POINT_}, so a card at rest needs a longer movement to leave it.
   */
  private final int SECURITY_BOUNDARY_;

  /**
   * Rest point of the card on the board.
   */
  private final Vector POINT_;

  /**
   * Disabled tracks middle point cannot be higher then this value.
   */
  private final double DISABLED_POINT_;

  private final String TAG_;
  private Card card_;
  /**
   * Keyed by track tag; adding an existing tag replaces its entry.
   */
  private Map<String, TrackInfo> tracks_ = new HashMap<>();
  private Animator currentAnimation_;
  private boolean grabbed_ = false;
  private boolean longPressEnabled_ = false;
  private TrackInfo currentTrack_;
  private Vector cardMovement_ = new Vector();
  private Vector endPoint_ = new Vector();
  private OnSlideListener listener_;

  /**
   * Create slider.
   *
   * @param point rest point on the board.
   * @param tag slider tag (string representation).
   */
  public Slider(Context context, Vector point, String tag) {
    MAGNET_BOUNDARY_ = context.getResources().getInteger(R.integer.magnet_boundary);
    SECURITY_BOUNDARY_ = context.getResources().getInteger(R.integer.security_boundary);
    POINT_ = point;
    TAG_ = tag;
    DISABLED_POINT_ = context.getResources().getFraction(R.fraction.disabled_point, 1, 1);
  }

  /**
   * Add track to the slider.
   *
   * @param track track
   * @param animation track's animation
   * @param trackTag track string's tag representation
   */
  public void addTrack(Vector track, FlingAnimation animation, String trackTag) {
    // A track no longer than the magnet boundary could never hold the card off the rest point.
    if (track.getMod() <= MAGNET_BOUNDARY_)
      throw new AssertionError(
          "Track (" + track.x + ", " + track.y + ") can't be shorter then MAGNET_BOUNDARY_=" + MAGNET_BOUNDARY_);

    TrackInfo trackInfo = new TrackInfo();
    trackInfo.trackTag = trackTag;
    trackInfo.track = track;
    trackInfo.animation = animation;
    trackInfo.enabled = true;

    tracks_.put(trackTag, trackInfo);
    if (null != animation) {
      animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          // The animated value is a fraction of the current track's length.
          moveAlongCurrentTrack((float)animation.getAnimatedValue());
        }
      });

      animation.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          // A running animation is cancelled when the card is grabbed again. Android's cancel()
          // also calls onAnimationEnd, which clears this field.
          currentAnimation_ = animation;
          if (listener_ != null) {
            listener_.onFlingStart(TAG_, currentTrack_ == null ? null : currentTrack_.trackTag);
          }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          currentAnimation_ = null;
          if (listener_ != null) {
            listener_.onFlingEnd(TAG_, currentTrack_ != null ? currentTrack_.trackTag : null);
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
      });
    }
  }

  public static class TrackInfo {
    public Vector track;
    public FlingAnimation animation;
    public boolean enabled;
    public String trackTag;
  }

  /**
   * Get track information
   *
   * @param trackTag track tag
   * @return track info
   */
  public TrackInfo getTrackInfo(String trackTag) {
    return tracks_.get(trackTag);
  }

  /**
   * Enable/disable card click (tap)
   *
   * @param enable enable click flag
   */
  public void enableClick(boolean enable) {
    if (null != card_) {
      card_.enableClicks(enable);
    }
  }

  /**
   * Enable/disable card edit mode (long press)
   *
   * @param enable enable long press flag
   */
  public void enableLongPress(boolean enable) {
    longPressEnabled_ = enable;
  }

  /**
   * Enable/disable track.
   * <p>
   * Must not be called for the current track while a card is assigned.
   *
   * @param trackTag track tag to disable
   * @param enable enable track flag
   */
  public void enableTrack(String trackTag, boolean enable) {
    if (null != card_ && null != currentTrack_ && currentTrack_.trackTag.equals(trackTag)) {
      throw new AssertionError("Set enable track on current track");
    }
    // The tag must have been added with addTrack, or this throws NullPointerException.
    tracks_.get(trackTag).enabled = enable;
  }

  /**
   * Enabled/disable slider touches.
   *
   * @param enable enable touches flag
   */
  public void enableTouches(boolean enable) {
    if (null != card_) {
      if (grabbed() && !enable)
        throw new AssertionError("Disable touches on grabbed card");

      card_.setOnGestureListener(!enable ? null : this);
    }
  }

  /**
   * Get controlled card.
   *
   * @return Card or {@code null} if no card is assigned
   */
  public Card getCard() {
    return card_;
  }

  /**
   * Assign card to slider
   *
   * @param card new card to control. If {@code null} then slider will
   *             control no cards until new card will be assigned.
   * @return previous card
   */
  public Card setCard(Card card) {
    // Releasing throws while a fling animation is running, so setCard does too.
    Card old = releaseCard();
    if ((card_ = card) != null) {
      card_.setX(POINT_.x);
      card_.setY(POINT_.y);
    }
    return old;
  }

  /**
   * Release controlled card
   *
   * @return released card or {@code null} if no cards are available
   */
  public Card releaseCard() {
    if (animationInProgress())
      throw new AssertionError("Release card while animation is in progress");

    // Must come before card_ is cleared, since enableTouches only acts on an assigned card. It
    // throws if the card is still grabbed.
    enableTouches(false);
    Card old = card_;
    card_ = null;
    resetCurrentTrack();
    return old;
  }

  /**
   * @return {@code true} if fling animation is in progress
   */
  public boolean animationInProgress() {
    return currentAnimation_ != null;
  }

  /**
   * @return {@code true} if card is grabbed from board
   */
  public boolean grabbed() {
    return grabbed_;
  }

  /**
   * Get slider point ("rest point").
   *
   * @return slider point
   */
  public Vector getSliderPoint() {
    return POINT_;
  }

  /**
   * Move card along specified track.
   *
   * @param trackTag track tag. If {@code trackTag} is {@code null} method
   *                 performs a move along the current track.
   * @param fraction Disposition inside track (0.0 = slider point;
   *                 1.0 = end point of the track)
   */
  public void moveAlongTrack(String trackTag, float fraction) {
    if (animationInProgress())
      throw new AssertionError("Move card while animation is in progress");

    if (null != trackTag) {
      if (null != currentTrack_ && !currentTrack_.trackTag.equals(trackTag)) {
        // Switching to another track first returns the card to the rest point.
        moveToSliderPoint();
      }
      currentTrack_ = tracks_.get(trackTag);
    }
    moveAlongCurrentTrack(fraction);
  }

  private void moveAlongCurrentTrack(float value) {
    if (null != currentTrack_) {
      // Without a current track, the previous endPoint_ is reused.
      endPoint_.assign(currentTrack_.track).mul(value);
    }
    moveCard(endPoint_);
  }

  private void moveCard(Vector endPoint) {
    if (null != card_) {
      int magnetBoundary = MAGNET_BOUNDARY_;
      // POINT_ is mutated in place here and restored by the add below. No return may come between
      // the two.
      if (POINT_.sub(card_.getX(), card_.getY()).getMod() <= MAGNET_BOUNDARY_) {
        // A card at rest needs the extra security distance before it leaves.
        magnetBoundary += SECURITY_BOUNDARY_;
      }
      POINT_.add(card_.getX(), card_.getY());

      if (null != currentTrack_) {
        float mod = currentTrack_.track.getMod();
        // The projection is capped at the track length. A negative or short projection fails the
        // test below, so the card snaps back.
        float proj = mod == 0 ? 0 : Math.min(endPoint.projectTo(currentTrack_.track), mod);
        if (proj > magnetBoundary) {
          // cardMovement_ absorbs the part of the requested point that was cut off. For track
          // (100, 0) and endPoint (120, 5), the card goes to (100, 0) and cardMovement_ grows by
          // (20, 5).
          cardMovement_.add(endPoint);
          endPoint.assign(currentTrack_.track).setMod(proj);
          cardMovement_.sub(endPoint);
          endPoint.add(POINT_);
          card_.setX(endPoint.x);
          card_.setY(endPoint.y);
          if (listener_ != null) {
            listener_.onMove(TAG_, currentTrack_.trackTag, proj / mod);
          }
          return;
        }
      }
      if (currentTrack_ == null) {
        // Off any track the card stays put, and the whole finger motion goes into the grab offset.
        cardMovement_.add(endPoint);
      }
      moveToSliderPoint();
      resetCurrentTrack();
    }
  }

  private void moveToPoint(float x, float y) {
    TrackInfo old = currentTrack_;

    // Card displacement from the rest point: finger position minus grab offset minus rest point.
    endPoint_.assign(x, y).sub(cardMovement_).sub(POINT_);
    setCurrentTrack(endPoint_);
    if (old != currentTrack_) {
      moveToSliderPoint();
    }

    if (null == currentTrack_ || currentTrack_.enabled) {
      moveCard(endPoint_);
    } else {
      // Disabled track: temporarily shorten it so the card can't pass its middle point
      TrackInfo info = currentTrack_;
      float trackX = info.track.x;
      float trackY = info.track.y;
      // A track without animation is cut to length 0, so the card always snaps back. Otherwise it
      // is cut to 1 less than its capped middle point. For length 300, middle 0.5 and
      // DISABLED_POINT_ 0.4, the limit is 119.
      double middlePoint = info.animation == null ? 1 : Math.min(info.animation.getMiddlePoint(), DISABLED_POINT_);
      float mod = info.animation == null
        ? 1
        : Math.max((float)(info.track.getMod() * middlePoint), 1);
      info.track.setMod(mod - 1);
      moveCard(endPoint_);
      // Restores the original components after the temporary shortening.
      info.track.assign(trackX, trackY);
    }
  }

  private void moveToSliderPoint() {
    if (null != card_ && !POINT_.intEquals(card_.getX(), card_.getY())) {
      card_.setX(POINT_.x);
      card_.setY(POINT_.y);

      if (listener_ != null) {
        listener_.onMove(TAG_, null, 0);
      }
    }
  }

  private void setCurrentTrack(Vector endPoint) {
    // The current track is kept while the displacement still points along it. The negated test is
    // also true for NaN.
    if (null == currentTrack_ || !(endPoint.projectTo(currentTrack_.track) > 0)) {
      resetCurrentTrack();
      float angle = endPoint.getAng();
      float okAngle = (float)Math.PI / 2;

      for (Map.Entry<String, TrackInfo> entry : tracks_.entrySet()) {
        TrackInfo v = entry.getValue();
        float angleDiff = Math.abs(angle - v.track.getAng());
        // Wraps the angle difference into [0, pi]. For example, 3.0 and -3.0 give 0.283, not 6.0.
        angleDiff = Math.min(angleDiff, 2 * (float)Math.PI - angleDiff);
        // Strict comparison from pi/2: tracks at a right angle or more are never chosen. Ties
        // follow HashMap iteration order.
        if (angleDiff < okAngle) {
          okAngle = angleDiff;
          currentTrack_ = v;
        }
      }
    }
  }

  private void resetCurrentTrack() {
    currentTrack_ = null;
  }

  private void touchGrabCard(float x, float y) {
    if (null != card_) {
      if (animationInProgress()) {
        currentAnimation_.cancel();
      }
      grabbed_ = true;
      // The grab offset is the finger position minus the card position.
      cardMovement_.assign(x, y).sub(card_.getX(), card_.getY());
      if (listener_ != null) {
        listener_.onGrab(TAG_);
      }
    }
  }

  private void touchReleaseCard(final Vector velocity) {
    if (grabbed_) {
      grabbed_ = false;
      if (null != card_) {
        final TrackInfo currentTrack = currentTrack_;
        if (null != currentTrack && currentTrack.animation != null) {
          float mod = currentTrack.track.getMod();
          float proj = Math.min(endPoint_.assign(card_.getX(), card_.getY()).sub(POINT_).projectTo(currentTrack.track), mod);
          float d = velocity.projectTo(currentTrack.track);
          // Position and velocity are given in track lengths. A disabled track starts with zero
          // velocity.
          currentTrack.animation.start(proj/mod, currentTrack.enabled ? d/mod : 0);
        } else if (listener_ != null) {
          // With no animation, start and end are reported back to back, so listeners still see a
          // fling pair.
          String trackTag = currentTrack == null ? null : currentTrack.trackTag;
          listener_.onFlingStart(TAG_, trackTag);
          listener_.onFlingEnd(TAG_, trackTag);
        }
      }
    }
  }

  @Override
  public boolean onLongPress(Vector p) {
    if (longPressEnabled_ && inSliderPoint()) {
      // card_ is not null here because inSliderPoint() checked it.
      card_.edit();
      endPoint_.assign(0, 0);
      touchReleaseCard(endPoint_); // release card to perform possible start fling commands
    }
    return true;
  }

  @Override
  public boolean onDown(Vector p) {
    touchGrabCard(p.x, p.y);
    return false;
  }

  /**
   * Grabs the card when the touch enters the view.
   *
   * @param p view point
   */
  @Override
  public boolean onInView(Vector p, Vector distance, Vector velocity) {
    touchGrabCard(p.x, p.y);
    return false;
  }

  @Override
  public boolean onUp(Vector p, Vector distance, Vector velocity) {
    touchReleaseCard(velocity);
    return false;
  }

  @Override
  public boolean onOutView(Vector p, Vector distance, Vector velocity) {
    touchReleaseCard(velocity);
    return false;
  }

  @Override
  public boolean onDrag(Vector p, Vector distance, Vector velocity) {
    if (!grabbed_) {
      // The first drag without a prior grab only grabs; movement starts on the next event.
      touchGrabCard(p.x, p.y);
    } else {
      moveToPoint(p.x, p.y);
    }
    return false;
  }

  /**
   *
   * @return true if card at the rest point.
   */
  public boolean inSliderPoint() {
    return null != card_ && POINT_.intEquals(card_.getX(), card_.getY());
  }

  /**
   * Check if card is at the far end of the track.
   * <p>
   * Difference between card position and rest point is integral equal with the track's end.
   * @param trackTag track tag
   * @return {@code true} if card at the far end of the track; false otherwise.
   */
  public boolean inTrackEnd(String trackTag) {
    boolean result = false;
    if (null != card_) {
      Vector track = tracks_.get(trackTag).track;
      // Compares truncated integer coordinates of the displacement and the track end.
      result = track.intEquals(card_.getX() - POINT_.x, card_.getY() - POINT_.y);
    }
    return result;
  }

  public interface OnSlideListener {
    /**
     * Slide grab has started.
     *
     * @param sliderTag slider tag
     * @return {@code true} if event processed; {@code false} otherwise.
     */
    boolean onGrab(String sliderTag);

    /**
     * Slide movement along the track {@code trackTag}.
     *
     * @param sliderTag slider tag
     * @param trackTag track tag
     * @param fraction fraction from track beginning to track end
     * @return {@code true} if event processed; {@code false} otherwise.
     */
    boolean onMove(String sliderTag, String trackTag, float fraction);

    /**
     * Fling animation has started.
     *
     * @param sliderTag slider tag
     * @param trackTag track tag
     * @return {@code true} if event processed; {@code false} otherwise.
     */
    boolean onFlingStart(String sliderTag, String trackTag);

    /**
     * Fling animation has finished.
     *
     * @param sliderTag slider tag
     * @param trackTag track tag
     * @return {@code true} if event processed; {@code false} otherwise.
     */
    boolean onFlingEnd(String sliderTag, String trackTag);
  }

  /**
   * Set slider listener
   *
   * @param listener listener
   */
  public void setListener(OnSlideListener listener) {
    listener_ = listener;
  }
}
