package com.nornenix.ebook.app.callback;

/**
 * Result handed back by a search page, for example the keyword to search externally.
 */
public interface ResultCallback {
    void onResult(Object obj);
}
