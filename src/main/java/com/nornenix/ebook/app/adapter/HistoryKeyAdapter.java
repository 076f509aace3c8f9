/*
 * Shows saved search keywords as simple rows, each with the search icon and the keyword text.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;

public class HistoryKeyAdapter extends BaseRecyclerAdapter<String> {
    public HistoryKeyAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_textview_layout;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, String data) {
        ImageView imageView = holder.getImageView(R.id.item_simple_image);
        // The icon is fixed and does not depend on the keyword.
        imageView.setImageResource(R.drawable.search_icon);
        holder.setText(R.id.item_simple_txt, data);
    }
}
