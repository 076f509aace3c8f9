package com.nornenix.ebook.app.downloader.manager;

import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.task.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download tasks by id (the task URL's hashCode), run three at a time.
 */
public class DownloadManager {

    private final Map<Integer, DownloadTask> tasks = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final File dir;

    public DownloadManager(File dir) {
        this.dir = dir;
    }

    public synchronized DownloadTask getTask(int id) {
        return tasks.get(id);
    }

    public synchronized List<DownloadTask> getTasks() {
        return new ArrayList<>(tasks.values());
    }

    /**
     * The task for that TaskInfo, created (not started) when missing.
     */
    public synchronized DownloadTask addTask(TaskInfo info) {
        int id = info.getUrl().hashCode();
        DownloadTask task = tasks.get(id);
        if (task == null) {
            task = new DownloadTask(info, dir);
            tasks.put(id, task);
        }
        return task;
    }

    public void start(DownloadTask task) {
        task.start(executor);
    }

    /**
     * Stops and forgets every task; unfinished files are deleted, finished ones kept.
     */
    public synchronized void removeAll() {
        for (DownloadTask task : tasks.values()) {
            task.stop();
            if (task.getState() != DownloadTask.STATE_FINISHED) {
                task.getFile().delete();
            }
        }
        tasks.clear();
    }
}
