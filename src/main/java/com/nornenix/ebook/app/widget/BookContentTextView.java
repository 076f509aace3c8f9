package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.adapter.BookChapterAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.ui.book.ThemeManager;

import java.util.List;

/**
 * Draws the lines of one reader page, MARGIN_X in from the sides. In page mode 1 the page item's
 * own title and footer are hidden and the reader's fixed ones lie over this view, so the text
 * also keeps MARGIN_Y from its top and bottom. A failed page (first line "LOAD_FAILED") draws
 * nothing; the page item shows its error panel instead.
 */
public class BookContentTextView extends View {

    private List lines;

    public BookContentTextView(Context context) {
        super(context);
    }

    public BookContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the page; with a callback, reports the width and the height left free under the text
     * once the view is laid out. The chapter name is shown by the page's BookTitleTextView.
     */
    public void setContent(final BookChapter data, String chapterName, final BookChapterAdapter.AdSizeCallback callback) {
        List values = data.getValues();
        boolean failed = values != null && !values.isEmpty() && "LOAD_FAILED".equals(values.get(0).toString());
        lines = failed ? null : values;
        invalidate();
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    float free = getHeight() - inset() - textBottom();
                    callback.onAdSize(getWidth(), free, data);
                }
            });
        }
    }

    private int inset() {
        return ReadSettings.getInstance().getPageMode() == 1 ? ThemeManager.MARGIN_Y : 0;
    }

    private float textBottom() {
        ThemeManager theme = ThemeManager.getInstance();
        float y = inset();
        if (lines != null) {
            for (Object line : lines) {
                y += theme.getLineHeight() + (line.toString().endsWith("\n") ? theme.getParagraphSpacing() : 0);
            }
        }
        return y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lines != null) {
            ThemeManager.getInstance().drawLines(canvas, lines, ThemeManager.MARGIN_X, inset());
        }
    }
}
