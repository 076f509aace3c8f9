package com.nornenix.ebook.app.ad;

/**
 * One home banner entry: type "ad" (target is a URL), "book" (a book id) or "booklist" (a list id).
 */
public class AdItem {

    private final String type;
    private final String target;
    private final String imageUrl;

    public AdItem(String type, String target, String imageUrl) {
        this.type = type;
        this.target = target;
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
