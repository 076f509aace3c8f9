/*
 * Fetches a book's comments on AsyncTask's thread pool. Each "data" row becomes a CommentItem that
 * pairs the parsed Comment with its formatted create time, and the list goes to the view on the UI
 * thread. Each call cancels the previous task, so only the newest request can reach showComments.
 */
package com.nornenix.ebook.app.mvp.presenter;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.sohu.cyan.android.sdk.entity.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presenter for a book's comments. Each "data" row carries the comment's fields by name
 * (comment_id, content, support_count, passport) and create_time in epoch millis.
 */
public class CommentPresenter {

    private BookDetailView view;

    private AsyncTask<Void, Void, List<CommentItem>> commentTask;

    public CommentPresenter(BookDetailView view) {
        this.view = view;
    }

    /**
     * A new load cancels the previous one. On failure the view is not called.
     */
    public void loadComments(String bookId, String bookName) {
        if (commentTask != null) {
            commentTask.cancel(true);
        }
        final String requestUrl = ApiUrls.commentListUrl(bookId, bookName);

        commentTask = new AsyncTask<Void, Void, List<CommentItem>>() {
            @Override
            protected List<CommentItem> doInBackground(Void... params) {
                JSONObject response = ApiRequestManager.requestJson(requestUrl, true);
                // A null response, or any row that fails to parse, yields null and leaves the view
                // untouched. A missing "data" array yields an empty list, which is still shown.
                if (response == null) {
                    return null;
                }
                try {
                    JSONArray rows = response.optJSONArray("data");
                    List<CommentItem> items = new ArrayList<>();
                    Gson gson = new Gson();
                    // A new SimpleDateFormat is made per run because the class is not thread-safe
                    // and pool tasks may overlap. It formats in the device's default time zone.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        Comment comment = gson.fromJson(row.toString(), Comment.class);
                        // Gson fills Comment from the row's JSON by field name. A row with no
                        // create_time formats time zero.
                        items.add(new CommentItem(comment, format.format(new Date(row.optLong("create_time")))));
                    }
                    return items;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<CommentItem> items) {
                super.onPostExecute(items);
                if (items != null) {
                    view.showComments(items);
                }
            }
        };

        commentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
