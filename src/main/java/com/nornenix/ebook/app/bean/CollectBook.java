/*
 * Bookshelf entry that LitePal stores as a database row through DataSupport, holding the book's
 * identity, its latest chapter, the reading position and the pin time. UserManager.getSyncData
 * reads every row and sends collectId, name, author, readChapterId and readPage for each entry
 * whose fileType is not 1. LitePal derives column names from field names, so renaming a field
 * changes its stored column.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * A bookshelf record. fileType 1 is an imported local file whose path is kept in icon.
 */
public class CollectBook extends DataSupport implements Serializable {

    /**
     * Sent as "bookid" in the sync payload built by UserManager.
     */
    private String collectId;
    private String name;
    private String icon;
    private String bookType;
    private String author;
    private String desc;
    /**
     * The misspelt "Capter" in these field names carries into the getter and setter names, so
     * callers use the same spelling.
     */
    private String lastCapterId;
    private String lastCapterName;
    private String firstChapterId;
    private String lastUpdateTime;
    /**
     * Reading position as a chapter id plus a page within it. Both go into the sync payload, so
     * changing either makes UserManager.needSyncData true for a logged-in user.
     */
    private String readChapterId;
    private String readChapterName;
    private int readPage;
    private String saveTime;
    /**
     * Pin time kept as a string; this class only stores it and returns it.
     */
    private String stickTime;
    /**
     * The accessors are isNew() and setNew(), not getIsNew().
     */
    private boolean isNew;
    private String loginName;
    /**
     * Holds 0 on a new instance. Only the value 1 is treated specially in the shown code: such
     * entries are left out of the sync payload.
     */
    private int fileType;

    /**
     * No-argument constructor, which LitePal needs to build instances from database rows.
     */
    public CollectBook() {
    }

    public String getCollectId() {
        return collectId;
    }

    public void setCollectId(String collectId) {
        this.collectId = collectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLastCapterId() {
        return lastCapterId;
    }

    public void setLastCapterId(String lastCapterId) {
        this.lastCapterId = lastCapterId;
    }

    public String getLastCapterName() {
        return lastCapterName;
    }

    public void setLastCapterName(String lastCapterName) {
        this.lastCapterName = lastCapterName;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getReadChapterId() {
        return readChapterId;
    }

    public void setReadChapterId(String readChapterId) {
        this.readChapterId = readChapterId;
    }

    public void setReadChapterName(String readChapterName) {
        this.readChapterName = readChapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public String getStickTime() {
        return stickTime;
    }

    public void setStickTime(String stickTime) {
        this.stickTime = stickTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
