/*
 * Builds one shared instance from the launcher's activity context: the settings and card store are
 * made at once, while the gesture filter, scroll view and board fields are assigned after
 * construction. The two pixel helpers read sizes from the theme and the platform resources. A mode
 * change goes through setMode, which stores the new mode and then tells the board both the old and
 * the new one, so the board field must be set before either switch is called.
 */
package net.soldarix.braincards;

import android.content.Context;
import android.util.TypedValue;

/**
 * The objects that the board, its cards and their sides share, created by the launcher activity.
 */
public class BraincardsContext {
    public enum Mode { LEARNING_MODE, EDIT_MODE }

    /**
     * Static, so views built during layout inflation can reach the context without it being passed
     * to them.
     */
    public static BraincardsContext instance;

    public final Context activityContext;
    public final Settings settings;
    public final CardRepo cardRepo;
    public GestureFilter gestureFilter;
    public LockableScrollView scrollView;
    public Board board;
    public Mode mode = Mode.LEARNING_MODE;

    public BraincardsContext(Context activityContext) {
        this.activityContext = activityContext;
        settings = new Settings(activityContext);
        cardRepo = new CardRepo(activityContext);
    }

    /**
     * Taken from the theme, so it is known before the action bar is laid out.
     */
    public int getActionBarHeight() {
        TypedValue value = new TypedValue();
        activityContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data,
                activityContext.getResources().getDisplayMetrics());
    }

    public int getStatusBarHeight() {
        int id = activityContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The dimension is looked up by name among the platform's resources; if it is not found,
        // the identifier is 0 and the height falls back to 0.
        return id > 0 ? activityContext.getResources().getDimensionPixelSize(id) : 0;
    }

    public void setEditMode() {
        setMode(Mode.EDIT_MODE);
    }

    public void setLearningMode() {
        setMode(Mode.LEARNING_MODE);
    }

    private void setMode(Mode newMode) {
        Mode oldMode = mode;
        mode = newMode;
        // The field already holds the new mode while the board reacts, so code the board calls
        // sees the new mode.
        board.onModeChange(oldMode, newMode);
    }
}
