package com.nornenix.ebook.app.ui.book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs chapter reloads (cache delete, then reload) one after another, off the UI thread.
 */
public class ChapterRefreshExecutor {

    private static final ChapterRefreshExecutor INSTANCE = new ChapterRefreshExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ChapterRefreshExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
