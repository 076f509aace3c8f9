package com.nornenix.ebook.app.mvp.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;

import java.util.List;

/**
 * View side of BookDetailPresenter and CommentPresenter. Calls arrive on the UI thread.
 */
public interface BookDetailView {
    Context getContext();

    void showLoadFailed();

    void showBookDetail(Book book);

    String getBookId();

    void showComments(List<CommentItem> items);
}
