/*
 * Picks a row layout and a binder for each item from its categoryType, and wires row taps to other
 * screens through AppNavigator. Two row kinds take their data from side fields rather than from
 * the row's own item. setTopBooks supplies the category labels and setBoyBook the pick-rank card,
 * so those setters must run before the rows bind for new values to show. The list-ad row shares
 * one AdNativeItemView across all binds, moving it from holder to holder, and onListAdClosed drops
 * it.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.CategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The book-city home list and its recommended pages. A Book's categoryType picks the row: 1
 * section header, 2 grid cell, 3 wide book row, 4 top categories, 5 pick-rank card, 6 list ad.
 * Rows 4 and 5 open their own targets from their child views.
 */
public class BookCityMainAdapter extends BaseRecyclerAdapter<Book> {

    /**
     * Four label views in order. Only the first topBooks.size() of them are shown.
     */
    private static final int[] CATEGORY_IDS = {R.id.item_book_city_category_txt0, R.id.item_book_city_category_txt1,
            R.id.item_book_city_category_txt2, R.id.item_book_city_category_txt3};

    private Context context;
    private List<Book> topBooks = new ArrayList<>();
    private Book boyBook;
    /**
     * Created on the first type-6 bind and kept until onListAdClosed, so repeated binds reuse one
     * ad view.
     */
    private AdNativeItemView adView;

    public BookCityMainAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId(int position) {
        // Type 2 and any unknown type fall through to the cover cell, which bindData's default
        // case fills.
        switch (getItem(position).getCategoryType()) {
            case 1:
                return R.layout.item_book_city_title_view;
            case 3:
                return R.layout.item_simple_book_list_view;
            case 4:
                return R.layout.item_book_city_category_view;
            case 5:
                return R.layout.item_book_city_pick_view;
            case 6:
                return R.layout.item_book_city_ad_view;
            default:
                return R.layout.item_book_cover_cell_view;
        }
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, Book data) {
        switch (data.getCategoryType()) {
            case 1:
                holder.setText(R.id.item_simple_book_title_title_txt, data.getName());
                break;
            case 3:
                ImageLoader.load(data.getImg(), (BookImageView) holder.getView(R.id.item_simple_book_image));
                holder.setText(R.id.item_simple_book_name_txt, data.getName());
                holder.setText(R.id.item_simple_book_type_txt, data.getCName() + "  |  " + data.getAuthor());
                holder.setText(R.id.item_simple_book_simple_info_txt, data.getDesc());
                // Wide book rows hide the score view of the shared book-row layout.
                holder.getView(R.id.item_simple_book_score_txt).setVisibility(View.GONE);
                break;
            case 4:
                bindCategories(holder);
                break;
            case 5:
                // When setBoyBook has stored a book, it takes the place of the row's own item.
                // Otherwise the item itself fills the card.
                bindPickRank(holder, boyBook != null ? boyBook : data);
                break;
            case 6:
                bindAd(holder);
                break;
            default:
                ImageLoader.load(data.getImg(), (BookImageView) holder.getView(R.id.item_simple_book_image));
                holder.setText(R.id.item_simple_book_name_txt, data.getName());
                break;
        }
    }

    /**
     * Keeps the top categories (at most four) for the type-4 row. Called off the UI thread before
     * the list swap, so it only stores.
     */
    public void setTopBooks(List<Book> books) {
        // Copies the list, so later changes to the caller's list do not reach the labels until the
        // next call.
        topBooks = new ArrayList<>(books);
    }

    /**
     * Keeps the pick-rank book list for the type-5 row; store only, as setTopBooks.
     */
    public void setBoyBook(Book book) {
        boyBook = book;
    }

    /**
     * Releases the list ad after the fragment removed its row.
     */
    public void onListAdClosed() {
        if (adView != null) {
            // destroy clears the ad content's click listener and hides it. A later type-6 bind
            // creates a new ad view.
            adView.destroy();
            adView = null;
        }
    }

    /**
     * A tap on a label opens that category's book list; the last label opens all categories.
     */
    private void bindCategories(BaseViewHolder holder) {
        // Set again on every bind, since the holder may have shown another row before.
        holder.getView(R.id.item_book_city_category_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.getInstance().startActivity(context, new Intent(context, CategoryActivity.class));
            }
        });
        for (int i = 0; i < CATEGORY_IDS.length; i++) {
            TextView label = (TextView) holder.getView(CATEGORY_IDS[i]);
            // Labels beyond the list become INVISIBLE, which keeps their space, and lose their
            // listener so a recycled label cannot open an old category. Example: two top books
            // fill labels 0 and 1 and hide labels 2 and 3.
            if (i >= topBooks.size()) {
                label.setVisibility(View.INVISIBLE);
                label.setOnClickListener(null);
                continue;
            }
            // Captured per label, so each tap opens the category that was bound to it at bind
            // time.
            final Book category = topBooks.get(i);
            label.setVisibility(View.VISIBLE);
            label.setText(category.getName());
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BookListCategoryActivity.class);
                    intent.putExtra("title", category.getName());
                    intent.putExtra("categoryId", category.getId());
                    AppNavigator.getInstance().startActivity(context, intent);
                }
            });
        }
    }

    /**
     * A tap on the card opens the book list whose id the pick-rank book carries.
     */
    private void bindPickRank(BaseViewHolder holder, final Book book) {
        holder.setText(R.id.item_book_city_pick_title_txt, book.getCategoryTitle());
        holder.setText(R.id.item_book_city_pick_name_txt, book.getName());
        holder.setText(R.id.item_book_city_pick_desc_txt, book.getDesc());
        ImageLoader.displayImage(book.getImg(), (ImageView) holder.getView(R.id.item_book_city_pick_image), R.drawable.land_default_cover);
        holder.getView(R.id.item_book_city_pick_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookElement element = new BookElement();
                // The pick-rank book's id is passed on as the list id of the detail screen.
                element.setListId(book.getId());
                Intent intent = new Intent(context, BookListDetailActivity.class);
                intent.putExtra("bookElement", element);
                AppNavigator.getInstance().startActivity(context, intent);
            }
        });
    }

    /**
     * The list ad is created once, with the home list-ad config, and moved into the row that
     * shows it.
     */
    private void bindAd(BaseViewHolder holder) {
        ViewGroup container = (ViewGroup) holder.getView(R.id.item_book_city_ad_layout);
        // The setPlay(false) call right after creation keeps the ad image from loading.
        if (adView == null) {
            View content = LayoutInflater.from(context).inflate(R.layout.item_simple_book_list_view, container, false);
            adView = new AdNativeItemView(context, AdManager.getInstance().getListAdConfig(), content);
            adView.setPlay(false);
        }
        // A view can have only one parent, so the ad is detached from the old holder's container
        // before it joins this one. Without that, addView would throw.
        if (adView.getParent() != container) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // Clears anything else left in the container so the ad becomes its only child.
            container.removeAllViews();
            container.addView(adView);
        }
    }
}
