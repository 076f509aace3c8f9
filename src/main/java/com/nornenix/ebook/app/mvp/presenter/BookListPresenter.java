/*
 * Fetches one page of a ranked list on AsyncTask's thread pool and hands the books and the HasNext
 * flag to the view on the UI thread. Only the latest request is kept in bookListTask, so each call
 * cancels the one before.
 */
package com.nornenix.ebook.app.mvp.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.mvp.view.BookListView;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Presenter for one ranked book list: loads it page by page. The answer has the shape of a
 * category book list ("HasNext", "BookList").
 */
public class BookListPresenter {

    private BookListView view;

    private AsyncTask<Void, Void, List<Book>> bookListTask;

    public BookListPresenter(BookListView view) {
        this.view = view;
    }

    /**
     * A new load cancels the previous one. The view gets a mutable list, or onLoadError.
     */
    public void loadBookList(String category, String type, String period, int page) {
        if (bookListTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
            // page cannot reach the view after a newer request.
            bookListTask.cancel(true);
        }
        final String requestUrl = ApiUrls.rankBookListUrl(category, type, period, String.valueOf(page));

        bookListTask = new AsyncTask<Void, Void, List<Book>>() {
            private boolean hasNext;

            @Override
            protected List<Book> doInBackground(Void... params) {
                JSONObject response = ApiRequestManager.requestJson(requestUrl, true);
                if (response != null) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        // hasNext is written on the worker thread and read in onPostExecute, which
                        // AsyncTask runs after doInBackground with its results visible. A missing
                        // "data" object throws here and, like a null response or a null list, ends
                        // in onLoadError.
                        hasNext = data.optBoolean("HasNext");
                        List<Book> books = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                        if (books != null) {
                            // Copied into an ArrayList so the view receives the mutable list that
                            // BookListView promises.
                            return new ArrayList<>(books);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                super.onPostExecute(books);
                if (books != null) {
                    view.onBooksLoaded(books, hasNext);
                } else {
                    view.onLoadError();
                }
            }
        };

        bookListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
