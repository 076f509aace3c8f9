/*
 * Lists SwipeItemLayout rows and, when dispatchTouch is set, makes a touch that starts outside an
 * open row close every menu instead of reaching a row. The checks scan only attached children.
 */
package com.nornenix.ebook.app.widget.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView of SwipeItemLayout rows. With dispatch touch on, a touch outside the open row
 * only closes its menu.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    /**
     * Off by default, so touches are not closed-and-consumed unless setDispatchTouch(true) is
     * called.
     */
    private boolean dispatchTouch;

    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDispatchTouch(boolean dispatch) {
        this.dispatchTouch = dispatch;
    }

    public boolean isSwipeOpen() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeItemLayout && ((SwipeItemLayout) child).isOpen()) {
                return true;
            }
        }
        return false;
    }

    public void closeMenu() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeItemLayout) {
                ((SwipeItemLayout) child).close();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dispatchTouch && e.getActionMasked() == MotionEvent.ACTION_DOWN && isSwipeOpen()) {
            // findChildViewUnder returns null over empty space, which also closes the menus.
            View child = findChildViewUnder(e.getX(), e.getY());
            if (!(child instanceof SwipeItemLayout) || !((SwipeItemLayout) child).isOpen()) {
                closeMenu();
                // Returning true makes the list take the rest of the gesture, so no row receives
                // this tap.
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }
}
