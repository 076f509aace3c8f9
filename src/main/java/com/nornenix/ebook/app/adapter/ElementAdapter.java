/*
 * Builds BookElement rows in one of two layouts, fixed by the element string passed to the
 * constructor. "commend" selects the recommendation layout, which shows the recommend image, title
 * and description. Any other value selects the element layout, which shows the cover loaded
 * through ImageLoader.load plus a formatted book count. An empty title shows defaultTitle in both
 * layouts. Because itemViewType always returns 0, all rows of one adapter share the same layout.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.rv.ArrayViewHolder;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class ElementAdapter extends RecyclerArrayAdapter<BookElement> {

    private String defaultTitle;
    private String element;

    public ElementAdapter(Context context, String element) {
        super(context);
        this.element = element;
        defaultTitle = ResourceUtils.getString(R.string.element_create_element_defult_title_txt);
    }

    @Override
    public ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // The comparison uses the constructor value, not the item, so every holder this adapter
        // creates takes the same branch.
        if ("commend".equals(element)) {
            return new ArrayViewHolder<BookElement>(parent, R.layout.item_recomment_book_list_view) {
                @Override
                public void setData(BookElement item) {
                    super.setData(item);
                    try {
                        ImageView image = ((ImageView) holder.getView(R.id.item_simple_book_image));
                        ImageLoader.displayImage(item.getCommendImage(), image, R.drawable.land_default_cover);
                        holder.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : defaultTitle);
                        holder.setText(R.id.item_simple_book_simple_info_txt, item.getDescription());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            return new ArrayViewHolder<BookElement>(parent, R.layout.item_element_book_list_view) {
                @Override
                public void setData(BookElement item) {
                    super.setData(item);
                    // The image and the text are set in separate try blocks, so a failing cover
                    // load still lets the text be set.
                    try {
                        ImageLoader.load(item.getCover(), ((BookImageView) holder.getView(R.id.item_simple_book_image)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : defaultTitle);
                        holder.setText(R.id.item_simple_book_simple_info_txt, item.getDescription());
                        // The count is passed as a string into element_book_count_txt, so 12
                        // becomes "12" in the resource's placeholder.
                        holder.setText(R.id.item_simple_book_type_txt, ResourceUtils.getFormatString(R.string.element_book_count_txt, String.valueOf(item.getBookCount())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    @Override
    protected int itemViewType(int position) {
        // One view type; the layout is chosen per adapter in OnCreateViewHolder.
        return 0;
    }

}
