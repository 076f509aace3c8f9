/*
 * Holds one chapter-list entry as five strings plus a position. It has no setters, so whatever the
 * constructor stores, or leaves at its default, stays fixed for the object's life.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

/**
 * One entry of a book's chapter list. pid is "" on the first chapter and nid "-1" on the last.
 */
public class ChapterBean implements Serializable {

    private String oid;
    private String pid;
    private String nid;
    private String name;
    private String url;
    /**
     * With the empty constructor this stays 0 and every string stays null.
     */
    private int position;

    /**
     * This leaves pid and nid null, not "" or "-1", so first and last chapters can't be told apart
     * on an object built this way.
     */
    public ChapterBean() {
    }

    public ChapterBean(String oid, String pid, String nid, String name, String url, int position) {
        this.oid = oid;
        this.pid = pid;
        this.nid = nid;
        this.name = name;
        this.url = url;
        this.position = position;
    }

    public String getOid() {
        return oid;
    }

    public String getPid() {
        return pid;
    }

    public String getNid() {
        return nid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }
}
