/*
 * Lists Footprint items as book rows and places a native ad wherever an item's novel id equals
 * FOOTPRINT_AD_ID. itemViewType returns 2 for those placeholder items and 1 otherwise.
 * OnCreateViewHolder then builds either an ad view around a book-list layout, or a holder that
 * binds icon, name, category, author and content. Every ad view built is kept in adViews, which
 * pauseAds, resumeAds and releaseAds walk.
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
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.List;

public class MyFootprintAdapter extends RecyclerArrayAdapter<Footprint> {

    private List<AdNativeItemView> adViews = new ArrayList<>();

    public MyFootprintAdapter(Context context) {
        super(context);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder viewHolder = null;
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            // adViews keeps every ad view created, so pauseAds, resumeAds and releaseAds reach all.
            AdNativeItemView adView = new AdNativeItemView(getContext(), AdManager.getInstance().getFootprintNativeAd(), view);
            adViews.add(adView);
            // Scores are hidden on this list's ad rows.
            adView.setShowScore(false);
            // The ad view itself is the item view, and the holder adds no setData, so ad rows bind
            // nothing from the Footprint.
            viewHolder = new ArrayViewHolder<Book>(adView) {

            };
        } else {
            viewHolder = new ArrayViewHolder<Footprint>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void setData(Footprint item) {
                    super.setData(item);
                    ImageLoader.load(item.getIcon(), ((BookImageView) holder.getView(R.id.item_simple_book_image)));
                    holder.setText(R.id.item_simple_book_name_txt, item.getName());
                    // Category and author are joined by a bar with two spaces on each side, so
                    // "Fantasy" and "A" give "Fantasy  |  A".
                    holder.setText(R.id.item_simple_book_type_txt, item.getCategory() + "  |  " + item.getAuthor());
                    holder.setText(R.id.item_simple_book_simple_info_txt, item.getContent());
                }
            };
        }
        return viewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        // A null item, or any exception while reading it, falls back to type 1, an ordinary row.
        try {
            Footprint footprint = getItem(position);
            if (AppConstants.FOOTPRINT_AD_ID.equals(footprint.getNovelId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Destroys every ad view this adapter has created; the list keeps its entries afterwards.
     */
    public void releaseAds() {
        for (AdNativeItemView adView : adViews) {
            adView.destroy();
        }
    }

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
