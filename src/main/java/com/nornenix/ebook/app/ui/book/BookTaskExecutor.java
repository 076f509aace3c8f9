package com.nornenix.ebook.app.ui.book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * General background executor for network, database and file work; one thread, so tasks run
 * in the order they were given (the browser history writes rely on it).
 */
public class BookTaskExecutor {

    private static final BookTaskExecutor INSTANCE = new BookTaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static BookTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
