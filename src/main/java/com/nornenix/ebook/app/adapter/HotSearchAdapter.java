/*
 * Shows each hot-search string in a single text row; every row uses item_simple_textview_layout.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;

public class HotSearchAdapter extends RecyclerArrayAdapter<String> {

    public HotSearchAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<String>(parent, R.layout.item_simple_textview_layout) {
            @Override
            public void setData(String item) {
                super.setData(item);
                holder.setText(R.id.item_simple_txt, item);
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        // With one view type, holders are reused across all positions.
        return 0;
    }

}
