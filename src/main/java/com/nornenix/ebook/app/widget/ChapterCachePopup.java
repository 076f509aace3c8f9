/*
 * Bottom popup offering two starting points for chapter caching. Both choices go through one click
 * handler, which closes the popup and then passes the tapped view to the caller's
 * SafeClickListener, so the caller tells them apart by view id. show() anchors it to the bottom of
 * the activity's window.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.SafeClickListener;

/**
 * Bottom popup of the reader that chooses where chapter caching starts: from the first chapter
 * (pop_book_cache_all_txt) or from the current one (pop_book_cache_at_txt).
 */
public class ChapterCachePopup extends PopupWindow {

    private final Activity activity;

    public ChapterCachePopup(Activity activity, final SafeClickListener listener) {
        // Full width, content height, and focusable so the popup takes touch and key focus while
        // shown.
        super(LayoutInflater.from(activity).inflate(R.layout.widget_chapter_cache_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        // An opaque white background set together with outside-touchable lets a tap outside the
        // popup close it.
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so the popup is already closing whatever the
                // listener does next.
                dismiss();
                listener.onClick(v);
            }
        };
        getContentView().findViewById(R.id.pop_book_cache_all_txt).setOnClickListener(clickListener);
        getContentView().findViewById(R.id.pop_book_cache_at_txt).setOnClickListener(clickListener);
    }

    public void show() {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
