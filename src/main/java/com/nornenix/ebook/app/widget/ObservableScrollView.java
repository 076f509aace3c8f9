/*
 * ScrollView that passes each change of scroll position to one optional listener, after
 * ScrollView's own handling.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept: a later call replaces it, and null stops reporting.
     */
    public void setOnObservableScrollViewListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The super call runs first, so the view's own scroll bookkeeping is done before the
        // listener sees the new x and y.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(x, y, oldx, oldy);
        }
    }

    public interface ScrollListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }
}
