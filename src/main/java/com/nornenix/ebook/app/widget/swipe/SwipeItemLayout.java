/*
 * Reveals menu views to the right of a row's content by scrolling the whole layout horizontally. A
 * Scroller animates settling and closing through computeScroll. onInterceptTouchEvent and
 * onTouchEvent share down and last positions to tell a horizontal drag from a tap. The scroll
 * offset, from 0 to the summed menu width, is the only open state.
 */
package com.nornenix.ebook.app.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Swipe-to-reveal row. The first child is the content and fills the row; the other children
 * form the menu, laid out one after another to the right of it. Dragging left reveals the menu;
 * a tap on the content of an open row closes it.
 */
public class SwipeItemLayout extends FrameLayout {

    private final Scroller scroller;
    /**
     * The platform's minimum movement before a gesture counts as a drag.
     */
    private final int touchSlop;
    private boolean swipeEnable = true;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * Updated on every drag step, so each move scrolls by its own delta.
     */
    private float lastX;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnable(boolean enable) {
        this.swipeEnable = enable;
        if (!enable) {
            scroller.abortAnimation();
            // Snaps shut at once rather than animating.
            scrollTo(0, 0);
        }
    }

    public boolean isOpen() {
        return getScrollX() > 0;
    }

    public void close() {
        smoothScrollTo(0);
    }

    private int menuWidth() {
        int width = 0;
        // Starts at index 1 because child 0 is the content. For example, menus of 80 and 60 px
        // give 140, the largest allowed scroll.
        for (int i = 1; i < getChildCount(); i++) {
            width += getChildAt(i).getWidth();
        }
        return width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super places every child at the left, then the menus are moved past the right edge. With
        // a 300 px row and menus of 80 and 60 px, they land at 300–380 and 380–440.
        super.onLayout(changed, left, top, right, bottom);
        int x = getWidth();
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            menu.layout(x, 0, x + menu.getMeasuredWidth(), getHeight());
            x += menu.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                scroller.abortAnimation();
                // Intercepts when the row is open and the touch falls on the still-visible
                // content; with a 300 px row scrolled 140, that is x < 160. Its up event then
                // closes the row.
                return isOpen() && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // super handles the press, and returning true keeps later events of the gesture
                // coming to this view.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDrag(ev)) {
                    // Once a drag begins, the content's pressed or click state is cancelled.
                    cancelPress(ev);
                }
                if (dragging) {
                    // Moving left raises the scroll; with scroll 50, lastX 200 and x 180 it
                    // becomes 70. The result is clamped to 0..menuWidth.
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                    lastX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Settles to whichever end is nearer: with 140 px of menus, scroll 71 opens
                    // fully and 70 closes.
                    smoothScrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0);
                    return true;
                }
                if (isOpen()) {
                    // A tap while open only closes the row; the cancel stops it from also counting
                    // as a click.
                    cancelPress(ev);
                    close();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // A drag needs horizontal movement past the slop that is also larger than the vertical
        // movement, so vertical list scrolls pass through.
        if (swipeEnable && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            // Stops the parent list from taking over the gesture once the row is dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void cancelPress(MotionEvent ev) {
        // A copy is changed to ACTION_CANCEL so the caller's event stays intact, and recycled
        // after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void smoothScrollTo(int x) {
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame takes the next Scroller position and invalidates until the animation ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }
}
