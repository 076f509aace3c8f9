/*
 * Carries the title a ListPopupMenu shows for one entry.
 */
package com.nornenix.ebook.app.widget.popup;

/**
 * One entry of a ListPopupMenu.
 */
public class MenuItemData {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
