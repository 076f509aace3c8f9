/*
 * Binds each of a book's same-author entries to a row, loading the cover through ImageLoader and
 * setting the name.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.base.BaseViewHolder;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.widget.BookImageView;

/**
 * The author's other books on the detail page: cover and name per row.
 */
public class AuthorAdapter extends BaseRecyclerAdapter<Book.SameUserBooksNameBean> {

    public AuthorAdapter(Context context) {
        super(context);
    }

    /**
     * Every position returns the same layout, so all rows share one view type.
     */
    @Override
    public int getLayoutId(int position) {
        return R.layout.item_book_detail_author_view;
    }

    @Override
    public void bindData(BaseViewHolder holder, int position, Book.SameUserBooksNameBean data) {
        // The cast assumes the layout's cover view is a BookImageView.
        ImageLoader.load(data.getImg(), (BookImageView) holder.getView(R.id.item_simple_book_image));
        holder.setText(R.id.item_simple_book_name_txt, data.getName());
    }
}
