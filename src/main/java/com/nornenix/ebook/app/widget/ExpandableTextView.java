/*
 * Text that starts at four lines with an end ellipsis; every tap flips one flag and switches
 * between that cap and no cap.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text shown in a few lines; a tap expands it to full length and collapses it again.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 4;
    private boolean expanded;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        // The view listens to itself, so an outside setOnClickListener would replace the toggle.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        // Integer.MAX_VALUE removes the line cap; the ellipsis setting stays but has no effect
        // once every line fits.
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
