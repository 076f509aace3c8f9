package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * A TXT download task. finish holds the task's last download state.
 */
public class TaskInfo extends DataSupport {

    /**
     * Download state of a finished task (DownloadTask's state 5).
     */
    public static final int STATE_FINISHED = 5;

    private String name;
    private String url;
    private int finish;

    public TaskInfo() {
    }

    public TaskInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public boolean isFinishTask(int finish) {
        return finish == STATE_FINISHED;
    }
}
