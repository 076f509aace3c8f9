/*
 * Unchangeable record of a viewed book, built in a single constructor call and exposing only
 * getters, so a changed value needs a new instance.
 */
package com.nornenix.ebook.app.bean;

/**
 * A reading footprint: a book the user has looked at.
 */
public class Footprint {

    private String novelId;
    private String name;
    private String icon;
    private String category;
    private String author;
    private String content;

    /**
     * All six parameters are Strings, so arguments passed in the wrong order still compile but
     * fill the wrong fields.
     */
    public Footprint(String novelId, String name, String icon, String category, String author, String content) {
        this.novelId = novelId;
        this.name = name;
        this.icon = icon;
        this.category = category;
        this.author = author;
        this.content = content;
    }

    public String getNovelId() {
        return novelId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getCategory() {
        return category;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
