package com.nornenix.ebook.app.mvp.model;

import com.google.gson.Gson;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model of the book detail page (local copy of each viewed detail, read back as the footprints;
 * recommendation request) and the store of TXT web-search keywords. Both are CacheBean rows.
 */
public class BookDetailModel {

    private static final String BOOK_DETAIL_KEY = "BOOK_DETAIL_KEY";
    private static final String SEARCH_HISTORY_KEY = "SP_TXT_SEARCH_HISTORY_KEY";
    private static final int MAX_HISTORY_KEYS = 20;

    public BookDetailModel() {
    }

    /**
     * Keeps the fetched detail as JSON, one row per book (book id in lastModified); a book viewed
     * again moves to the top.
     */
    public void saveBook(Book book) {
        DataSupport.deleteAll(CacheBean.class, "url = ? and lastModified = ?", BOOK_DETAIL_KEY, book.getId());
        CacheBean cacheBean = new CacheBean();
        cacheBean.setUrl(BOOK_DETAIL_KEY);
        cacheBean.setLastModified(book.getId());
        cacheBean.setData(new Gson().toJson(book));
        cacheBean.setTime(System.currentTimeMillis());
        cacheBean.save();
    }

    /**
     * The books whose detail was viewed, newest first.
     */
    public List<Footprint> getFootprints() {
        List<CacheBean> rows = DataSupport.where("url = ?", BOOK_DETAIL_KEY).order("id desc").find(CacheBean.class);
        List<Footprint> footprints = new ArrayList<>();
        Gson gson = new Gson();
        for (CacheBean row : rows) {
            Book book = gson.fromJson(row.getData(), Book.class);
            footprints.add(new Footprint(book.getId(), book.getName(), book.getImg(), book.getCName(),
                    book.getAuthor(), book.getDesc()));
        }
        return footprints;
    }

    /**
     * Posts the recommendation to the user API; the callback gets the answer on the UI thread.
     */
    public void submitComment(String bookId, Map<String, String> params, ResponseCallback callback) {
        if (!params.containsKey("bookId")) {
            params.put("bookId", bookId);
        }
        ApiRequestManager.request(AppContext.getContext(), ApiRequestManager.HttpMethod.post)
                .url(ApiUrls.getUserApiUrl()).params(params).execute(callback);
    }

    /**
     * The saved keywords, newest first (at most 20).
     */
    public List<String> getHistoryKeys() {
        List<CacheBean> rows = DataSupport.where("url = ?", SEARCH_HISTORY_KEY).order("id desc")
                .limit(MAX_HISTORY_KEYS).find(CacheBean.class);
        List<String> keys = new ArrayList<>();
        for (CacheBean row : rows) {
            keys.add(row.getData());
        }
        return keys;
    }

    /**
     * Stores the keyword as the newest; a keyword saved before moves to the top.
     */
    public void insertSearchHistory(String keyword) {
        DataSupport.deleteAll(CacheBean.class, "url = ? and data = ?", SEARCH_HISTORY_KEY, keyword);
        CacheBean cacheBean = new CacheBean();
        cacheBean.setUrl(SEARCH_HISTORY_KEY);
        cacheBean.setData(keyword);
        cacheBean.setTime(System.currentTimeMillis());
        cacheBean.save();
    }

    public void clearHistoryKeys() {
        DataSupport.deleteAll(CacheBean.class, "url = ?", SEARCH_HISTORY_KEY);
    }
}
