package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * Key/value cache row: url is the key, data the payload, lastModified a title, time a save time.
 */
public class CacheBean extends DataSupport {

    private String url;
    private String data;
    private String lastModified;
    private long time;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
