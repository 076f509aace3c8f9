/*
 * Shows a shelf of books as grid cells, with one reserved item id marking an ad slot. itemViewType
 * maps that id to type 2 and every other item to type 1. OnCreateViewHolder wraps an ad cell's
 * view in an AdViewHolder, whose lifecycle the host drives through resumeAd and pauseAd. Book
 * cells bind their name and cover on each setData.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.ad.AdViewHolder;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.widget.BookImageView;

/**
 * Shelf grid. An item whose id equals AppConstants.GRID_AD_ITEM_ID is rendered as an ad cell instead
 * of a book.
 */
public class BookGridAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * 广告viewholder
     */
    private AdViewHolder shelfAd;

    public BookGridAdapter(Context context) {
        super(context);
    }

    @Override
    protected int itemViewType(int position) {
        // Any exception while reading the item at this position is printed, and the position falls
        // back to the book type 1.
        try {
            if (AppConstants.GRID_AD_ITEM_ID.equals(getItem(position).getId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            // The ad cell inflates the same grid layout as a book cell. The returned holder does
            // not override setData, so no book fields are written into it.
            View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_grid_view, parent, false);
            shelfAd = new AdViewHolder(getContext(), AdManager.getInstance().getShelfGridAd(), itemview);
            return new ArrayViewHolder<CollectBook>(itemview) {
            };
        } else {
            return new ArrayViewHolder<Book>(parent, R.layout.item_book_grid_view) {

                @Override
                public void setData(Book data) {
                    super.setData(data);
                    try {
                        holder.setText(R.id.item_book_shlef_grid_name, data.getName());
                        BookImageView bookImg = (BookImageView) holder.getView(R.id.item_book_shlef_grid_head);
                        ImageLoader.load(data.getImg(), bookImg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    public void resumeAd() {
        // Null until the first ad cell is created, hence the check.
        if (shelfAd != null) {
            shelfAd.resume();
        }
    }

    public void pauseAd() {
        if (shelfAd != null) {
            shelfAd.pause();
        }
    }
}
