/*
 * Loads the category list and paged book lists for a CategoryView. Each kind of request has its
 * own AsyncTask field, and a new request cancels the pending one of the same kind so that only the
 * newest result reaches the view. loadClassify reports showError when the result is null or empty.
 * loadBookList chooses an endpoint from the category's type and passes the server's HasNext flag
 * to the view along with the books.
 */
package com.nornenix.ebook.app.mvp.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.mvp.view.CategoryView;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.List;

import org.json.JSONObject;

public class ClassifyPresenter {

    private CategoryView view;

    /**
     * One task per request kind, so loading a book page does not cancel a category load and the
     * reverse.
     */
    private AsyncTask<Void, Void, List<Classify>> classifyTask;
    private AsyncTask<Void, Void, List<Book>> bookListTask;

    public ClassifyPresenter(CategoryView view) {
        this.view = view;
    }

    public void loadClassify() {
        if (classifyTask != null) {
            classifyTask.cancel(true);
        }
        classifyTask = new AsyncTask<Void, Void, List<Classify>>() {
            @Override
            protected List<Classify> doInBackground(Void... params) {
                try {
                    JSONObject response = ApiRequestManager.request(ApiUrls.classifyUrl(), true, true);
                    if (response != null) {
                        // A null parse result falls through to the final return null, which
                        // onPostExecute reports as an error.
                        List<Classify> results = GsonDataHelper.formListToClassify(response);
                        if (results != null) {
                            return results;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Classify> classifies) {
                super.onPostExecute(classifies);
                // An empty category list is treated the same as a failed request.
                if (classifies != null && classifies.size() > 0) {
                    view.onClassifyResult(classifies);
                } else {
                    view.showError();
                }
            }

        };

        classifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadBookList(Classify data, int pager) {
        // This default covers every categoryType other than 19 and 20. Type 19 builds the same
        // URL, and type 20 switches to the tag list; for example, type 20 with id "7" and pager 2
        // gives tagBookListUrl("7", "2").
        String rUrl = ApiUrls.classifyBookListUrl(data.getId(), String.valueOf(pager));
        int categoryType = data.getCategoryType();
        if (categoryType == 19) {
            rUrl = ApiUrls.classifyBookListUrl(data.getId(), String.valueOf(pager));
        } else if (categoryType == 20) {
            rUrl = ApiUrls.tagBookListUrl(data.getId(), String.valueOf(pager));

        }
        if (bookListTask != null) {
            bookListTask.cancel(true);
        }

        // rUrl is reassigned above, so it is copied into a final local that the anonymous task can
        // capture.
        final String requestUrl = rUrl;

        bookListTask = new AsyncTask<Void, Void, List<Book>>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask makes the background
            // write visible to the later callback.
            private boolean hasNext;

            @Override
            protected List<Book> doInBackground(Void... params) {
                List<Book> result = null;
                JSONObject response = ApiRequestManager.requestJson(requestUrl, true);
                if (response != null){
                    try {
                        // If "data" is missing, optJSONObject returns null and the next line
                        // throws. That exception is caught, result stays null, and the view gets
                        // showError.
                        JSONObject data = response.optJSONObject("data");
                        hasNext = data.optBoolean("HasNext");
                        result = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                super.onPostExecute(books);
                // Unlike loadClassify, an empty book list is delivered to the view rather than
                // reported as an error.
                if (books != null) {
                    view.onBookListResult(books, hasNext);
                } else {
                    view.showError();
                }
            }
        };

        bookListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
