package com.nornenix.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebView;

/**
 * The WebView inside ProgressBarWebView; it hands download requests to a WebDownloadListener.
 */
public class BridgeWebView extends WebView {

    public BridgeWebView(Context context) {
        super(context);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The extra value is the URL of the page the download started from.
     */
    public void setWebViewListener(final ProgressBarWebView.WebDownloadListener listener) {
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                listener.onDownloadStart(url, contentDisposition, userAgent, contentLength, mimeType, getUrl());
            }
        });
    }
}
