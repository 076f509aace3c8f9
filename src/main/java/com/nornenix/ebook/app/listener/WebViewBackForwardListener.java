package com.nornenix.ebook.app.listener;

/**
 * Told the new URL after the web view went back or forward.
 */
public interface WebViewBackForwardListener {
    void onBack(String url);

    void onForward(String url);
}
