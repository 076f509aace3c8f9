package com.nornenix.ebook.app.bean;

/**
 * A rank grid item (colour, icon, name) or a rank list entry (id, name).
 */
public class Rank {

    private int backColor;
    private int drawableId;
    private String name;
    private String id;

    public Rank(int backColor, int drawableId, String name) {
        this.backColor = backColor;
        this.drawableId = drawableId;
        this.name = name;
    }

    /**
     * @param key   the rank id
     * @param value its title
     */
    public Rank(String key, String value) {
        this.id = key;
        this.name = value;
    }

    public int getBackColor() {
        return backColor;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
