/*
 * Caches an online book's chapters off the UI thread. cache registers a cancel flag for the book
 * in running, then walks the chapter list from ReadSettings on BookTaskExecutor. A chapter counts
 * as cached when ChapterFileCache.loadChapter returns non-null for it. The result is reported on
 * the main thread through an optional toast and the CacheListener. running allows only one task
 * per book id and lets stopAll cancel them all.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads an online book's chapters into the chapter file cache for offline reading.
 */
public class CacheDownloader {

    public interface CacheListener {
        /**
         * Called on the UI thread when caching ends; true when every chapter is cached.
         */
        void onCacheResult(boolean success);
    }

    private static final CacheDownloader instance = new CacheDownloader();
    /**
     * Maps a book id to its task's cancel flag and is guarded by this object's monitor.
     */
    private final Map<String, AtomicBoolean> running = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CacheDownloader getInstance() {
        return instance;
    }

    /**
     * Caches the whole book.
     */
    public void startCache(Context context, String bookId, String bookName, boolean showMsg, CacheListener listener) {
        cache(context, bookId, bookName, null, showMsg, listener);
    }

    /**
     * Caches from startChapterId to the end (the whole book when the id is unknown).
     */
    public void download(Activity activity, String bookId, String bookName, String startChapterId, boolean showMsg, CacheListener listener) {
        cache(activity, bookId, bookName, startChapterId, showMsg, listener);
    }

    /**
     * Tells every task to stop after its current chapter and forgets them, so the same books can
     * be started again at once. The stopped tasks then report false.
     */
    public synchronized void stopAll() {
        for (AtomicBoolean cancelled : running.values()) {
            cancelled.set(true);
        }
        running.clear();
    }

    private void cache(Context context, final String bookId, final String bookName, final String startChapterId,
                       final boolean showMsg, final CacheListener listener) {
        // Only the application context is captured by the background runnable and the posted
        // runnable.
        final Context app = context.getApplicationContext();
        final AtomicBoolean cancelled = new AtomicBoolean();
        synchronized (this) {
            // A second request for a book that is still being cached is dropped, so only the first
            // task's listener gets a result.
            if (running.containsKey(bookId)) {
                if (showMsg) {
                    ToastUtils.show(app, app.getString(R.string.cache_running_txt, bookName));
                }
                return;
            }
            running.put(bookId, cancelled);
        }
        if (showMsg) {
            ToastUtils.show(app, app.getString(R.string.cache_start_txt, bookName));
        }
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                List<ChapterBean> chapters = ReadSettings.getInstance().fetchChapters(bookId);
                if (chapters != null) {
                    int start = 0;
                    for (int i = 0; i < chapters.size(); i++) {
                        // With no match, including a null id, start stays at 0. If several
                        // chapters share the id, the last one wins.
                        if (chapters.get(i).getOid().equals(startChapterId)) {
                            start = i;
                        }
                    }
                    success = true;
                    for (int i = start; i < chapters.size() && !cancelled.get(); i++) {
                        // The loop keeps going after a failed chapter so the rest still get
                        // cached, but a single failure makes the result false. An empty chapter
                        // list counts as success.
                        success &= ChapterFileCache.loadChapter(bookId, chapters.get(i).getOid()) != null;
                    }
                }
                synchronized (CacheDownloader.this) {
                    // The entry is removed only if it is still this task's flag, because after
                    // stopAll a new task for the same book may have registered its own.
                    if (running.get(bookId) == cancelled) {
                        running.remove(bookId);
                    }
                }
                final boolean result = success && !cancelled.get();
                // Posted to the main looper so the toast and the listener run on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showMsg) {
                            ToastUtils.show(app, app.getString(result ? R.string.cache_success_txt : R.string.cache_failed_txt, bookName));
                        }
                        if (listener != null) {
                            listener.onCacheResult(result);
                        }
                    }
                });
            }
        });
    }
}
