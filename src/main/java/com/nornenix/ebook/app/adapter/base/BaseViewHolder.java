/*
 * Wraps one row view and finds its child views by id, keeping each hit in a SparseArray so later
 * lookups skip findViewById. The typed getters and setters all go through getView, cast its result
 * and call on it with no null check, so setText and setImageResource need the id to name a
 * TextView or an ImageView in this row.
 */
package com.nornenix.ebook.app.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder that finds child views by id and caches them.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keyed by view id. Only views that were found are stored, so an id that is missing is
     * searched again on every call.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Returns null when the row has no view with that id.
     */
    public View getView(int viewId) {
        // A cache hit returns without walking the view tree.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return view;
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) getView(viewId);
    }

    public TextView getTextView(int viewId) {
        return (TextView) getView(viewId);
    }

    /**
     * The id must name a TextView in this row, because the result of getTextView is used directly.
     */
    public void setText(int viewId, CharSequence text) {
        getTextView(viewId).setText(text);
    }

    public void setImageResource(int viewId, int drawableResId) {
        getImageView(viewId).setImageResource(drawableResId);
    }
}
