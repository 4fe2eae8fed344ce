package com.drataro.mtvctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;
import android.widget.ScrollView;

/**
 * The remote page's scroll view. RemoteOutput is its touch listener and consumes every event, so
 * the page moves only through the calls below: drag, fling on release and a scroll kept within
 * the page after a pinch. A scroll asked before the page is laid out is shown once it is, and a
 * move past the touch slop that starts on a key, either way, is taken from the key.
 */
public class ZoomScrollView extends ScrollView {

	private final OverScroller Flinger;
	private VelocityTracker Tracker;
	private final int MinFling;
	private final int MaxFling;
	private final int TouchSlop;
	private float DownX;
	private int Held = -1;

	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Flinger = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		MinFling = config.getScaledMinimumFlingVelocity();
		MaxFling = config.getScaledMaximumFlingVelocity();
		TouchSlop = config.getScaledTouchSlop();
	}

	/** ScrollView takes a vertical move from a key; a horizontal one is taken too. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			DownX = ev.getX();
		return super.onInterceptTouchEvent(ev) || (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - DownX) > TouchSlop);
	}

	/** Before the page is laid out, the position is also held for onLayout. */
	@Override
	public void scrollTo(int x, int y) {
		if (isLayoutRequested())
			Held = y;
		super.scrollTo(x, y);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int Asked = Held;
		super.onLayout(changed, l, t, r, b);
		if (Asked >= 0)
			clampscrollTo(getScrollX(), Asked);
		Held = -1;
	}

	/** Follows the finger's speed. */
	public void TrackMovement(MotionEvent event) {
		if (Tracker == null)
			Tracker = VelocityTracker.obtain();
		Tracker.addMovement(event);
	}

	/** A new touch holds the page. */
	public void PassTouchDOWN() {
		Flinger.forceFinished(true);
	}

	/** dy > 0 moves the content up. */
	public void PassTouchMOVE(int dy) {
		clampscrollTo(getScrollX(), getScrollY() + dy);
	}

	/** Flings the page with the speed followed, on release. */
	public void PassTouchUP() {
		if (Tracker == null)
			return;
		Tracker.computeCurrentVelocity(1000, MaxFling);
		int Velocity = (int) Tracker.getYVelocity();
		Tracker.clear();
		if (Math.abs(Velocity) > MinFling) {
			Flinger.fling(getScrollX(), getScrollY(), 0, -Velocity, 0, 0, 0, getScrollRange());
			postInvalidateOnAnimation();
		}
	}

	/** Stops all motion and forgets the speed. */
	public void TouchupForceStop() {
		Flinger.forceFinished(true);
		if (Tracker != null)
			Tracker.clear();
	}

	public void clampscrollTo(int x, int y) {
		scrollTo(x, Math.max(0, Math.min(y, getScrollRange())));
	}

	private int getScrollRange() {
		if (getChildCount() == 0)
			return 0;
		return Math.max(0, getChildAt(0).getMeasuredHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (Flinger.computeScrollOffset()) {
			clampscrollTo(Flinger.getCurrX(), Flinger.getCurrY());
			postInvalidateOnAnimation();
		}
	}
}
