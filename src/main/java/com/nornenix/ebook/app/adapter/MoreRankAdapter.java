package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.Rank;

/**
 * The server rank lists under "more" on the rank tab: one name per row.
 */
public class MoreRankAdapter extends BaseRecyclerAdapter<Rank> {

    public MoreRankAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_simple_name_view;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, Rank data) {
        holder.setText(R.id.item_simple_name_txt, data.getName());
    }
}
