/*
 * Pairs a comment entity from the comment SDK with a display-ready creation time string. Both are
 * fixed at construction and only read afterwards.
 */
package com.nornenix.ebook.app.bean;

import com.sohu.cyan.android.sdk.entity.Comment;

/**
 * One comment of a book with its display time.
 */
public class CommentItem {

    private Comment comment;
    private String createTime;

    public CommentItem(Comment comment, String createTime) {
        this.comment = comment;
        this.createTime = createTime;
    }

    public Comment getComment() {
        return comment;
    }

    public String getCreateTime() {
        return createTime;
    }
}
