package com.nornenix.ebook.app.widget.labelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Corner label over a cover; its text and colours come from the layout.
 */
public class LabelView extends TextView {

    public LabelView(Context context) {
        super(context);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
