/*
 * Binds each BookChapter page to a reading-page item that holds a title, a page indicator, the
 * content view, an ad slot and a load-failure panel. bindData shows the ad slot only on the last
 * page of a multi-page chapter outside page mode 2, and gives the content view adSizeCallback.
 * That callback receives a width and height, finds the slot again in the pager by its string tag,
 * and fills it with a native or feed ad chosen by the height. Each view is tagged from the chapter
 * name, id, page count and read page, so refreshPage and the callback can reach the bound view
 * later through the pager. releaseAds passes release to both ad controllers.
 */
package com.nornenix.ebook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.ad.FeedAdController;
import com.nornenix.ebook.app.ad.NativeAdController;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

public class BookChapterAdapter extends BaseRecyclerAdapter<BookChapter> {

    /**
     * Height limits in pixels for onAdSize. Above MAX_HEIGHT a native ad is tried first, strictly
     * between the two limits a feed ad is used, and any other height hides the slot.
     */
    private static final int MAX_HEIGHT = DensityUtils.dp2px(160.0F);
    private static final int MIN_HEIGHT = DensityUtils.dp2px(60.0F);
    /**
     * Chooses the item layout in getLayoutId and whether bindData resizes the page indicator; it
     * stays false until setAdEnabled is called.
     */
    private boolean adEnabled;
    private Activity activity;
    private RecyclerViewPager pageViewPager;
    private RelativeLayout.LayoutParams adLayoutParams;
    private String loadFailedText;
    private String reloadText;
    private int horizontalPadding;
    private int verticalPadding;
    private int contentPadding;
    private int readMode;

    public BookChapterAdapter(Context context, RecyclerViewPager viewPager) {
        super(context);
        // The cast makes a BookReadActivity context a precondition; any other Context throws
        // ClassCastException here.
        activity = (BookReadActivity) context;
        this.pageViewPager = viewPager;
        if (adLayoutParams == null) {
            adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        loadFailedText = ResourceUtils.getString(R.string.tips_load_faild_txt);
        reloadText = ResourceUtils.getString(R.string.tips_reload_txt);
        horizontalPadding = DensityUtils.dp2px(15.0F);
        verticalPadding = DensityUtils.dp2px(30.0F);
        // Bottom padding below the page indicator when ads are enabled, read once from AdManager
        // at construction.
        contentPadding = AdManager.getInstance().getReadPagePadding();
    }

    /**
     * 是否开启广告
     */
    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    @Override
    public int getLayoutId(int position) {
        // Every position gets the same layout; only adEnabled decides which one.
        return adEnabled ? R.layout.item_read_list_content_adview_layout : R.layout.item_read_list_content_layout;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, BookChapter data) {
        String chapterName = data.getChapterName();
        // An empty chapter name is filled from ReadSettings by novel and chapter id, and that name
        // is used for both the title and the content view.
        if (TextUtils.isEmpty(chapterName)) {
            chapterName = ReadSettings.getInstance().getChapterName(data.getNovelid(), data.getChapterId());
        }
        BookTitleTextView titleTxt = (BookTitleTextView) holder.getView(R.id.book_read_chapter_name_txt);
        titleTxt.setText(chapterName);
        BookPageTextView pageTxt = (BookPageTextView) holder.getView(R.id.book_read_slide_page_txt);
        // The tag lets refreshPage find this indicator later through the pager.
        pageTxt.setTag(pageViewTag(data));
        int readpage = data.getReadPage();
        int allPage = data.getAllPage();
        pageTxt.setPage(readpage, allPage);
        if (adEnabled) {
            // The indicator's height is contentPadding plus verticalPadding and its bottom padding
            // is contentPadding, which leaves verticalPadding for the text. For example,
            // contentPadding 40 and verticalPadding 90 give a 130 px row with the text in its top
            // 90 px.
            int pageHeight = (contentPadding + verticalPadding);
            pageTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pageHeight));
            pageTxt.setPadding(horizontalPadding, 0, horizontalPadding, contentPadding);
        }
        boolean showAdView = shouldShowAd(data);
        LinearLayout adLayout = (LinearLayout) holder.getView(R.id.item_read_adview_layout);
        // adSizeCallback finds this container again by the same tag.
        adLayout.setTag(adLayoutTag(data));
        if (showAdView) {
            adLayout.setVisibility(View.VISIBLE);
        } else {
            adLayout.setVisibility(View.GONE);
        }
        ImageView closeView = (ImageView) holder.getView(R.id.adview_close_bt);
        closeView.setTag(adLayoutTag(data) + "closeAdView");
        // Hidden on each bind; onAdSize shows it only after a native ad that can be closed.
        closeView.setVisibility(View.GONE);
        BookContentTextView contentView = (BookContentTextView) holder.getView(R.id.item_read_content_view);
        // The callback goes only to pages whose slot is visible; other pages get null.
        contentView.setContent(data, chapterName, showAdView ? adSizeCallback : null);
        // Page mode 1 hides the title and indicator; any other mode shows them.
        readMode = ReadSettings.getInstance().getPageMode();
        if (readMode == 1) {
            titleTxt.setVisibility(View.GONE);
            pageTxt.setVisibility(View.GONE);
        } else {
            titleTxt.setVisibility(View.VISIBLE);
            pageTxt.setVisibility(View.VISIBLE);
        }
        LinearLayout errorLayout = null;
        // Any exception here, such as a failed cast, is printed and does not stop the bind.
        try {
            errorLayout = (LinearLayout) holder.getView(R.id.item_read_error_layout);
            errorLayout.setVisibility(View.GONE);
            // The panel shows only when the first value's toString is exactly "LOAD_FAILED"; a
            // null or empty list keeps it hidden.
            if (data.getValues() != null && data.getValues().size() > 0 && "LOAD_FAILED".equals(data.getValues().get(0).toString())) {
                errorLayout.setVisibility(View.VISIBLE);
                holder.setText(R.id.item_read_error_tips_txt, loadFailedText);
                holder.setText(R.id.item_read_error_reload_bt, reloadText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdSizeCallback adSizeCallback = new AdSizeCallback() {
        @Override
        public void onAdSize(float width, float height, BookChapter data) {
            try {
                // findViewWithTag returns null when no view under the pager carries the tag, so
                // nothing happens for a page that is no longer attached.
                LinearLayout adLayout = (LinearLayout) pageViewPager.findViewWithTag(adLayoutTag(data));
                if (adLayout != null) {
                    if (adLayout.getChildCount() > 0) {
                        // Clears any earlier ad before a new one is added, so rebinding does not
                        // stack ads.
                        adLayout.removeAllViews();
                    }
                    // Example with MAX_HEIGHT at 480 px: a height of 500 tries the native ad, and
                    // if that is not available, a centred feed ad. If neither is available, the
                    // emptied slot stays visible.
                    if (height > MAX_HEIGHT) {
                        if (NativeAdController.getInstance().isAvailable()) {
                            NativeAdController.getInstance().showAd(adLayout, activity, data, width, height);
                            if (NativeAdController.getInstance().canClose()) {
                                ImageView closeView = (ImageView) pageViewPager.findViewWithTag(adLayoutTag(data) + "closeAdView");
                                closeView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (FeedAdController.getInstance().isAvailable()) {
                                adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                                FeedAdController.getInstance().showAd(adLayout, activity, data, height);
                            }
                        }
                    } else {
                        // Both bounds are strict, so a height exactly equal to MIN_HEIGHT or
                        // MAX_HEIGHT hides the slot.
                        if (MIN_HEIGHT < height && height < MAX_HEIGHT) {
                            if (FeedAdController.getInstance().isAvailable()) {
                                FeedAdController.getInstance().showAd(adLayout, activity, data, height);
                            }
                        } else {
                            adLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only redraws the indicator; a null result, for a page that is not attached, is skipped.
     */
    public void refreshPage(BookChapter data) {
        BookPageTextView pageTxt = (BookPageTextView) pageViewPager.findViewWithTag(pageViewTag(data));
        if (pageTxt != null) {
            pageTxt.invalidate();
        }
    }

    private boolean shouldShowAd(BookChapter data) {
        // For example, allPage 5 with readPage 5 gives true and readPage 4 gives false. A one-page
        // chapter never shows an ad, and page mode 2 always gives false.
        if (ReadSettings.getInstance().getPageMode() != 2) {
            return data.getAllPage() > 1 && data.getReadPage() == data.getAllPage();
        }
        return false;
    }

    public interface AdSizeCallback {
        void onAdSize(float width, float height, BookChapter chapter);
    }

    /**
     * Including the page count and read page gives each page of a chapter its own tag. The suffix
     * keeps it apart from pageViewTag for the same page.
     */
    private String adLayoutTag(BookChapter chapter) {
        return chapter.getChapterName() + "==" + chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage() + "=adViewLayout";
    }

    private String pageViewTag(BookChapter chapter) {
        return chapter.getChapterName() + "==" + chapter.getChapterId() + "=" + chapter.getAllPage() + "=" + chapter.getReadPage() + "=BookPageTextView";
    }

    /**
     * 释放广告，内存引用释放。
     */
    public void releaseAds() {
        NativeAdController.getInstance().release();
        FeedAdController.getInstance().release();
    }

}
