/*
 * Binds each News item to a single row layout showing the title, publish time and description,
 * plus a marker for unread items; itemViewType always returns 0.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.utils.date.DateFormatUtils;

public class MyNewsAdapter extends RecyclerArrayAdapter<News> {

    public MyNewsAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArrayViewHolder<News>(parent, R.layout.item_my_news_layout) {
            @Override
            public void setData(News item) {
                super.setData(item);
                TextView titleTxt = (TextView) holder.getView(R.id.item_my_news_title_txt);
                titleTxt.setText(item.getTitle());
                ImageView newTagImage = (ImageView) holder.getView(R.id.item_my_news_new_tag_image);
                // The new tag shows only for unread items. Visibility is set in both branches
                // because a recycled row can still carry the previous item's visibility.
                if (item.isRead()) {
                    newTagImage.setVisibility(View.GONE);
                } else {
                    newTagImage.setVisibility(View.VISIBLE);
                }
                // pubtime is formatted with DateFormatUtils.DEFAULT_FORMAT before display.
                holder.setText(R.id.item_my_news_time_txt, DateFormatUtils.format(item.getPubtime(), DateFormatUtils.DEFAULT_FORMAT));
                holder.setText(R.id.item_my_news_describe_txt, item.getDescription());
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }

}
