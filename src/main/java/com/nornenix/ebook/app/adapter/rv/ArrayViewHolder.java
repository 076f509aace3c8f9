package com.nornenix.ebook.app.adapter.rv;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.adapter.base.BaseViewHolder;

/**
 * Row holder of RecyclerArrayAdapter. Subclasses override setData to bind their row through
 * holder.
 */
public class ArrayViewHolder<M> extends RecyclerView.ViewHolder {
    protected BaseViewHolder holder;

    public ArrayViewHolder(View itemView) {
        super(itemView);
        holder = new BaseViewHolder(itemView);
    }

    public ArrayViewHolder(ViewGroup parent, int layoutResId) {
        this(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    /**
     * Binds the row's item. The default binds nothing, for rows (such as ads) that show no item
     * data.
     */
    public void setData(M data) {
    }
}
