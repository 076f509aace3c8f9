/*
 * Shows cache entries in one fixed row layout. Each row has an icon, the entry's last-modified
 * value as the title and its data as the second line.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.CacheBean;

public class DownloadHistoryAdapter extends BaseRecyclerAdapter<CacheBean> {
    /**
     * A value of 1 picks the collect icon; any other value picks the history-link icon.
     */
    private int listType;

    public DownloadHistoryAdapter(Context context, int listType){
        super(context);
        this.listType = listType;
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_txt_download_history_layout;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, CacheBean cacheBean) {
        holder.getImageView(R.id.item_txt_download_history_image).setImageResource(
                listType == 1 ? R.drawable.txtdl_collect : R.drawable.txtdl_hislink);
        holder.setText(R.id.item_txt_download_history_title_txt, cacheBean.getLastModified());
        holder.setText(R.id.item_txt_download_history_url_txt, cacheBean.getData());
    }
}
