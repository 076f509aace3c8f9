/*
 * Lists reading fonts together with their download state. Items whose fid is "mItemMoreId" are
 * title rows; all others are font rows. Font rows tag their download text, use view and progress
 * wheel with the fid, so refreshTxt(ReadFont) can find a visible row's views through the
 * RecyclerView when download state changes outside a bind. A font row shows as in use when its URL
 * equals the stored refresh_read_font_url preference. Otherwise its state comes from FontCache
 * when the cache holds that URL, and from the item itself when it does not.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.config.FontCache;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.io.File;

public class FontAdapter extends RecyclerArrayAdapter<ReadFont> {

    private final static int TYPE_TITLE = 1;

    private final static int TYPE_FONT = 2;

    /**
     * Searched by tag in refreshTxt to find rows that are currently attached.
     */
    private RecyclerView mRecyclerView;


    public FontAdapter(Context context, RecyclerView mRecyclerView) {
        super(context);
        this.mRecyclerView = mRecyclerView;
    }

    @Override
    protected int itemViewType(int position) {
        // Title rows are chosen by this fid value alone; every other item is a font row.
        return ("mItemMoreId".equals(getItem(position).getFid())) ? TYPE_TITLE
                : TYPE_FONT;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        if (TYPE_TITLE == viewType) {
            return new ArrayViewHolder<ReadFont>(parent, R.layout.view_font_item_title) {
                @Override
                public void setData(ReadFont data) {
                    super.setData(data);
                    ImageView bottomMoreView = (ImageView) holder.getView(R.id.item_font_more_view);
                    // A finished title row hides its bottom "more" view; any other shows it.
                    if (data.isFinish()) {
                        bottomMoreView.setVisibility(View.INVISIBLE);
                    } else {
                        bottomMoreView.setVisibility(View.VISIBLE);
                    }
                }
            };
        } else {
            return new ArrayViewHolder<ReadFont>(parent, R.layout.item_read_font_layout) {

                @Override
                public void setData(ReadFont data) {
                    super.setData(data);
                    try {
                        TextView downloadTxt = (TextView) holder.getView(R.id.item_font_download_txt);
                        // Each tag is a fixed prefix plus the fid, e.g. fid "7" gives
                        // "downloadTxt7", "useImage7" and "progressWheel7". refreshTxt builds the
                        // same strings, so the two formats must stay in step.
                        downloadTxt.setTag("downloadTxt" + data.getFid());
                        TextView useView = (TextView) holder.getView(R.id.item_font_use_image);
                        useView.setTag("useImage" + data.getFid());
                        ProgressWheel downloadProgress = (ProgressWheel) holder.getView(R.id.item_font_progress_view);
                        downloadProgress.setTag("progressWheel" + data.getFid());
                        // With no stored preference the value "default_font_url" is returned, so
                        // the default font row counts as the one in use.
                        String refreshUrl = PreferenceUtils.getInstance().getString("refresh_read_font_url", "default_font_url");
                        TextView nameTxt = (TextView) holder.getView(R.id.item_font_name_txt);
                        ImageView headImageView = (ImageView) holder.getView(R.id.item_font_image);
                        TextView fontSizeTxt = (TextView) holder.getView(R.id.item_font_size_txt);
                        TextView moreFontTxt = (TextView) holder.getView(R.id.item_more_font_size_txt);
                        // Reset first because a recycled row may have shown a more item.
                        moreFontTxt.setVisibility(View.GONE);
                        // 除默认字体和更多项外展示图片，否则展示文本
                        if (!"default_font_url".equals(data.getUrl()) && !data.isMore()) {
                            ImageLoader.displayImage(data.getImg(), headImageView, 0);
                            fontSizeTxt.setText(data.getSize());
                            nameTxt.setVisibility(View.GONE);
                            headImageView.setVisibility(View.VISIBLE);
                            fontSizeTxt.setVisibility(View.VISIBLE);
                        } else {
                            nameTxt.setText(data.getFontname());
                            nameTxt.setVisibility(View.VISIBLE);
                            headImageView.setVisibility(View.GONE);
                            fontSizeTxt.setVisibility(View.GONE);
                            // More items also show their size, in the separate more-text view.
                            if (data.isMore()) {
                                moreFontTxt.setText(data.getSize());
                                moreFontTxt.setVisibility(View.VISIBLE);
                            }
                        }
                        if (refreshUrl.equals(data.getUrl())) {
                            useView.setVisibility(View.VISIBLE);
                            downloadTxt.setVisibility(View.GONE);
                            downloadProgress.setVisibility(View.GONE);
                        } else {
                            // When present, the cache entry carries the current download state for
                            // that URL and is preferred over the list item.
                            ReadFont font = FontCache.getInstance().getFont(data.getUrl());
                            refreshTxt(downloadTxt, useView, downloadProgress, font != null ? font : data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    /**
     * 刷新下载数据
     */
    public void refreshTxt(ReadFont data) {
        // For callers outside binding: all three views are looked up by tag on the RecyclerView.
        refreshTxt(null, null, null, data);
    }

    /**
     * 刷新下载数据
     */
    public void refreshTxt(TextView downloadTxt, TextView useView, ProgressWheel downloadProgress, ReadFont data) {
        try {
            if (downloadTxt == null) {
                downloadTxt = (TextView) mRecyclerView.findViewWithTag("downloadTxt" + data.getFid());
            }
            if (useView == null) {
                useView = (TextView) mRecyclerView.findViewWithTag("useImage" + data.getFid());
            }
            if (downloadProgress == null) {
                downloadProgress = (ProgressWheel) mRecyclerView.findViewWithTag("progressWheel" + data.getFid());
            }
            // A row that is scrolled off or not yet bound has no tagged views, so the update is
            // skipped and the next bind shows the current state.
            if (downloadTxt == null || useView == null || downloadProgress == null) {
                return;
            }

            // Three states, checked in order. A finished download whose file exists, or the
            // default font, offers to use the font. A download in progress offers cancel with the
            // wheel shown. Anything else offers download. The use view is hidden in every branch;
            // the in-use case is handled in setData without calling this method.
            if ((new File(data.getLocalPath()).exists() && data.isFinish()) || (data.getUrl().equals("default_font_url"))) {
                useView.setVisibility(View.GONE);
                downloadTxt.setText(ResourceUtils.getString(R.string.read_set_font_begin_start_txt));
                downloadTxt.setSelected(true);
                downloadTxt.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.GONE);
            } else if (data.isStartDownload()) {
                useView.setVisibility(View.GONE);
                downloadTxt.setText(ResourceUtils.getString(R.string.main_cancel));
                downloadTxt.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                useView.setVisibility(View.GONE);
                downloadTxt.setText(ResourceUtils.getString(R.string.download_txt));
                downloadTxt.setSelected(false);
                downloadTxt.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
