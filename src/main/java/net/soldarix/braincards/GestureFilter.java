package net.soldarix.braincards;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * One touch listener that routes a single-pointer gesture to the registered layout child under the
 * pointer, using screen coordinates.
 */
public class GestureFilter implements View.OnTouchListener {
	// Generic gesture listener without event
	public interface OnGestureListener {
		boolean onTap(Vector point);
		boolean onLongPress(Vector point);
		boolean onDown(Vector point);
		boolean onUp(Vector point, Vector distance, Vector velocity);
		boolean onDrag(Vector point, Vector distance, Vector velocity);
		boolean onInView(Vector point, Vector distance, Vector velocity);
		boolean onOutView(Vector point, Vector distance, Vector velocity);
	}

	// The handler used to handle long press
	private final Handler handler_ = new Handler();

	// Temporary rectangle for calculation of view boundaries
	private Rect outRect_ = new Rect();
	// Temporary coordinates for calculation of view boundaries
	private int[] location_ = new int[2];
	// Distance covered by the latest move iteration
	private Vector distance_ = new Vector();
    // Velocity of the latest move iteration
	private Vector velocity_ = new Vector();
	// Point at which latest iteration was performed
	private Vector movePoint_ = new Vector();
	// Point at which ACTION_DOWN took place
	private Vector downPoint_ = new Vector();
	// Point at which the move event occurred
	private Vector eventPoint_ = new Vector();
	// Tapping boundary for ACTION_DOWN and latest ACTION_MOVE
	private final int TAP_BOUNDARY_;
	// Time threshold for a long press
	private final int LONG_PRESS_MS_;
	// The identifier of the pointer making ACTION_DOWN
	private int downPointerId_ = -1;
	// Time of latest iteration
	private long moveTime_ = 0;
	// The flag of this gesture filter
	private boolean enabled_ = true;
	// Views and their listeners
	private Map<View, OnGestureListener> listeners_ = new HashMap<View, OnGestureListener>();
	// Current view processing a gesture 
	private View currentView_ = null;
	// Current listener reacting to a gesture
	private OnGestureListener currentListener_ = null;
	// Layout whose child views receive gestures
	private final RelativeLayout LAYOUT_;

	// Whether or not move iterations tolerate data evaluation for tap or for a long press
	private boolean isTap_;

	// The runnable for a long press
	private final Runnable longPressUpdater_ = new Runnable() {

		@Override
		public void run() {
			isTap_ = false;
			// Clears isTap_ so that the following up is not also reported as a tap. This happens
			// even while disabled.
			if (enabled_) {
				currentListener_.onLongPress(movePoint_);
			}
		}
	};

    // Cancels an intent to process a long press if any in frame of last ACTION_MOVE iteration
	private void cancelLongPress() {
		// Removal is only needed while isTap_ is set; once it is false, the callback was already
		// removed or has run.
		if (isTap_) {
			handler_.removeCallbacks(longPressUpdater_);
		}
	}

	// Generic gesture listener with dual subscribers
	public static class OnDualGestureListener implements OnGestureListener {
		// Subscribers
		private OnGestureListener listener1_;
		private OnGestureListener listener2_;
		
		public OnGestureListener getListener1() {
			return listener1_;
		}
		public void setListener1(OnGestureListener listener1) {
			this.listener1_ = listener1;
		}
		public OnGestureListener getListener2() {
			return listener2_;
		}
		public void setListener2(OnGestureListener listener2) {
			this.listener2_ = listener2;
		}

		// Generic gesture listener interface implementation
		@Override
		public boolean onTap(Vector point) {
			// listener1_ goes first, and listener2_ is asked only if listener1_ is absent or
			// returns false. The same rule applies to every event below.
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onTap(point);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onTap(point);
			}
			return result;
		}
		@Override
		public boolean onLongPress(Vector point) {
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onLongPress(point);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onLongPress(point);
			}
			return result;
		}

		@Override
		public boolean onDown(Vector point) {
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onDown(point);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onDown(point);
			}
			return result;
		}

		@Override
		public boolean onUp(Vector point, Vector distance, Vector velocity) {
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onUp(point, distance, velocity);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onUp(point, distance, velocity);
			}
			return result;
		}

		@Override
		public boolean onDrag(Vector point, Vector distance, Vector velocity) {
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onDrag(point, distance, velocity);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onDrag(point, distance, velocity);
			}
			return result;
		}
		@Override
		public boolean onInView(Vector point, Vector distance, Vector velocity) {
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onInView(point, distance, velocity);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onInView(point, distance, velocity);
			}
			return result;
		}

		@Override
		public boolean onOutView(Vector point, Vector distance, Vector velocity) {
			boolean result = false;
			if (listener1_ != null) {
				result = listener1_.onOutView(point, distance, velocity);
			}
			if (!result && listener2_ != null) {
				result = listener2_.onOutView(point, distance, velocity);
			}
			return result;
		}

	}

	// Generic gesture listener implementing trivial reactions
	public static class OnTrivialGestureListener implements OnGestureListener {

		@Override
		public boolean onTap(Vector point) {
			return false;
		}

		@Override
		public boolean onLongPress(Vector point) {
			return false;
		}

		@Override
		public boolean onDown(Vector point) {
			return false;
		}

		@Override
		public boolean onUp(Vector point, Vector distance, Vector velocity) {
			return false;
		}

		@Override
		public boolean onDrag(Vector point, Vector distance, Vector velocity) {
			return false;
		}
		@Override
		public boolean onInView(Vector point, Vector distance, Vector velocity) {
			return false;
		}

		@Override
		public boolean onOutView(Vector point, Vector distance, Vector velocity) {
			return false;
		}

	}

	GestureFilter(Context context, RelativeLayout layout) {
		TAP_BOUNDARY_ = context.getResources().getInteger(R.integer.tap_boundary);
		LONG_PRESS_MS_ = context.getResources().getInteger(R.integer.long_press_ms);
		
		LAYOUT_ = layout;
	}
	
	public int viewCount() {
		return listeners_.size();		
	}
	
	public void enable(boolean enable) {
		enabled_ = enable;
	}
	
	// Checks whether point lies within the boundaries of a view 
	private boolean inViewBounds(View view, int pointX, int pointY) {
		view.getDrawingRect(outRect_);
		view.getLocationOnScreen(location_);
		outRect_.offset(location_[0], location_[1]);
		return outRect_.contains(pointX, pointY);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			performActionDownImpl(view, event);
			break;
		case MotionEvent.ACTION_MOVE:
			performActionMoveImpl(view, event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			performActionUpImpl(view, event);
			break;
		case MotionEvent.ACTION_CANCEL:
			performActionCancelImpl(view, event);
		}
		// When disabled the events are not consumed, but gesture state is still tracked.
		return enabled_;
	}

	public void addView(View view, OnGestureListener listener) {
		// The first listener added for a view is kept; later adds for that view are ignored.
		if (listeners_.containsKey(view)) {
			return;
		} else {
			listeners_.put(view, listener);
		}
	}

	public boolean removeView(View view) {
		// If the view is in the middle of a gesture, the gesture's remaining events go to no view,
		// and its pending long press is dropped.
		if (currentView_ == view) {
			cancelLongPress();
			isTap_ = false;
			currentView_ = null;
			currentListener_ = null;
		}
		return listeners_.remove(view) != null;
	}

	// Updates the current view being processed by a gesture
	private void setViewFor(int pointerX, int pointerY) {
		currentView_ = null;
		currentListener_ = null;
		// No break: when bounds overlap, the last matching child in layout order wins.
		for (int i = 0; i < LAYOUT_.getChildCount(); ++i) {
			View v = LAYOUT_.getChildAt(i);
			if (listeners_.containsKey(v) && inViewBounds(v, pointerX, pointerY)) {
				currentView_ = v;
				currentListener_ = listeners_.get(v);
			}
		}
	}
	
	// Converts coordinates relative to the view into screen coordinates 
	private void makeRawCoordinates(Vector point, View view) {
		view.getLocationOnScreen(location_);
		point.x += location_[0];
		point.y += location_[1];
	}

	// Processes ACTION_DOWN iteration 
	private void performActionDownImpl(View view, MotionEvent event) {
		// A nonzero moveTime_ means a gesture is in progress, so further pointer downs are ignored
		// and only the first pointer is tracked.
		if (moveTime_ != 0) {
			return;
		}
		int actionIndex = event.getActionIndex();
		downPointerId_ = event.getPointerId(actionIndex);
		downPoint_.assign(event.getX(actionIndex), event.getY(actionIndex));
		// Converted to screen coordinates because the view under the finger can differ from the
		// view that received the event.
		makeRawCoordinates(downPoint_, view);
		movePoint_.assign(downPoint_);
		moveTime_ = event.getEventTime();
		distance_.assign(0, 0);
		velocity_.assign(0, 0);
		setViewFor((int) movePoint_.x, (int) movePoint_.y);
		if (currentView_ != null) {
			isTap_ = true;
			// The long press timer is armed only when the down lands on a registered view.
			handler_.postDelayed(longPressUpdater_, LONG_PRESS_MS_);
			if (enabled_) {
				currentListener_.onDown(downPoint_);
			}
		} else {
			isTap_ = false;
		}
		
	}

	// Processes ACTION_MOVE iteration
	private void performActionMoveImpl(View view, MotionEvent event) {
		if (moveTime_ == 0) {
			return;
		}
		// Moves are measured only for the pointer that started the gesture.
		int index = event.findPointerIndex(downPointerId_);
		if (index < 0) {
			return;
		}
		eventPoint_.assign(event.getX(index), event.getY(index));
		makeRawCoordinates(eventPoint_, view);
		View lastView = currentView_;
	    OnGestureListener lastListener = currentListener_; 
		setViewFor((int) eventPoint_.x, (int) eventPoint_.y);
		distance_.assign(eventPoint_.x, eventPoint_.y).sub(movePoint_.x, movePoint_.y);
		// Velocity is in pixels per millisecond. It is left unchanged when no time has passed,
		// which avoids dividing by zero.
		if (event.getEventTime() - moveTime_ > 0) {
			velocity_.assign(distance_).div(event.getEventTime() - moveTime_);
		}
		// movePoint_ is used as scratch space here and is overwritten on the next line, so the
		// order matters. The tap ends once the pointer moves more than TAP_BOUNDARY_ from the last
		// move or from the down point.
		if (movePoint_.sub(eventPoint_).getMod() > TAP_BOUNDARY_ || movePoint_.assign(downPoint_).sub(eventPoint_).getMod() > TAP_BOUNDARY_) {
			cancelLongPress();
			isTap_ = false;
		}
		movePoint_.assign(eventPoint_);
		moveTime_ = event.getEventTime();
		// Crossing into another view ends any tap. The old view gets onOutView even while
		// disabled, and downPoint_ moves to the entry point so later tap checks are measured from
		// there.
		if (currentView_ != lastView) {
			cancelLongPress();
			isTap_ = false;
			if (lastView != null) {
				lastListener.onOutView(movePoint_, distance_, velocity_);
			}
			if (currentView_ != null && enabled_) {
				currentListener_.onInView(movePoint_, distance_, velocity_);
			}
			downPoint_.assign(movePoint_);
		} else {
			if (currentView_ != null && enabled_) {
				currentListener_.onDrag(movePoint_, distance_, velocity_);
			}
		}
	}

	// Processes ACTION_UP iteration
	private void performActionUpImpl(View view, MotionEvent event) {
		int actionIndex = event.getActionIndex();
		// Only the tracked pointer's up ends the gesture.
		if (moveTime_ == 0 || event.getPointerId(actionIndex) != downPointerId_) {
			return;
		}
		if (currentView_ == null) {
			reset();
			return;
		}
		if (enabled_) {
			if (isTap_) {
				// A tap is reported before onUp.
				currentListener_.onTap(movePoint_);
			}
			currentListener_.onUp(movePoint_, distance_, velocity_);
		}
		reset();
	}

	// Processes ACTION_CANCEL iteration
	private void performActionCancelImpl(View view, MotionEvent event) {
		reset();
	}

	/**
	 * moveTime_ 0 marks the filter as idle. cancelLongPress runs before isTap_ is cleared, because
	 * it only removes the callback while isTap_ is true.
	 */
	private void reset() {
		currentView_ = null;
		currentListener_ = null;
		downPoint_.assign(0, 0);
		movePoint_.assign(0, 0);
		distance_.assign(0, 0);
		velocity_.assign(0, 0);
		moveTime_ = 0;
		downPointerId_ = -1;
		cancelLongPress();
		isTap_ = false;
	}
}
