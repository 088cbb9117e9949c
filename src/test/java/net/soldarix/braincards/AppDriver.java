package net.soldarix.braincards;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as a device would, touches it as a finger would, and draws the
 * frames that a device draws by itself.
 */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Board board;

    AppDriver() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        board = BraincardsContext.instance.board;
    }

    Card master() {
        return board.getMasterCard();
    }

    /** The card whose top-left corner is nearest the given board point, other than the master. */
    Card cardNear(float x, float y) {
        Card res = null;
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            if (v instanceof Card && v != master()
                    && (res == null || Math.hypot(v.getX() - x, v.getY() - y)
                            < Math.hypot(res.getX() - x, res.getY() - y))) {
                res = (Card) v;
            }
        }
        return res;
    }

    /** A point inside the view, its height fraction fy from the top, in window coordinates. */
    static float[] point(View view, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() * fy};
    }

    void tap(View view) {
        press(view, 50);
    }

    void longPress(View view) {
        press(view, view.getResources().getInteger(R.integer.long_press_ms) + 50);
    }

    private void press(View view, long ms) {
        grab(view, 0.5f);
        idleFor(ms);
        release();
    }

    private long downTime_;
    private float x_;
    private float y_;

    /** Puts a finger down on the view, its height fraction fy from the top. */
    void grab(View view, float fy) {
        float[] p = point(view, fy);
        x_ = p[0];
        y_ = p[1];
        downTime_ = SystemClock.uptimeMillis();
        touch(downTime_, MotionEvent.ACTION_DOWN, x_, y_);
    }

    /** Moves the finger by (dx, dy) in twenty moves, 8 ms apart. */
    void moveBy(float dx, float dy) {
        for (int i = 0; i < 20; i++) {
            idleFor(8);
            x_ += dx / 20;
            y_ += dy / 20;
            touch(downTime_, MotionEvent.ACTION_MOVE, x_, y_);
        }
    }

    void release() {
        touch(downTime_, MotionEvent.ACTION_UP, x_, y_);
        settle();
    }

    void drag(View view, float fy, float dx, float dy) {
        grab(view, fy);
        moveBy(dx, dy);
        release();
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the animations to their end, draws a frame, then runs what the frame posted. */
    void settle() {
        idleFor(3000);
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(
                Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work off the UI thread, running what it posts to the UI thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean tracked(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
