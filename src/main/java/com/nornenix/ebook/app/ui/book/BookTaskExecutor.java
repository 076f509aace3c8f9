package com.nornenix.ebook.app.ui.book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * General background executor for network, database and file work.
 */
public class BookTaskExecutor {

    private static final BookTaskExecutor INSTANCE = new BookTaskExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static BookTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
