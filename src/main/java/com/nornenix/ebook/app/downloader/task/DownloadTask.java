/*
 * Downloads one URL into a file in the given directory and resumes from the bytes already on disk
 * with an HTTP Range request. start queues run on an executor and stop pauses it. Both bump a
 * token under the object's lock, and run checks that token before each state change and each
 * written buffer, so a superseded run stops writing and leaves the state alone. Every state change
 * goes through setState, which copies it to the TaskInfo object, its database row and an EventBus
 * event.
 */
package com.nornenix.ebook.app.downloader.task;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.net.HttpClientHolder;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import okhttp3.Request;
import okhttp3.Response;

/**
 * One file download that can pause and resume (HTTP Range). Its state is kept in TaskInfo.finish.
 */
public class DownloadTask {

    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_FINISHED = 5;
    public static final int STATE_FAILED = 6;

    private final TaskInfo info;
    private final File file;
    private volatile long currentSize;
    private volatile long totalSize;
    private volatile int state;
    private volatile boolean stopped = true;
    /** The current run's token: each start and stop takes a new one, and a run with an older one does nothing more. */
    private int token;

    public DownloadTask(TaskInfo info, File dir) {
        this.info = info;
        this.file = new File(dir, fileName(info));
        currentSize = file.length();
        // Only finished and failed survive a restart. Any other stored value, including waiting or
        // running, becomes paused because no run exists yet. currentSize starts at the partial
        // file's length, and the total is known only for a finished file.
        state = info.getFinish() == STATE_FINISHED || info.getFinish() == STATE_FAILED ? info.getFinish() : STATE_PAUSED;
        totalSize = state == STATE_FINISHED ? currentSize : 0;
    }

    /**
     * The file name from the task name (a Content-Disposition value or a plain name), else the URL.
     */
    private static String fileName(TaskInfo info) {
        String name = info.getName() == null ? "" : info.getName();
        int index = name.indexOf("filename=");
        if (index >= 0) {
            // Example: attachment; filename="a.txt"; x=1 skips the 9 characters of filename=,
            // keeps the text before the next semicolon and drops the quotes, giving a.txt.
            name = name.substring(index + 9).split(";")[0].replace("\"", "");
        }
        if (TextUtils.isEmpty(name.trim())) {
            name = Uri.parse(info.getUrl()).getLastPathSegment();
        }
        // Falls back to the URL's hashCode when the URL has no last path segment. Slashes are
        // replaced so the name stays inside dir.
        return TextUtils.isEmpty(name) ? String.valueOf(info.getUrl().hashCode()) : name.trim().replace('/', '_');
    }

    public int getId() {
        // The same key DownloadManager uses for this task in its map.
        return info.getUrl().hashCode();
    }

    public File getFile() {
        return file;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Paused or failed (not running or waiting to run).
     */
    public boolean isStopped() {
        return stopped;
    }

    public int getState() {
        return state;
    }

    public synchronized void start(Executor executor) {
        // Ignored while waiting or running, and once finished. A paused or failed task may start
        // again.
        if (state == STATE_FINISHED || !stopped) {
            return;
        }
        stopped = false;
        setState(STATE_WAITING);
        final int run = ++token;
        executor.execute(() -> run(run));
    }

    public synchronized void stop() {
        if (!stopped && state != STATE_FINISHED) {
            stopped = true;
            // The new token makes a running or queued run stop at its next check. The partial file
            // is kept for a later Range resume.
            token++;
            setState(STATE_PAUSED);
        }
    }

    private void run(int run) {
        synchronized (this) {
            // A stop made while this run sat in the executor queue has already changed the token,
            // so the run exits without marking itself running.
            if (run != token) {
                return;
            }
            setState(STATE_RUNNING);
        }
        try {
            long offset = file.length();
            Request.Builder builder = new Request.Builder().url(info.getUrl());
            if (offset > 0) {
                builder.header("Range", "bytes=" + offset + "-");
            }
            Response response = HttpClientHolder.getInstance().getClient().newCall(builder.build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // A 206 means the server honoured the Range, so bytes are appended after offset.
                // Any other success resends the whole file, which is rewritten from zero. Example:
                // 1000 bytes on disk and a 206 with length 500 give currentSize 1000 and totalSize
                // 1500. An unknown length (-1) leaves totalSize at 0.
                boolean append = response.code() == 206;
                long length = response.body().contentLength();
                OutputStream out;
                synchronized (this) {
                    if (run != token) {
                        return;
                    }
                    currentSize = append ? offset : 0;
                    totalSize = length >= 0 ? currentSize + length : 0;
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file, append);
                }
                InputStream in = response.body().byteStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Writing under the lock means that once stop returns, no later buffer of
                        // this run reaches the file.
                        synchronized (this) {
                            if (run != token) {
                                break;
                            }
                            out.write(buffer, 0, n);
                            currentSize += n;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            synchronized (this) {
                // A run that broke out of the loop with a stale token skips this and keeps the
                // paused state that stop set.
                if (run == token) {
                    totalSize = currentSize;
                    stopped = true;
                    setState(STATE_FINISHED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            synchronized (this) {
                // HTTP errors and I/O failures mark the task failed with stopped set, so start can
                // retry it.
                if (run == token) {
                    stopped = true;
                    setState(STATE_FAILED);
                }
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        info.setFinish(newState);
        ContentValues values = new ContentValues();
        values.put("finish", newState);
        DataSupport.updateAll(TaskInfo.class, values, "url = ?", info.getUrl());
        EventMessage<Object> message = new EventMessage<>();
        message.setAction(AppConstants.EVENT_TASK_CHANGED);
        EventBus.getDefault().post(message);
    }
}
