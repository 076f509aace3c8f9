/*
 * Lists books in one row layout and turns rows whose id equals the ad marker into native ad views
 * built from the JSON config given to the constructor. Book rows show the cover, name, category
 * with author, description and an optional score. Ad views are collected as they are created so
 * the host can pause, resume and destroy them together.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SimpleBookAdapter extends RecyclerArrayAdapter<Book> {
    private JSONObject adConfig;
    private String scoreLabel;
    private List<AdNativeItemView> adItemViews = new ArrayList<>();

    public SimpleBookAdapter(Context context, JSONObject adConfig) {
        super(context);
        this.adConfig = adConfig;
        scoreLabel = ResourceUtils.getString(R.string.book_detail_score_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        ArrayViewHolder<Book> viewHolder = null;
        if(2 == viewType){
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            // Every ad view created is kept, so pauseAds, resumeAds and destroyAds act on all.
            AdNativeItemView adItemView = new AdNativeItemView(getContext(), adConfig, contentView);
            adItemViews.add(adItemView);
            // The ad holder does not override setData, so nothing from the model is bound into it.
            viewHolder = new ArrayViewHolder<Book>(adItemView){};
        } else {
            viewHolder = new ArrayViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void setData(Book model) {
                    super.setData(model);
                    // Cover and text sit in separate try blocks, so a failed cover load still lets
                    // the text be set.
                    try {
                        BookImageView pic = (BookImageView) holder.getView(R.id.item_simple_book_image);
                        ImageLoader.load(model.getImg(), pic);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        holder.setText(R.id.item_simple_book_name_txt, model.getName());
                        holder.setText(R.id.item_simple_book_type_txt, model.getCName() + "  |  " + model.getAuthor());
                        holder.setText(R.id.item_simple_book_simple_info_txt, model.getDesc());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // This part is outside any try, so a missing score view or a null model throws
                    // to the caller.
                    TextView scoreView = (TextView) holder.getView(R.id.item_simple_book_score_txt);
                    // A score of 0 hides the label; any other score is shown as its string value
                    // followed by the score label.
                    if (model.getScore() != 0) {
                        scoreView.setText(String.valueOf(model.getScore()) + scoreLabel);
                        scoreView.setVisibility(View.VISIBLE);
                    } else {
                        scoreView.setVisibility(View.GONE);
                    }
                }
            };
        }
        return viewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        // 1 is the book row. Only the ad marker id gives 2, and a failed lookup falls back to 1.
        int viewType = 1;
        try {
            Book model = getItem(position);
            // 广告展示
            if (AppConstants.AD_ITEM_ID.equals(model.getId())) {
                viewType = 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return viewType;
    }

    public void pauseAds(){
        for (AdNativeItemView adItemView : adItemViews) {
            adItemView.pause();
        }
    }

    public void resumeAds(){
        for (AdNativeItemView adItemView : adItemViews) {
            adItemView.resume();
        }
    }

    public void destroyAds(){
        for (AdNativeItemView adItemView : adItemViews) {
            adItemView.destroy();
        }
    }
}
