package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical layout manager for lists inside a scroll view: it measures every row, so a
 * wrap_content RecyclerView takes the height of all its rows.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
