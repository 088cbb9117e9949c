/*
 * Gates both touch interception and touch handling on one flag. While the flag is off, the scroll
 * view does not claim touches from its children and does not scroll itself.
 */
package net.soldarix.braincards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that does not scroll while scrolling is disabled.
 */
public class LockableScrollView extends ScrollView {
    private boolean enableScrolling_ = true;

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScrolling(boolean enable) {
        enableScrolling_ = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits, so the ScrollView logic does not run at all while scrolling is disabled.
        return enableScrolling_ && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enableScrolling_ && super.onTouchEvent(event);
    }
}
