/*
 * Every row is a native ad, and the item's id chooses which of three AdManager native ads is
 * wrapped around a simple book-list layout. itemViewType turns the placeholder ids into types 1, 2
 * and 3. OnCreateViewHolder builds the matching AdNativeItemView with playback turned off and adds
 * it to adViews, which pauseAds, resumeAds and releaseAds walk in order. The holders have no
 * setData, so each Book item only selects a type and is not otherwise bound.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * NativeAdListAdapter
 * 信息流广告列表适配
 */
public class NativeAdListAdapter extends RecyclerArrayAdapter<Book> {

    private List<AdNativeItemView> adViews = new ArrayList<>();

    public NativeAdListAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder viewHolder = null;
        // Type 1 wraps the first list ad and type 2 the second; every other type, including 3,
        // wraps the third.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            // adViews holds every ad view created: pauseAds, resumeAds and releaseAds act on all.
            AdNativeItemView adView = new AdNativeItemView(getContext(), AdManager.getInstance().getListNativeAdFirst(), view);
            adViews.add(adView);
            // setPlay(false) is applied to all three kinds of ad view alike.
            adView.setPlay(false);
            viewHolder = new ArrayViewHolder<Book>(adView) {

            };
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            AdNativeItemView adView = new AdNativeItemView(getContext(), AdManager.getInstance().getListNativeAdSecond(), view);
            adViews.add(adView);
            adView.setPlay(false);
            viewHolder = new ArrayViewHolder<Book>(adView) {

            };
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            AdNativeItemView adView = new AdNativeItemView(getContext(), AdManager.getInstance().getListNativeAdThird(), view);
            adViews.add(adView);
            adView.setPlay(false);
            viewHolder = new ArrayViewHolder<Book>(adView) {

            };
        }
        return viewHolder;
    }

    /**
     * Maps the Facebook, InMobi and Google list-ad placeholder ids to types 1, 2 and 3. Any other
     * id, or an exception while reading the item, also yields 1, which builds the first ad view.
     */
    @Override
    protected int itemViewType(int position) {
        try {
            Book data = getItem(position);
            if (AppConstants.NATIVE_AD_FACEBOOK_NATIVE_LIST_ID.equals(data.getId())) {
                return 1;
            } else if (AppConstants.NATIVE_AD_INMOBI_NATIVE_LIST_ID.equals(data.getId())) {
                return 2;
            } else if (AppConstants.NATIVE_AD_GOOGLE_NATIVE_LIST_ID.equals(data.getId())) {
                return 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Calls destroy on every ad view created here; the entries stay in the list afterwards.
     */
    public void releaseAds() {
        for (AdNativeItemView adView : adViews) {
            adView.destroy();
        }
    }

    /**
     * Pauses each tracked ad view; resumeAds walks the same list to resume them.
     */
    public void pauseAds() {
        for (AdNativeItemView adView : adViews) {
            adView.pause();
        }
    }

    public void resumeAds() {
        for (AdNativeItemView adView : adViews) {
            adView.resume();
        }
    }

}
