/*
 * Sends the app's HTTP requests through the shared OkHttp client and turns the answers into
 * JSONObject values or files. The blocking request variants run on the caller's thread and return
 * null on failure. RequestBuilder enqueues a call and hands the parsed JSON, or a localized error
 * text, to a ResponseCallback on the main looper through mainHandler. DownloadBuilder streams a
 * body to a file on BookTaskExecutor, reports each stage back on the main looper, and can mirror
 * the stages in a notification. buildRequest tags every request with its URL, which is what lets
 * cancelRequest find queued and running calls; parse turns any non-2xx status into an IOException,
 * so HTTP errors and network errors take the same path.
 */
package com.nornenix.ebook.app.net.manager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.net.HttpClientHolder;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * All requests to the book server: blocking calls (off the UI thread), asynchronous builders whose
 * callbacks run on the UI thread, and file downloads.
 */
public class ApiRequestManager {

    public enum HttpMethod {get, post}

    /**
     * Shared by RequestBuilder and DownloadBuilder, so every callback runs on the main thread
     * whichever OkHttp or executor thread produced the result.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All requests and cancelRequest go through this client, so its dispatcher sees every call
     * made here.
     */
    private static OkHttpClient client() {
        return HttpClientHolder.getInstance().getClient();
    }

    /**
     * A GET with no retry and no status check; only the cache flag varies.
     */
    public static JSONObject requestJson(String url, boolean useCache) {
        return request(url, useCache, false, false);
    }

    public static JSONObject request(String url, boolean useCache, boolean retry) {
        return request(url, useCache, retry, false);
    }

    /**
     * Blocking GET. useCache keeps a copy of each answer and returns it when the server cannot be
     * reached; retry tries once more after a failure; requireOk gives null unless status is 1.
     */
    public static JSONObject request(String url, boolean useCache, boolean retry, boolean requireOk) {
        JSONObject json = null;
        // tries starts at 2 with retry and at 1 without, and the loop stops as soon as a call
        // yields JSON, so retry costs a second request only after the first one threw (network
        // error, non-2xx status or an unparseable body).
        for (int tries = retry ? 2 : 1; json == null && tries > 0; tries--) {
            try {
                json = execute(buildRequest(url, HttpMethod.get, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cache file is named after the URL's hashCode, so two URLs with equal hash codes
        // share one file; it lives in cacheDir/api.
        File cache = new File(AppContext.getContext().getCacheDir(), "api" + File.separator + url.hashCode() + ".json");
        try {
            // A fresh answer overwrites the stored copy; the copy is read back only when every try
            // failed. With useCache false the file is neither written nor read.
            if (useCache && json != null) {
                // The api subfolder may not exist yet, and FileOutputStream does not create parent
                // folders.
                cache.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(cache);
                out.write(json.toString().getBytes("UTF-8"));
                out.close();
            } else if (useCache && cache.isFile()) {
                json = new JSONObject(DownloadUtils.readText(cache, "UTF-8"));
            }
        } catch (Exception e) {
            // A failed cache write or read is only logged; json keeps what the network gave, which
            // may be null.
            e.printStackTrace();
        }
        // The status check runs after caching, so an answer whose status is not 1 is still stored.
        // Example: with requireOk, {"status":0} gives null; without it the object is returned as
        // is.
        if (json != null && requireOk && json.optInt("status") != 1) {
            return null;
        }
        return json;
    }

    /**
     * Blocking POST of the map as form fields; null on failure.
     */
    public static JSONObject request(String url, Map<String, String> params) {
        // Unlike the GET variant, this has no retry and no cache.
        try {
            return execute(buildRequest(url, HttpMethod.post, params));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RequestBuilder request(Context context, HttpMethod method) {
        return new RequestBuilder(context, method);
    }

    public static DownloadBuilder download(Context context) {
        return new DownloadBuilder(context);
    }

    /**
     * Cancels the pending requests sent to url; their callbacks are not called.
     */
    public static void cancelRequest(String url) {
        // Tags are compared with url.equals, so a null URL returns early before that call.
        if (url == null) {
            return;
        }
        // Queued and running calls are both collected, because a call may still wait for a
        // dispatcher slot or already be in flight. Only calls whose tag equals the URL exactly are
        // cancelled, so the same path with different query text is not matched.
        List<Call> calls = new ArrayList<>(client().dispatcher().queuedCalls());
        calls.addAll(client().dispatcher().runningCalls());
        for (Call call : calls) {
            if (url.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private static Request buildRequest(String url, HttpMethod method, Map<String, String> params) {
        // cancelRequest depends on this tag being the URL string.
        Request.Builder builder = new Request.Builder().url(url).tag(url);
        // GET gets no body; POST always posts a form, which is empty when params is null.
        if (method == HttpMethod.post) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Null values are sent as empty fields rather than handed to the form builder.
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            builder.post(form.build());
        }
        return builder.build();
    }

    private static JSONObject execute(Request request) throws IOException, JSONException {
        // execute blocks the calling thread, and Android rejects network work on the main thread,
        // so the blocking request methods belong on a worker thread.
        Response response = client().newCall(request).execute();
        try {
            return parse(response);
        } finally {
            // Closes the response even when parse throws, which releases the connection.
            response.close();
        }
    }

    private static JSONObject parse(Response response) throws IOException, JSONException {
        // Example: a 404 answer throws IOException("HTTP 404"), which callers handle like a
        // network failure.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
        // Reads the whole body as text; a body that is not a JSON object throws JSONException.
        return new JSONObject(response.body().string());
    }

    /**
     * Holds method, URL, params and the progress flag; nothing is sent until execute, and url has
     * to be set before then.
     */
    public static class RequestBuilder {
        private final Context context;
        private final HttpMethod method;
        private String url;
        private Map<String, String> params;
        private boolean showProgress;

        RequestBuilder(Context context, HttpMethod method) {
            this.context = context;
            this.method = method;
        }

        public RequestBuilder setShowProgress(boolean show) {
            this.showProgress = show;
            return this;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public void execute(final ResponseCallback callback) {
            LoadingDialog dialog = null;
            // The dialog is shown only when it was asked for, the context is an Activity (a dialog
            // needs an activity window) and the caller is on the main thread; otherwise the
            // request runs without it.
            if (showProgress && context instanceof Activity && Looper.myLooper() == Looper.getMainLooper()) {
                dialog = LoadingDialog.create(context, false);
                dialog.show();
            }
            final LoadingDialog shown = dialog;
            // The failure text is looked up once, so both failure paths give the callback the same
            // message; the callback never sees the exception itself.
            final String error = AppContext.getContext().getString(R.string.net_request_failed_txt);
            client().newCall(buildRequest(url, method, params)).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network errors and cancellation both arrive here; passing null still lets
                    // deliver dismiss the dialog.
                    deliver(call, null);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    JSONObject json = null;
                    try {
                        // A non-2xx status or bad JSON leaves json null, which deliver reports as
                        // a failure.
                        json = parse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // parse reads the body but does not close the response, so it is closed
                        // here on every path.
                        response.close();
                    }
                    deliver(call, json);
                }

                private void deliver(final Call call, final JSONObject json) {
                    // OkHttp runs these callbacks on its own threads, while the dialog and the
                    // ResponseCallback need the UI thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is dismissed before the cancel check, so a cancelled
                            // request does not leave it on screen; errors from dismiss are only
                            // logged.
                            if (shown != null && shown.isShowing()) {
                                try {
                                    shown.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // This check is how cancelRequest suppresses callbacks: a cancelled
                            // call ends here, as does a null callback.
                            if (call.isCanceled() || callback == null) {
                                return;
                            }
                            if (json != null) {
                                callback.onSuccess(json);
                            } else {
                                callback.onFailure(error);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds and runs one download; url, title and the flags must be set before startDownload.
     * Only the application context is kept, so a running download holds no reference to an
     * activity.
     */
    public static class DownloadBuilder {
        /**
         * Channel id; on Android 8.0 and later the channel is registered again on every
         * notifyState call.
         */
        private static final String CHANNEL = "download";
        private final Context context;
        private String url;
        private String title;
        private boolean showNotification;
        private boolean showProgress;

        DownloadBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        public DownloadBuilder url(String url) {
            this.url = url;
            return this;
        }

        public DownloadBuilder title(String title) {
            this.title = title;
            return this;
        }

        public DownloadBuilder setShowNotification(boolean show) {
            this.showNotification = show;
            return this;
        }

        /**
         * Whether the notification shows a progress bar.
         */
        public DownloadBuilder setShowProgress(boolean show) {
            this.showProgress = show;
            return this;
        }

        /**
         * Saves the file under DownloadDirManager.getDownloadDir(), named after the URL's last
         * path segment.
         */
        public void startDownload(final DownloadCallback callback) {
            // Example: a URL ending in /books/a.epub saves to a.epub, and a URL with no path
            // segment falls back to its hashCode as the name. Two downloads with the same last
            // segment write the same file.
            String name = Uri.parse(url).getLastPathSegment();
            final File file = new File(DownloadDirManager.getInstance().getDownloadDir(),
                    TextUtils.isEmpty(name) ? String.valueOf(url.hashCode()) : name);
            // onStart is posted before the work is queued, so on the main thread it runs ahead of
            // any onProgress.
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
            // The transfer runs on BookTaskExecutor because OkHttp's execute blocks.
            BookTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response response = client().newCall(buildRequest(url, HttpMethod.get, null)).execute();
                        try {
                            // A non-2xx status goes to the catch below, the same as a network
                            // error.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            save(response.body(), file, callback);
                        } finally {
                            response.close();
                        }
                        // The success notification and callback come only after the file is fully
                        // written and the response is closed.
                        notifyState(100, R.string.download_success_txt);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(file, url);
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                        // The partial file is removed, so a failed download does not leave a
                        // truncated file at that path.
                        file.delete();
                        // For a finished state notifyState uses only resultRes; the -1 has no
                        // effect there.
                        notifyState(-1, R.string.download_faild_txt);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e, url);
                            }
                        });
                    }
                }
            });
        }

        private void save(ResponseBody body, File file, final DownloadCallback callback) throws IOException {
            // contentLength is -1 when the server sends no length. Then percent stays -1, which
            // never exceeds lastPercent, so onProgress and the progress notification never fire
            // for that download.
            final long total = body.contentLength();
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int lastPercent = -1;
                int n;
                // Ends at end of stream, when read returns -1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Example: 3000 of 8192 bytes gives 300000 / 8192 = 36 after integer division.
                    int percent = total > 0 ? (int) (100L * current / total) : -1;
                    // Reporting only when the whole percent rises caps the updates at 101 per
                    // download instead of one per 8 KB buffer, which keeps notification and
                    // main-thread traffic low.
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        // Copied to a final local because the posted Runnable runs later, while
                        // current keeps growing.
                        final long done = current;
                        notifyState(percent, 0);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(done, total);
                            }
                        });
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws; the caller closes the
                // response itself.
                out.close();
                in.close();
            }
        }

        /**
         * resultRes 0 = still running at percent.
         */
        private void notifyState(int percent, int resultRes) {
            // Every notification is skipped unless setShowNotification(true) was called.
            if (!showNotification) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        context.getString(R.string.download_txt), NotificationManager.IMPORTANCE_LOW));
            }
            // setOnlyAlertOnce keeps the repeated progress updates from alerting each time.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                    .setContentTitle(title).setOnlyAlertOnce(true);
            if (resultRes == 0) {
                builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true);
                if (showProgress) {
                    // The bar has a maximum of 100; a negative percent is drawn as an
                    // indeterminate bar at 0.
                    builder.setProgress(100, Math.max(percent, 0), percent < 0);
                }
            } else {
                // The finished state is no longer ongoing and goes away when tapped.
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                        .setContentText(context.getString(resultRes));
            }
            // The id is the URL's hashCode, so each update replaces the same notification and the
            // result replaces the progress one.
            manager.notify(url.hashCode(), builder.build());
        }

        private static void post(Runnable runnable) {
            mainHandler.post(runnable);
        }
    }
}
