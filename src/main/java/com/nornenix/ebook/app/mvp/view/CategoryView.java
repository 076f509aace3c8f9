package com.nornenix.ebook.app.mvp.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;

import java.util.List;

/**
 * View side of ClassifyPresenter. Calls arrive on the UI thread.
 */
public interface CategoryView {
    void onClassifyResult(List<Classify> classifies);

    void showError();

    void onBookListResult(List<Book> books, boolean hasMore);
}
