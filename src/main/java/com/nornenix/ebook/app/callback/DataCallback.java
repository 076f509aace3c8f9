package com.nornenix.ebook.app.callback;

/**
 * Asynchronous result, for example a rank list (or null on failure) or a change of download tasks.
 */
public interface DataCallback {
    void onResult(Object data);
}
