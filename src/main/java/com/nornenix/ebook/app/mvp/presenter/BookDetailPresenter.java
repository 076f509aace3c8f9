/*
 * Fetches a book's detail in the background, shows it on the view and saves it through the model;
 * it also submits comments and records at most one view hit per book per day. loadBookDetail keeps
 * a single AsyncTask in detailTask and cancels the previous one before starting a new one. Because
 * a cancelled AsyncTask runs onCancelled instead of onPostExecute, only the latest request updates
 * the view. addHit runs on BookTaskExecutor and stores a CacheBean row under a made-up key, which
 * acts as a daily marker so the hit request is skipped once it has succeeded today.
 */
package com.nornenix.ebook.app.mvp.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.date.DateFormatUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookDetailPresenter {

    private BookDetailView view;
    private BookDetailModel model;

    /**
     * Holds only the most recent detail request; each loadBookDetail call replaces it.
     */
    private AsyncTask<Void, Void, Book> detailTask;

    public BookDetailPresenter(BookDetailView view) {
        this.view = view;
        this.model = new BookDetailModel();
    }

    public void loadBookDetail(final String bookId) {
        if (detailTask != null) {
            // Cancelling keeps a slower, earlier request from overwriting the view with a stale
            // book.
            detailTask.cancel(true);
        }

        detailTask = new AsyncTask<Void, Void, Book>() {
            @Override
            protected Book doInBackground(Void... params) {
                try {
                    // A null response or any exception while requesting or parsing ends in null,
                    // which onPostExecute turns into showLoadFailed.
                    JSONObject response = ApiRequestManager.request(ApiUrls.bookDetailUrl(bookId), true, false, true);
                    if (response != null) {
                        return GsonDataHelper.formBook(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Book book) {
                super.onPostExecute(book);
                try {
                    if (book == null) {
                        view.showLoadFailed();
                    } else {
                        view.showBookDetail(book);
                        // The book is saved only after showBookDetail returns normally. An
                        // exception from either call is caught and logged, so it never escapes
                        // onto the UI thread.
                        model.saveBook(book);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addComment(String info, ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbookcommend");
        // The info text goes under the "bookId" parameter key, while the view's own book id is
        // passed to submitComment as a separate argument.
        params.put("bookId", info);

        model.submitComment(view.getBookId(), params, callback);
    }

    public void addHit(final String bookId) {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A fixed prefix plus the book id gives each book its own marker row in the
                // CacheBean table.
                final String url = "BOOKDETAIL_ADD_HIT_KEY#" + bookId;
                try {
                    // A hit already recorded for this book is not sent again while the cached time still counts
                    CacheBean cacheBean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
                    if (cacheBean != null && DateFormatUtils.isToday(cacheBean.getTime())) {
                        return;
                    }
                } catch (Exception e) {
                    // If the marker lookup fails, the error is logged and the hit is sent anyway.
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<>();
                params.put("action", "addhit");
                params.put("bookid", bookId);
                JSONObject result = ApiRequestManager.request(ApiUrls.addHitUrl(), params);
                // Only a status of 1 writes a marker. optInt returns 0 for a missing key, so a
                // failed or malformed reply leaves no new marker and the next call tries again.
                if (result != null && result.optInt("status") == 1) {
                    try {
                        // Deleting before saving leaves one row for the key, so the findFirst
                        // lookup reads the newest time.
                        DataSupport.deleteAll(CacheBean.class, "url = ?", url);
                        CacheBean newBean = new CacheBean();
                        newBean.setUrl(url);
                        newBean.setTime(System.currentTimeMillis());
                        newBean.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

}
