/*
 * Holds one shared fixed pool of three threads and hands any submitted task to it, so at most
 * three tasks run at once and the rest wait in the pool's queue.
 */
package com.nornenix.ebook.app.ui.book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pool executor of the TXT search screen.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
