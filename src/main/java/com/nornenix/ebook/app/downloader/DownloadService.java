package com.nornenix.ebook.app.downloader;

import android.content.Context;

import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.manager.DownloadManager;
import com.nornenix.ebook.app.net.manager.DownloadDirManager;

import java.io.File;

import org.litepal.crud.DataSupport;

/**
 * Entry point of the TXT download engine.
 */
public class DownloadService {

    private static DownloadManager manager;

    /**
     * The shared manager; on first use it takes up the tasks stored as TaskInfo rows (paused).
     */
    public static synchronized DownloadManager getDownloadManager(Context appContext) {
        if (manager == null) {
            manager = new DownloadManager(new File(DownloadDirManager.getInstance().getDownloadDir()));
            for (TaskInfo info : DataSupport.findAll(TaskInfo.class)) {
                manager.addTask(info);
            }
        }
        return manager;
    }
}
