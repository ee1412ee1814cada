/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take vertical drag
 * distance before and after the page scrolls. Every NestedScrollingChild method delegates to a
 * NestedScrollingChildHelper created in the constructors. onTouchEvent drives them: a down starts
 * a vertical nested scroll, and each move first offers its delta to the parent and then reports
 * what the page's own scroll left unused. An up, a cancel or a pointer change stops the nested
 * scroll. Window offsets applied by the parent are accumulated and added to later events, so the
 * WebView sees steady coordinates.
 */
package com.ralronex.narodnamuzika;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView that supports nested scrolling.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous event, reduced by any window shift the parent applied, from which each
     * move's delta is taken.
     */
    private int lastMotionY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Scratch arrays that the helper fills; index 1 of this one holds the vertical window offset,
     * and index 1 of the next holds the distance the parent consumed.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total vertical distance the parent has moved this view since the last down; it is reset on
     * each down and added to every incoming event.
     */
    private int nestedYOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs, 
            int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    /**
     * Both constructors call this, and every delegate below dereferences childHelper.
     */
    private void initChildHelper() {
        {
            childHelper = new NestedScrollingChildHelper(this);
            setNestedScrollingEnabled(true);
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        {
            childHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        {
            return childHelper.isNestedScrollingEnabled();
        }
    }

    @Override
    public boolean startNestedScroll(int axes) {
        {
            // Type 0 is the touch type of nested scroll; stopNestedScroll and
            // hasNestedScrollingParent pass the same type.
            return childHelper.startNestedScroll(axes, 0);
        }
    }

    @Override
    public void stopNestedScroll() {
        {
            childHelper.stopNestedScroll(0);
        }
    }

    @Override
    public boolean hasNestedScrollingParent() {
        {
            return childHelper.hasNestedScrollingParent(0);
        }
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        {
            return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, 
                    offsetInWindow);
        }
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        {
            return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // The copy is taken before the nestedYOffset shift below, so on a move only this step's
        // parent offsets reach super.
        MotionEvent trackedEv = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }
        // y is read before the shift, so deltas are measured in the view's current coordinates.
        int y = (int)ev.getY();
        ev.offsetLocation(0, nestedYOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:            
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved up. Example: lastMotionY 500 and y 470
                // give deltaY 30; if the parent consumes 10, then 20 remain for the page.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, 
                        scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEv.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the view's own movement from counting as
                // finger travel on the next move.
                lastMotionY = y - scrollOffset[1];
                // Scrolling is clamped at the top only. Example: oldY 5 and deltaY -20 give
                // newScrollY 0, dyConsumed -5 and dyUnconsumed -15, which is then offered to the
                // parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, 
                        scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    trackedEv.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                // The copy is recycled after it is passed to super.onTouchEvent.
                result = super.onTouchEvent(trackedEv);
                trackedEv.recycle();
                break;
        }
        return result;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        {
            return childHelper.dispatchNestedFling(velocityX, 
                    velocityY, consumed);
        }
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        {
            return childHelper.dispatchNestedPreFling(velocityX, velocityY);
        }
    }
}
