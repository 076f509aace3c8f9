/*
 * Binds each Rank to a row showing a background colour behind its icon, the icon drawable and its
 * name.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.Rank;

public class RankAdapter extends BaseRecyclerAdapter<Rank> {

    public RankAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_rank_layout;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, Rank data) {
        // getBackColor is used as a colour value and getDrawableId as a drawable resource id.
        holder.getView(R.id.item_rank_icon_bg_layout).setBackgroundColor(data.getBackColor());
        holder.setImageResource(R.id.item_rank_icon_image, data.getDrawableId());
        holder.setText(R.id.item_rank_name_txt, data.getName());
    }

}
