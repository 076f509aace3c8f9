/*
 * Holds one process-wide single-thread executor, so tasks given to execute run one at a time, in
 * submission order, off the calling thread.
 */
package com.nornenix.ebook.app.ui.book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs chapter preloads one after another, off the UI thread.
 */
public class ChapterLoadExecutor {

    private static final ChapterLoadExecutor INSTANCE = new ChapterLoadExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ChapterLoadExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
