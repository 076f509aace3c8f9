/*
 * Uses a LinearLayoutManager plus a PagerSnapHelper so scrolling stops on whole pages.
 * setScrollType flips the same manager between horizontal and vertical. getCurrentPosition reads
 * the page from the snap helper. scrollToPosition either jumps or animates depending on
 * setUpSmoothScroll.
 */
package com.nornenix.ebook.app.widget.viewpager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that turns one full-size page at a time, horizontally or vertically. While smooth
 * scroll is set up, scrollToPosition animates the turn.
 */
public class RecyclerViewPager extends RecyclerView {

    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    /**
     * Starts as horizontal to match the orientation the constructor gives the layout manager.
     */
    private ScrollType scrollType = ScrollType.horizontal;
    private boolean smoothScroll;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        // Attached once here; the same snap helper keeps working after setScrollType changes the
        // orientation.
        snapHelper.attachToRecyclerView(this);
    }

    public void setScrollType(ScrollType type) {
        this.scrollType = type;
        // Changing the existing manager's orientation keeps the adapter and snap helper attached.
        layoutManager.setOrientation(type == ScrollType.horizontal
                ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);
    }

    public ScrollType getViewPagerType() {
        return scrollType;
    }

    /**
     * Adapter position of the page shown, or NO_POSITION when there is none.
     */
    public int getCurrentPosition() {
        // The snap view is the child nearest the snap point; it is null when no page is laid out.
        View page = snapHelper.findSnapView(layoutManager);
        return page == null ? NO_POSITION : getChildAdapterPosition(page);
    }

    public void setUpSmoothScroll(boolean smooth) {
        this.smoothScroll = smooth;
    }

    @Override
    public void scrollToPosition(int position) {
        if (smoothScroll) {
            // Routed through smoothScrollToPosition so the turn is animated and the snap helper
            // settles it on a page.
            smoothScrollToPosition(position);
        } else {
            super.scrollToPosition(position);
        }
    }

    public enum ScrollType {
        horizontal, vertical
    }
}
