/*
 * Serves replacement HTML for URLs that getContent answers and loads followed links with the extra
 * headers from getHeaders. A null from either hook leaves the WebView's default handling in place.
 */
package com.nornenix.ebook.app.widget.browse;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * WebViewClient that serves substitute content from getContent and follows links with the extra
 * headers of getHeaders (null for either means "none").
 */
public abstract class CustomWebViewClient extends WebViewClient {

    private final BridgeWebView webView;

    /**
     * The given view is the one that followed links are reloaded into, with headers added.
     */
    public CustomWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    public abstract String getContent(String url);

    public abstract Map<String, String> getHeaders(String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Null headers return false, so the WebView loads the link itself without extra headers;
        // otherwise this client starts the load and returns true to consume the click.
        Map<String, String> headers = getHeaders(url);
        if (headers == null) {
            return false;
        }
        webView.loadUrl(url, headers);
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The substitute page is always served as UTF-8 encoded text/html, whatever the requested
        // resource type.
        String content = getContent(request.getUrl().toString());
        if (content == null) {
            return super.shouldInterceptRequest(view, request);
        }
        return new WebResourceResponse("text/html", "UTF-8",
                new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))));
    }
}
