package com.nornenix.ebook.app.bean;

import java.util.Vector;

/**
 * One page of a paginated chapter, as the reader's pager shows it.
 */
public class BookChapter {

    private String novelid;
    private String chapterId;
    private String chapterName;
    private int readPage;
    private int allPage;
    private Vector values;

    /**
     * @param readPage 1-based page number within the chapter
     * @param values   the page's lines
     */
    public BookChapter(String novelid, String chapterId, String chapterName, int readPage, int allPage, Vector values) {
        this.novelid = novelid;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.readPage = readPage;
        this.allPage = allPage;
        this.values = values;
    }

    public String getNovelid() {
        return novelid;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public int getAllPage() {
        return allPage;
    }

    public Vector getValues() {
        return values;
    }
}
