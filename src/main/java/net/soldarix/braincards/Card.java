/*
 * Holds two CardSide views stacked in one RelativeLayout and animates swapping which one is on
 * top. Each side is set once through setFlipSide and setFlopSide, which register it with the
 * SwapAnimation as front or back, and the flip side is kept on top once both are added. Taps reach
 * the card through the shared gesture filter's first listener, which calls performClick, and the
 * click listener starts a swap only while clicks are enabled. When a swap animation ends, any
 * pending callback runs once and a swap event goes to the analytics tracker.
 */
package net.soldarix.braincards;

import android.animation.Animator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Represents a card with a flip side and a flop side.
 */
public class Card extends RelativeLayout {
    private SwapAnimation swapAnimation_;
    private Runnable swapCallback_;
    private CardSide flip_;
    private CardSide flop_;
    /**
     * -1 marks a card not yet stored; createEmptyCard passes it and CardRepo.addOrUpdateCard
     * inserts such a card as new.
     */
    private long cardId_ = -1;
    private GestureFilter.OnDualGestureListener gestureListener_;
    private boolean enableClick_;


    public Card() {
        super(BraincardsContext.instance.activityContext, null, R.attr.cardStyle);
        swapAnimation_ = new SwapAnimation(BraincardsContext.instance.activityContext);
        swapAnimation_.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback is cleared, then runs once, so a later swap started without a
                // callback does not run it again, and one that the callback starts keeps its own.
                if (swapCallback_ != null) {
                    Runnable callback = swapCallback_;
                    swapCallback_ = null;
                    callback.run();
                }
                BraincardsApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("swap")
                                .build()
                );
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        // Listener 1 turns taps into clicks, and listener 2 is whatever setOnGestureListener
        // supplies; both are only active while the card is registered through
        // enableGestures(true).
        gestureListener_ = new GestureFilter.OnDualGestureListener();
        gestureListener_.setListener1(new GestureFilter.OnTrivialGestureListener() {
            @Override
            public boolean onTap(Vector cur) {
                performClick();
                return true;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableClick_) {
                    swapCard(null);
                }
            }
        });
    }
    public void enableGestures(boolean enable) {
        if (enable) {
            BraincardsContext.instance.gestureFilter.addView(this, gestureListener_);
        } else {
            BraincardsContext.instance.gestureFilter.removeView(this);
        }
    }
    public void enableClicks(boolean enable) {
        enableClick_ = enable;
    }
    public void setOnGestureListener(GestureFilter.OnGestureListener listener) {
        gestureListener_.setListener2(listener);
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }
    public CardSide getFlipSide() {
        return flip_;
    }
    public void setFlipSide(CardSide flip) {
        if (flip_ != null) {
            throw new AssertionError("Flip side is already set");
        }
        flip_ = flip;
        flip_.setCard(this);
        swapAnimation_.setFront(flip_);
        addView(flip_);
        // bringToFront makes the flip side the last child, which is what isFlipSideUp checks, so a
        // new card starts flip side up.
        flip_.bringToFront();
    }
    public CardSide getFlopSide() {
        return flop_;
    }
    public void setFlopSide(CardSide flop) {
        if (flop_ != null) {
            throw new AssertionError("Flop side is already set");
        }
        flop_ = flop;
        flop_.setCard(this);
        swapAnimation_.setBack(flop_);
        addView(flop_);
        // Adding the flop side puts it last, on top; raising the flip side again keeps the flip
        // side up in either setter order.
        if (getFlipSide() != null) {
            getFlipSide().bringToFront();
        }
    }
    public boolean isFlipSideUp() {
        // Both sides must be set first, or this throws.
        if (flip_ == null || flop_ == null) {
            throw new AssertionError("Card sides are not set");
        }
        // the side brought to front is the last child
        return (indexOfChild(flip_) == 1);
    }
    public CardSide getFront() {
        return isFlipSideUp() ? flip_ : flop_;
    }
    public CardSide getBack() {
        return isFlipSideUp() ? flop_ : flip_;
    }
    public long getCardId() {
        return cardId_;
    }
    public void setCardId(long id) {
        cardId_ = id;
    }
    public void swapCard(Runnable callback) {
        // The running swap is cancelled before the callback is stored, so the stored callback
        // belongs to the run started next.
        swapAnimation_.cancel();
        swapCallback_ = callback;
        swapAnimation_.start();
    }
    public void rotateCard() {
        swapAnimation_.rotate();
    }
    /**
     * The visible side gets the Next action and focus; pressing Next there moves editing to the
     * back side and swaps the card, as CardSide's editor listener does.
     */
    public void edit() {
        CardSide front = getFront();
        front.setActionNext();
        front.setFocus();
    }
}
