/*
 * Shows category names in a list with a single layout, one Classify per cell.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.Classify;

/**
 * The category grid of CategoryActivity: one name per cell.
 */
public class BookClassifyAdapter extends RecyclerArrayAdapter<Classify> {

    public BookClassifyAdapter(Context context) {
        super(context);
    }

    /**
     * One view type for every position, so all cells are recycled interchangeably.
     */
    @Override
    protected int itemViewType(int position) {
        return 0;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<Classify>(parent, R.layout.item_simple_name_view) {
            @Override
            public void setData(Classify data) {
                // The parent's setData runs first, then the name is written into the cell.
                super.setData(data);
                holder.setText(R.id.item_simple_name_txt, data.getName());
            }
        };
    }
}
