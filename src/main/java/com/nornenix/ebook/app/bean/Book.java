/*
 * Carries one book as Gson reads it from the server, with a nested vote summary and two
 * related-book lists. It is Serializable so it can pass between screens. Only some fields have
 * setters, so lastTime, updateTime, bookStatus, the vote and both lists come only from parsed
 * JSON.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A book of the detail and list responses (server keys in PascalCase), also used as a home-list
 * row (categoryType, categoryTitle, color) and as an ad placeholder.
 */
public class Book implements Serializable {

    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Img")
    private String img;
    @SerializedName("Author")
    private String author;
    @SerializedName("CName")
    private String cName;
    @SerializedName("Desc")
    private String desc;
    @SerializedName("FirstChapterId")
    private String firstChapterId;
    @SerializedName("LastChapterId")
    private String lastChapterId;
    @SerializedName("LastChapter")
    private String lastChapter;
    @SerializedName("LastTime")
    private String lastTime;
    @SerializedName("UpdateTime")
    private String updateTime;
    @SerializedName("BookStatus")
    private String bookStatus;
    /**
     * A primitive float, so a response without Score leaves it at 0.
     */
    @SerializedName("Score")
    private float score;
    /**
     * The vote summary carries its own Score, which is separate from the top-level score.
     */
    @SerializedName("BookVote")
    private BookVoteBean bookVote;
    /**
     * Null when the response has no such key, so callers must check it before iterating. The same
     * holds for sameUserBooks.
     */
    @SerializedName("SameCategoryBooks")
    private List<SameCategoryBooksNameBean> sameCategoryBooks;
    @SerializedName("SameUserBooks")
    private List<SameUserBooksNameBean> sameUserBooks;
    /**
     * categoryType, categoryTitle and color have no SerializedName, so Gson would map them only
     * from keys spelled exactly like the field names. Otherwise they keep their defaults (0 or
     * null) until set.
     */
    private int categoryType;
    private String categoryTitle;
    private int color;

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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastChapterId() {
        return lastChapterId;
    }

    public void setLastChapterId(String lastChapterId) {
        this.lastChapterId = lastChapterId;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public BookVoteBean getBookVote() {
        return bookVote;
    }

    public List<SameCategoryBooksNameBean> getSameCategoryBooks() {
        return sameCategoryBooks;
    }

    public List<SameUserBooksNameBean> getSameUserBooks() {
        return sameUserBooks;
    }

    public int getCategoryType() {
        return categoryType;
    }

    /**
     * Set by the app when a Book stands for a home-list section. No server key of the PascalCase
     * form feeds it.
     */
    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * A book of the same category.
     */
    public static class SameCategoryBooksNameBean implements Serializable {
        /**
         * Uses the same PascalCase keys as the outer book, but only id, name and image are read.
         * The same-author subclass adds nothing, so both lists parse alike.
         */
        @SerializedName("Id")
        private String id;
        @SerializedName("Name")
        private String name;
        @SerializedName("Img")
        private String img;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }
    }

    /**
     * Another book by the same author; the same fields as a same-category book.
     */
    public static class SameUserBooksNameBean extends SameCategoryBooksNameBean {
    }

    /**
     * Vote summary of the detail response.
     */
    public static class BookVoteBean implements Serializable {
        /**
         * Defaults to 0 when the vote object has no Score key.
         */
        @SerializedName("Score")
        private float score;

        public float getScore() {
            return score;
        }
    }
}
