package com.nornenix.ebook.app.mvp.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;

import java.util.List;

/**
 * View side of BookListPresenter. Calls arrive on the UI thread.
 */
public interface BookListView {
    void onLoadError();

    /**
     * One page of books in a mutable list; more is false on the last page.
     */
    void onBooksLoaded(List<Book> books, boolean more);

    void onElementsLoaded(List<BookElement> list, boolean more);
}
