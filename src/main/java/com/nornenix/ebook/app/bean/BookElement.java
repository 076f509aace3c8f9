/*
 * Holds one book list as Gson parses it from list responses. It is Serializable so it can be
 * handed between screens.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A book list ("element"), keys in the PascalCase of the list responses.
 */
public class BookElement implements Serializable {

    @SerializedName("ListId")
    private String listId;
    @SerializedName("Title")
    private String title;
    @SerializedName("Description")
    private String description;
    @SerializedName("Cover")
    private String cover;
    @SerializedName("CommendImage")
    private String commendImage;
    /**
     * An int, so a response without BookCount reads as 0.
     */
    @SerializedName("BookCount")
    private int bookCount;

    public String getListId() {
        return listId;
    }

    /**
     * listId is the only field with a setter. Every other field comes only from parsed JSON.
     */
    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCover() {
        return cover;
    }

    public String getCommendImage() {
        return commendImage;
    }

    public int getBookCount() {
        return bookCount;
    }
}
