/*
 * Stacks a BridgeWebView and a thin horizontal progress bar in one frame and routes the page's
 * progress, title and history events to optional listeners. loadUrl resets the bar,
 * WebChromeClient progress updates hide it at 100 and fire onPageLoaded, and goBack/goForward read
 * the target URL from history before moving. Headers for loadUrl come from the
 * CustomWebViewClient, if one was set. Until setWebViewClient is called, a built-in client applies
 * the interceptUrl flag.
 */
package com.nornenix.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.nornenix.ebook.app.listener.WebViewBackForwardListener;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;

import java.util.Map;

/**
 * A BridgeWebView with a load-progress bar along its top edge.
 */
public class ProgressBarWebView extends FrameLayout {

    private BridgeWebView webView;
    private ProgressBar progressBar;
    /**
     * Kept so loadUrl can ask it for headers; null until setWebViewClient is called.
     */
    private CustomWebViewClient webViewClient;
    private WebViewBackForwardListener backForwardListener;
    private WebViewTitleListener titleListener;
    /**
     * Read on every followed link by the client installed in init, so changing it takes effect at
     * once.
     */
    private boolean interceptUrl;

    public ProgressBarWebView(Context context) {
        super(context);
        init();
    }

    public ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        webView = new BridgeWebView(getContext());
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar is 3 dp tall, for example 6 px at density 2, and is added after the WebView so
        // it draws on top.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (3 * getResources().getDisplayMetrics().density)));
        // setWebViewClient replaces this client, so the interceptUrl handling applies only until a
        // CustomWebViewClient is set.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (interceptUrl) {
                    WebSiteActivity.launch(getContext(), null, url);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reading visibility before updating it makes onPageLoaded fire once per load: a
                // repeated 100 finds the bar already GONE, so wasLoading is false.
                boolean wasLoading = progressBar.getVisibility() == VISIBLE;
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
                if (wasLoading && newProgress >= 100 && titleListener != null) {
                    titleListener.onPageLoaded();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleListener != null) {
                    titleListener.onReceivedTitle(title);
                }
            }
        });
    }

    public BridgeWebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        // Resetting to 0 and showing the bar ensures the next 100 counts as a finished load even
        // if the previous page had already completed.
        progressBar.setProgress(0);
        progressBar.setVisibility(VISIBLE);
        // The same header lookup as CustomWebViewClient.shouldOverrideUrlLoading, so a typed URL
        // and a followed link carry the same headers.
        Map<String, String> headers = webViewClient != null ? webViewClient.getHeaders(url) : null;
        if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    public void goBack() {
        if (webView.canGoBack()) {
            // The URL is read before goBack because moving changes the current index; with the
            // current index at 2, offset -1 gives entry 1.
            String url = historyUrl(-1);
            webView.goBack();
            if (backForwardListener != null) {
                backForwardListener.onBack(url);
            }
        }
    }

    public void goForward() {
        if (webView.canGoForward()) {
            String url = historyUrl(1);
            webView.goForward();
            if (backForwardListener != null) {
                backForwardListener.onForward(url);
            }
        }
    }

    private String historyUrl(int offset) {
        // Callers check canGoBack or canGoForward first, so current index plus offset is a valid
        // entry.
        WebBackForwardList list = webView.copyBackForwardList();
        return list.getItemAtIndex(list.getCurrentIndex() + offset).getUrl();
    }

    public void setWebViewBackForwardListener(WebViewBackForwardListener listener) {
        this.backForwardListener = listener;
    }

    public void setWebViewClient(CustomWebViewClient client) {
        this.webViewClient = client;
        webView.setWebViewClient(client);
    }

    public void setWebViewTitleListener(WebViewTitleListener listener) {
        this.titleListener = listener;
    }

    /**
     * With intercept on, a followed link opens in the built-in browser screen instead of here.
     */
    public void setInterceptUrl(boolean intercept) {
        this.interceptUrl = intercept;
    }

    public interface WebViewTitleListener {
        void onReceivedTitle(String title);

        void onPageLoaded();
    }

    public interface WebDownloadListener {
        void onDownloadStart(String url, String contentDisposition, String userAgent, long contentLength, String mimeType, String extra);
    }
}
