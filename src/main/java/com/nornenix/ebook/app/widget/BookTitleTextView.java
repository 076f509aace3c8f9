/*
 * Plain TextView subclass for the chapter-name header; both constructors only pass their arguments
 * on.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Chapter-name header of a reader page.
 */
public class BookTitleTextView extends TextView {

    public BookTitleTextView(Context context) {
        super(context);
    }

    public BookTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
