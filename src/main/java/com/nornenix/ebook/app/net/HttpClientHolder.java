/*
 * Builds one shared OkHttpClient lazily, with a 15 s connect timeout, a 30 s read timeout and an
 * in-memory cookie jar. OkHttp calls the jar's saveFromResponse after each response and
 * loadForRequest before each request, and clearCookies empties the same store. All three lock the
 * jar object, so they never interleave, and cookies last only as long as the process.
 */
package com.nornenix.ebook.app.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The one OkHttp client. Its in-memory cookie jar keeps the server's login session.
 */
public class HttpClientHolder {

    private static HttpClientHolder instance;
    private final OkHttpClient client;
    private final MemoryCookieJar cookies = new MemoryCookieJar();

    private HttpClientHolder() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cookieJar(cookies)
                .build();
    }

    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Drops the session cookies (logout).
     */
    public void clearCookies() {
        // Locks on the jar itself, the same monitor its synchronized methods use.
        synchronized (cookies) {
            cookies.store.clear();
        }
    }

    private static class MemoryCookieJar implements CookieJar {
        private final Map<String, List<Cookie>> store = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<Cookie> saved = new ArrayList<>();
            // Cookies are grouped by host, and an incoming name replaces the stored cookie of that
            // name. Example: with A=1 and B=2 stored, a response that sets B=3 leaves A=1 then
            // B=3.
            List<Cookie> old = store.get(url.host());
            if (old != null) {
                for (Cookie cookie : old) {
                    boolean replaced = false;
                    for (Cookie c : cookies) {
                        replaced |= c.name().equals(cookie.name());
                    }
                    if (!replaced) {
                        saved.add(cookie);
                    }
                }
            }
            saved.addAll(cookies);
            store.put(url.host(), saved);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            List<Cookie> cookies = store.get(url.host());
            if (cookies != null) {
                long now = System.currentTimeMillis();
                for (Cookie cookie : cookies) {
                    // Expired cookies are skipped on load but stay in the store. matches checks
                    // the cookie's domain, path and secure rules against the URL.
                    if (cookie.expiresAt() > now && cookie.matches(url)) {
                        result.add(cookie);
                    }
                }
            }
            return result;
        }
    }
}
