/*
 * RelativeLayout that passes every size change, such as a rotation, to one optional listener after
 * its own handling.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root read area of the reader; it reports its size changes.
 */
public class ReadBookLayout extends RelativeLayout {

    private SizeChangedListener sizeChangedListener;

    public ReadBookLayout(Context context) {
        super(context);
    }

    public ReadBookLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A single listener is kept; setting another replaces it.
     */
    public void setOnSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Base handling runs before the listener, which gets the new and old sizes; the old sizes
        // are 0 on the first layout.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
