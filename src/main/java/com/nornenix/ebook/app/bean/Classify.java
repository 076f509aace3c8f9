/*
 * Plain holder for a category, tag or rank list entry. It implements Serializable, so instances
 * can be written with Java serialisation. The fields are set only through the setters.
 */
package com.nornenix.ebook.app.bean;

import java.io.Serializable;

/**
 * A category, tag or rank list. categoryType 19 pages a category, 20 a tag.
 */
public class Classify implements Serializable {

    private String id;
    private String name;
    /**
     * Holds 0 until set; only 19 and 20 are given a meaning.
     */
    private int categoryType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }
}
