/*
 * Gives screens one static call each to start, stop or clear downloads. It pairs the manager from
 * DownloadService with the LitePal TaskInfo table. stopTask finds a task by the hash code of its
 * URL. Clearing everything posts EVENT_TASK_CHANGED on the default EventBus so listeners can
 * refresh.
 */
package com.nornenix.ebook.app.app;

import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.manager.DownloadManager;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

/**
 * Creates and controls the TXT download tasks.
 */
public class AppService {

    /**
     * Fetched on every call, so this class holds no manager reference.
     */
    private static DownloadManager manager() {
        return DownloadService.getDownloadManager(AppContext.getContext());
    }

    /**
     * Stores the task (once per URL) and starts it.
     */
    public static void startDownload(TaskInfo info) {
        // The count query keeps one stored row per URL. Starting the same URL again saves nothing
        // and only starts the task.
        if (DataSupport.where("url = ?", info.getUrl()).count(TaskInfo.class) == 0) {
            info.save();
        }
        startTask(info);
    }

    public static void startTask(TaskInfo info) {
        DownloadManager manager = manager();
        manager.start(manager.addTask(info));
    }

    public static void stopTask(TaskInfo info) {
        // The lookup key is the URL's hash code. When no task matches, nothing happens.
        DownloadTask task = manager().getTask(info.getUrl().hashCode());
        if (task != null) {
            task.stop();
        }
    }

    public static void startAllTasks() {
        DownloadManager manager = manager();
        for (DownloadTask task : manager.getTasks()) {
            manager.start(task);
        }
    }

    public static void stopAllTasks() {
        for (DownloadTask task : manager().getTasks()) {
            task.stop();
        }
    }

    /**
     * Deletes every task and its TaskInfo row (finished files stay).
     */
    public static void removeAllTasks() {
        // The tasks are removed first, then the rows, and only then is the event posted, so
        // listeners that read the table see it empty.
        manager().removeAll();
        DataSupport.deleteAll(TaskInfo.class);
        EventMessage<Object> message = new EventMessage<>();
        message.setAction(AppConstants.EVENT_TASK_CHANGED);
        EventBus.getDefault().post(message);
    }
}
