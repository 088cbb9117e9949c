/*
 * Lays out a card-swiping board of four sliders: a central master card, a right card waiting
 * beside it, a new empty card above the screen and a pre-new card above that. Dragging the master
 * left replaces it with the right card, and dragging it down also deletes it from the card repo.
 * Dragging the new card down puts it in the master slot and opens it for editing, while the
 * pre-new card moves up one slot. Each move couples the other sliders' positions through onMove,
 * and onFlingEnd swaps cards between sliders and then calls resetCards to refill and re-enable
 * them. Fling ends are deferred until a frame has been drawn, using the moved_ flag, onDraw and a
 * posted FlingEndUpdater.
 */
package net.soldarix.braincards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Listens to the master and new sliders; the right and pre-new sliders only follow them and never
 * get a listener.
 */
public class Board extends RelativeLayout implements Slider.OnSlideListener {

    public Board(Context activityContext, AttributeSet attrs) {
        super(activityContext, attrs);

        // Board state such as the card repo, settings and mode comes from the shared
        // BraincardsContext singleton, not from the constructor's context.
        context_ = BraincardsContext.instance;
        displayMetrics_ = new DisplayMetrics();
        handler_ = new Handler(Looper.getMainLooper());
        flingEndUpdater_ = new FlingEndUpdater();
        moved_ = false;
        callFlingEnd_ = false;

        WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics_);
        Typeface cardTypeface = Typeface.createFromAsset(activityContext.getAssets(),
                activityContext.getResources().getString(R.string.card_font));

        // Card width is a resource fraction of the screen width and height is a fraction of that
        // width, so a 1080 px screen with fraction 0.8 and ratio 0.6 gives a 864 x 518.4 px card.
        float cardWidth = displayMetrics_.widthPixels *
                activityContext.getResources().getFraction(R.fraction.mc_width, 1, 1);
        float cardHeight = cardWidth *
                activityContext.getResources().getFraction(R.fraction.mc_height_width_ratio, 1, 1);

        cardFactory_ = new CardFactory(cardWidth, cardHeight, cardTypeface);


        // The gesture filter is stored in the shared context; onTouchEvent later routes every
        // touch the board receives through it.
        BraincardsContext.instance.gestureFilter = new GestureFilter(activityContext, this);

        setMinimumHeight(getBoardHeight());

        deletedAlpha_ = getResources().getFraction(R.fraction.mc_down_end_alpha, 1, 1);

        // The order matters: the right slider copies the master's left track, the pre-new slider
        // copies the new slider's down track, and the deletion hint is placed from the master's
        // down track, so each must exist before the next.
        createMasterSlider();
        createRightSlider();
        createNewSlider();
        createPreNewSlider();

        // Runs only after all four sliders exist, because it pulls a right card and reorders the
        // new and pre-new cards.
        resetCards();

        createDeletionHintView();
    }

    public Board(Context activityContext) {
        this(activityContext, null);
    }

    /**
     * Screen height minus action bar and status bar, giving the vertical space the board actually
     * fills; the master's down track and the deletion hint both end at this height.
     */
    public int getBoardHeight() {
        return displayMetrics_.heightPixels -
                context_.getActionBarHeight() -
                context_.getStatusBarHeight();
    }

    public Card getMasterCard() { return masterSlider_.getCard(); }

    private void createMasterSlider() {
        // Animation for horizontal track
        int   animationHorPeriod               =
                getResources().getInteger(R.integer.mc_horizontal_period);
        double animationHorMiddlePoint         =
                getResources().getFraction(R.fraction.mc_horizontal_middle_point, 1, 1);
        double animationHorVelocityFactor0     =
                getResources().getFraction(R.fraction.mc_horizontal_velocity_factor_0, 1, 1);
        double animationHorVelocityFactor01    =
                getResources().getFraction(R.fraction.mc_horizontal_velocity_factor_0_01, 1, 1);

        // Animation for down track
        int   animationDownPeriod              =
                getResources().getInteger(R.integer.mc_down_period);
        double animationDownMiddlePoint        =
                getResources().getFraction(R.fraction.mc_down_middle_point, 1, 1);
        double animationDownVelocityFactor0    =
                getResources().getFraction(R.fraction.mc_down_velocity_factor_0, 1, 1);
        double animationDownVelocityFactor01   =
                getResources().getFraction(R.fraction.mc_down_velocity_factor_0_01, 1, 1);

        Vector point = new Vector();
        // Centers the card horizontally on the screen.
        point.x =         displayMetrics_.widthPixels / 2.0f - cardFactory_.CARD_WIDTH / 2.0f;
        // Puts the card's center at the altitude fraction of the board height; with a 1000 px
        // board, altitude 0.4 and a 200 px card, y is 300 and the center sits at 400.
        point.y =         getBoardHeight() *
                context_.activityContext.getResources().getFraction(R.fraction.mc_altitude, 1, 1) -
                cardFactory_.CARD_HEIGHT / 2.0f;

        masterSlider_ = new Slider(context_.activityContext, point, MASTER_CARD_TAG_);

        // Negated so the track points left; its length is a fraction of the card width.
        Vector masterLeft = new Vector(
                cardFactory_.CARD_WIDTH *
                        context_.activityContext.getResources().getFraction(R.fraction.mc_horizontal_track, 1, 1),
                0.0f).mul(-1.0f);
        // Runs from the card's top edge down to the board's bottom, so at the track end the card
        // has left the visible board.
        Vector masterDown = new Vector(0.0f, getBoardHeight() - point.y);

        masterSlider_.addTrack(masterLeft,
                new FlingAnimation(animationHorPeriod, animationHorMiddlePoint,
                        animationHorVelocityFactor0, animationHorVelocityFactor01),
                MASTER_LEFT_TRACK_);

        masterSlider_.addTrack(masterDown,
                new FlingAnimation(animationDownPeriod, animationDownMiddlePoint,
                        animationDownVelocityFactor0, animationDownVelocityFactor01),
                MASTER_DOWN_TRACK_);

        masterSlider_.setListener(this);
        masterSlider_.enableLongPress(true);

        // Set master card
        long id = BraincardsContext.instance.settings.masterCardId();
        // A negative stored id means no saved master card; the saved card is turned over only when
        // the stored flip side is false.
        if (id >= 0) {
            CardRepo.SerializedCard serializedCard = context_.cardRepo.getCard(id);
            masterSlider_.setCard(addNewCard(cardFactory_.deserializeCard(serializedCard)));
            if (masterSlider_.getCard() != null && !context_.settings.masterCardFlipSide()) {
                masterSlider_.getCard().rotateCard();
            }
        }

        // Falls back to the repo's first card when no id was saved or the saved one produced no
        // card.
        if (masterSlider_.getCard() == null) {
            CardRepo.SerializedCard serializedCard = context_.cardRepo.getFirstCard();
            masterSlider_.setCard(addNewCard(cardFactory_.deserializeCard(serializedCard)));
        }
    }

    private void createRightSlider() {
        Vector point = new Vector();
        Vector leftTrack = new Vector(masterSlider_.getTrackInfo(MASTER_LEFT_TRACK_).track);
        // Subtracting the negative left track places the right card one track length to the right
        // of the master, so moving it along the same track lands it exactly on the master's point.
        point.x = masterSlider_.getSliderPoint().x - leftTrack.x;
        point.y = masterSlider_.getSliderPoint().y;

        rightSlider_ = new Slider(context_.activityContext, point, "right_card");
        rightSlider_.addTrack(leftTrack, null, RIGHT_LEFT_TRACK_);
        rightSlider_.enableLongPress(false);
    }

    private void createNewSlider() {
        // Animation for down track
        int animationDownPeriod              =
                getResources().getInteger(R.integer.nc_down_period);
        double animationDownMiddlePoint      =
                getResources().getFraction(R.fraction.nc_down_middle_point, 1, 1);
        double animationDownVelocityFactor0  =
                getResources().getFraction(R.fraction.nc_down_velocity_factor_0, 1, 1);
        double animationDownVelocityFactor01 =
                getResources().getFraction(R.fraction.nc_down_velocity_factor_0_01, 1, 1);

        Vector point = new Vector();
        point.x = displayMetrics_.widthPixels / 2.0f - cardFactory_.CARD_WIDTH / 2.0f;
        // The card's top sits one card height above the peak height, so only a peak-fraction strip
        // of the card shows at the top; with a 500 px card and fraction 0.2, y is -400 and 100 px
        // show.
        point.y =
                cardFactory_.CARD_HEIGHT *
                        context_.activityContext.getResources().getFraction(R.fraction.nc_peak_height, 1, 1) -
                        cardFactory_.CARD_HEIGHT;

        newSlider_ = new Slider(context_.activityContext, point, NEW_CARD_TAG_);

        // The track ends at the master's point, so a full slide lands the new card in the master
        // slot.
        newSlider_.addTrack(new Vector(0.0f, masterSlider_.getSliderPoint().y - point.y),
                new FlingAnimation(animationDownPeriod, animationDownMiddlePoint,
                        animationDownVelocityFactor0, animationDownVelocityFactor01),
                NEW_DOWN_TRACK_);

        newSlider_.setListener(this);
        newSlider_.setCard(getNewCard());
        newSlider_.enableLongPress(false);
    }

    private void createPreNewSlider() {
        Vector point = new Vector();
        Vector downTrack = new Vector(newSlider_.getTrackInfo(NEW_DOWN_TRACK_).track);

        point.x = newSlider_.getSliderPoint().x;
        // One down-track length above the new card, so moving along the copied track brings the
        // pre-new card to the new card's starting point.
        point.y = newSlider_.getSliderPoint().y - downTrack.y;

        preNewSlider_ = new Slider(context_.activityContext, point, "pre_new_card");
        preNewSlider_.addTrack(downTrack, null, PRE_NEW_DOWN_TRACK_);
        preNewSlider_.setCard(getNewCard());
        preNewSlider_.enableLongPress(false);
    }

    private void createDeletionHintView() {
        deletionHintView_ = new DeletionHintView(context_.activityContext);

        addView(deletionHintView_);

        // Start from the end of the master's down track, which is the board's bottom edge under
        // the master card.
        Vector deletionTrack = new Vector(
                masterSlider_.getTrackInfo(MASTER_DOWN_TRACK_).track);
        deletionTrack.add(masterSlider_.getSliderPoint());
        // Shifts right so the icon is centered under the card's width.
        deletionTrack.add(
                cardFactory_.CARD_WIDTH / 2.0f - deletionHintView_.getIconWidth() / 2.0f, 0.0f);

        deletionHintView_.setPoint(deletionTrack);
        // Points upward by the icon height plus a density-scaled padding, so slide(value) raises
        // the icon from below the edge into view.
        deletionHintView_.setTrack(new Vector(
                0.0f, - deletionHintView_.getIconHeight() -
                getResources().getDisplayMetrics().scaledDensity *
                        getResources().getInteger(R.integer.dh_padding)));
    }

    /**
     * Refills and re-enables the sliders after any swap or mode change; the master gets the repo's
     * first card only if it has none.
     */
    public void resetCards() {
        // Set master card
        if (masterSlider_.getCard() == null) {
            CardRepo.SerializedCard serializedCard = context_.cardRepo.getFirstCard();
            masterSlider_.setCard(addNewCard(cardFactory_.deserializeCard(serializedCard)));
        }
        masterSlider_.enableTouches(true);
        masterSlider_.enableClick(true);
        masterSlider_.setListener(this);

        // Set right card
        removeCard(rightSlider_.setCard(getRandomCard(masterSlider_.getCard())));
        rightSlider_.enableTouches(false);
        rightSlider_.enableClick(false);

        // The left track works only when a random right card exists, which fails when the repo has
        // no card other than the master.
        masterSlider_.enableTrack(MASTER_LEFT_TRACK_, rightSlider_.getCard() != null);

        // Set new card
        newSlider_.enableTouches(true);
        newSlider_.enableClick(false);
        newSlider_.setListener(this);
        // Z order is set by call order: the new card over the master, then the pre-new card, then
        // the deletion hint on top of all.
        bringChildToFront(newSlider_.getCard());

        // Set pre new card
        preNewSlider_.enableTouches(false);
        preNewSlider_.enableClick(false);
        bringChildToFront(preNewSlider_.getCard());

        // Bring deletion hint view to front
        bringChildToFront(deletionHintView_);
    }

    /**
     * Null-tolerant so results from the repo or factory can be passed straight through; the card
     * is returned so calls can be chained into setCard.
     */
    private Card addNewCard(Card newCard) {
        if (newCard != null) {
            newCard.enableGestures(true);
            addView(newCard);
        }

        return newCard;
    }

    private Card removeCard(Card card) {
        if (card != null) {
            card.enableGestures(false);
            removeView(card);
        }

        return card;
    }

    /**
     * Blank cards from the factory feed both the new and the pre-new slots.
     */
    private Card getNewCard() {
        Card card = cardFactory_.createEmptyCard();
        return addNewCard(card);
    }

    /**
     * Passes the current master's id so the random pick differs from it, or -1 when there is no
     * master card.
     */
    private Card getRandomCard(Card cardToExclude) {
        CardRepo.SerializedCard serializedCard = context_.cardRepo.getRandomCard(
                cardToExclude == null ? -1 : cardToExclude.getCardId());
        // TODO check that the card does exist
        return addNewCard(cardFactory_.deserializeCard(serializedCard));
    }

    // Slider.OnSlideListener interface
    @Override
    public boolean onGrab(String sliderTag) {
        // While one of the two interactive cards is grabbed, the other loses touches and its
        // listener so both cannot be dragged at once; onFlingEnd restores them.
        switch (sliderTag) {
            case NEW_CARD_TAG_:
                masterSlider_.enableTouches(false);
                masterSlider_.setListener(null);
                break;

            case MASTER_CARD_TAG_:
                newSlider_.enableTouches(false);
                newSlider_.setListener(null);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onMove(String sliderTag, String trackTag, float value) {
        switch (sliderTag) {
            case NEW_CARD_TAG_:
                // As the new card comes down by value, the master slides left by the same fraction
                // and the pre-new card follows down behind it.
                masterSlider_.moveAlongTrack(MASTER_LEFT_TRACK_, value);
                preNewSlider_.moveAlongTrack(PRE_NEW_DOWN_TRACK_, value);
                break;

            case MASTER_CARD_TAG_:
                // A null track tag resets the coupled state: the right card returns, the master's
                // alpha and layer go back to normal and the hint hides.
                if (trackTag == null) {
                    rightSlider_.moveAlongTrack(null, value);
                    masterSlider_.getCard().setLayerType(View.LAYER_TYPE_NONE, null);
                    masterSlider_.getCard().setAlpha(1.0f);
                    deletionHintView_.slide(0.0f);
                    break;
                }

                switch (trackTag) {
                    case MASTER_LEFT_TRACK_:
                        rightSlider_.moveAlongTrack(RIGHT_LEFT_TRACK_, value);
                        moved_ = false;
                        invalidate();
                        return true;

                    case MASTER_DOWN_TRACK_:
                        rightSlider_.moveAlongTrack(RIGHT_LEFT_TRACK_, value);
                        // A hardware layer is switched on once, when fading begins, so the alpha
                        // change does not redraw the card's view tree each frame.
                        if (masterSlider_.getCard().getAlpha() == 1.0f && value > 0.0f) {
                            masterSlider_.getCard().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        }
                        // Fades linearly from 1 to deletedAlpha_; with deletedAlpha_ 0.2 and value
                        // 0.5, alpha is 1 - 0.8 * 0.5 = 0.6.
                        masterSlider_.getCard().setAlpha(1.0f - (1.0f - deletedAlpha_) * value);
                        deletionHintView_.slide(value);
                        moved_ = false;
                        invalidate();
                        return true;

                    default:
                        moved_ = false;
                        invalidate();
                        return true;
                }

            default:
                break;
        }

        // Each move clears moved_ and requests a redraw; onDraw sets it again, which tells
        // onFlingEnd that the last position has been drawn.
        moved_ = false;
        invalidate();
        return true;
    }

    @Override
    public boolean onFlingStart(String sliderTag, String trackTag) {
        return true;
    }

    @Override
    public boolean onFlingEnd(String sliderTag, String trackTag) {
        // If no frame has been drawn since the last move, the tags are saved and the call is
        // repeated from onDraw through the posted FlingEndUpdater, once moved_ is true.
        if (!moved_) {
            callFlingEnd_ = true;
            flingEndUpdater_.sliderTag_ = sliderTag;
            flingEndUpdater_.trackTag_ = trackTag;
        } else {
            callFlingEnd_ = false;
            switch (sliderTag) {
                case NEW_CARD_TAG_:
                    // The new card came back to its start, so the master may be grabbed again.
                    if (newSlider_.inSliderPoint()) {
                        masterSlider_.enableTouches(true);
                        masterSlider_.setListener(this);
                        break;
                    }

                    if (newSlider_.inTrackEnd(NEW_DOWN_TRACK_)) {
                        // swap cards sliders and update board
                        removeCard(masterSlider_.setCard(newSlider_.releaseCard()));
                        newSlider_.setCard(preNewSlider_.releaseCard());
                        preNewSlider_.setCard(getNewCard());
                        resetCards();

                        masterSlider_.getCard().edit();

                        BraincardsApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("slide")
                                .setLabel("new")
                                .build());
                    }
                    break;

                case MASTER_CARD_TAG_:
                    if (masterSlider_.inSliderPoint()) {
                        newSlider_.enableTouches(true);
                        newSlider_.setListener(this);
                        break;
                    }
                    // A fling that ends neither at the start nor at a track end changes nothing
                    // here.
                    if (masterSlider_.inTrackEnd(trackTag)) {
                        // swap cards sliders and update board
                        switch (trackTag) {
                            case MASTER_LEFT_TRACK_:
                                removeCard(masterSlider_.setCard(rightSlider_.releaseCard()));
                                BraincardsApp.tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("UX")
                                        .setAction("slide")
                                        .setLabel("random")
                                        .build());
                                break;

                            case MASTER_DOWN_TRACK_:
                                // Same swap as the left track, but the dropped card's id is also
                                // deleted from the repo.
                                context_.cardRepo.removeCard(
                                        removeCard(masterSlider_.setCard(rightSlider_.releaseCard()))
                                        .getCardId());
                                BraincardsApp.tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("UX")
                                        .setAction("slide")
                                        .setLabel("delete")
                                        .build());
                                break;

                            default:
                                throw new AssertionError("Unknown track " + trackTag);
                        }

                        // Refills the right slider with a new random card excluding the new master
                        // and re-enables touches.
                        resetCards();
                    }
                    break;

                default:
                    break;
            }
        }

        return true;
    }

    public void onModeChange(BraincardsContext.Mode oldMode, BraincardsContext.Mode newMode) {
        // Leaving edit mode saves the master card and copies the repo's id back, so a new card
        // gets its id before resetCards excludes it from the random pick.
        if (oldMode == BraincardsContext.Mode.EDIT_MODE &&
                newMode == BraincardsContext.Mode.LEARNING_MODE && masterSlider_.getCard() != null) {
            CardRepo.SerializedCard serializedCard =
                    cardFactory_.serializeCard(masterSlider_.getCard());
            context_.cardRepo.addOrUpdateCard(serializedCard);
            masterSlider_.getCard().setCardId(serializedCard.id);
            resetCards();
        }
    }

    // RelativeLayout
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        super.onInterceptTouchEvent(event);

        // In learning mode the board takes every touch for its gesture filter; in other modes
        // touches reach the child cards.
        return context_.mode == BraincardsContext.Mode.LEARNING_MODE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        return BraincardsContext.instance.gestureFilter.onTouch(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Marks that a frame has been drawn after the last move, letting a deferred onFlingEnd go
        // ahead.
        moved_ = true;

        if (callFlingEnd_) {
            // Posted rather than called directly so the card swap runs after this draw pass ends.
            handler_.post(flingEndUpdater_);
        }
    }
    // Private interface
    private final String MASTER_CARD_TAG_    = "master_card";
    /**
     * Tags used both to register sliders and tracks and to tell them apart in the listener
     * callbacks.
     */
    private final String NEW_CARD_TAG_       = "new_card";
    private final String MASTER_LEFT_TRACK_  = "m_left";
    private final String MASTER_DOWN_TRACK_  = "m_down";
    private final String RIGHT_LEFT_TRACK_   = "r_left";
    private final String NEW_DOWN_TRACK_     = "n_down";
    private final String PRE_NEW_DOWN_TRACK_ = "pn_down";

    private final BraincardsContext context_;

    private DisplayMetrics displayMetrics_;
    private Handler handler_;
    private FlingEndUpdater flingEndUpdater_;
    /**
     * Cleared by onMove and set by onDraw; true means the latest slider position has been drawn.
     */
    private boolean moved_;
    /**
     * Set when onFlingEnd was deferred; every onDraw while it is set posts the updater again.
     */
    private boolean callFlingEnd_;

    /**
     * Replays a deferred onFlingEnd with the slider and track tags saved when it was deferred.
     */
    private class FlingEndUpdater implements Runnable {
        @Override
        public void run() {
            onFlingEnd(sliderTag_, trackTag_);
        }

        private String sliderTag_;
        private String trackTag_;
    }

    private CardFactory cardFactory_;
    private Slider masterSlider_;
    private Slider rightSlider_;
    private Slider newSlider_;
    private Slider preNewSlider_;
    private DeletionHintView deletionHintView_;

    /**
     * Alpha the master card reaches at the end of its down track.
     */
    private final float deletedAlpha_;
}
