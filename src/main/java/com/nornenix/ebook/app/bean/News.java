/*
 * Message row stored by LitePal. The five-argument constructor fills the server fields, while
 * deleteFlag and read start as null and false and change only through their setters.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * An app message kept with its read and deleted flags ("false" = not deleted).
 */
public class News extends DataSupport {

    private String nid;
    private String title;
    private String description;
    private String pubtime;
    private String type;
    /**
     * Accessed through getDelete() and setDelete(). A freshly built row holds null here, not the
     * string "false".
     */
    private String deleteFlag;
    private boolean read;

    /**
     * No-argument constructor, which LitePal needs to build instances from database rows.
     */
    public News() {
    }

    public News(String nid, String title, String description, String pubtime, String type) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.pubtime = pubtime;
        this.type = type;
    }

    public String getNid() {
        return nid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPubtime() {
        return pubtime;
    }

    public String getType() {
        return type;
    }

    public String getDelete() {
        return deleteFlag;
    }

    public void setDelete(String delete) {
        this.deleteFlag = delete;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
