/*
 * Row of round dots, one child view per page. setPageCount rebuilds all dots and selects the
 * first. setSelectedPage moves the highlight, and both repaint every dot's background.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of dots, one per page, with the shown page highlighted.
 */
public class PageIndicatorView extends LinearLayout {

    private int selectedPage;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int count) {
        removeAllViews();
        // Dots are 6 dp square with half that as left and right margin, so neighbors sit one
        // dot-width apart (at density 2: 12 px dots, 12 px gaps).
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        selectedPage = 0;
        refreshDots();
    }

    public void setSelectedPage(int position) {
        if (getChildCount() > 0) {
            // Modulo wraps positions from an endless pager: position 7 with 5 dots selects dot 2.
            // With no dots the call is ignored, which also avoids dividing by zero.
            selectedPage = position % getChildCount();
            refreshDots();
        }
    }

    private void refreshDots() {
        for (int i = 0; i < getChildCount(); i++) {
            // A fresh drawable for each dot, so recoloring one dot never changes another.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == selectedPage ? 0xFF3498DB : 0x66999999);
            getChildAt(i).setBackground(dot);
        }
    }
}
