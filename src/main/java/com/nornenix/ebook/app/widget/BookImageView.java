/*
 * Plain ImageView subclass for book covers; both constructors only pass their arguments on, so it
 * draws exactly like an ImageView.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Book cover view; ImageLoader.load fills it.
 */
public class BookImageView extends ImageView {

    public BookImageView(Context context) {
        super(context);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
