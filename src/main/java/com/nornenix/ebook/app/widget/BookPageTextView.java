/*
 * Draws the reader footer in the theme's text color: the clock time and battery percentage at the
 * left padding edge, and the page counter at the right. Nothing is cached between frames. setPage
 * stores the counter and asks for a redraw, and each onDraw reads the time and battery state
 * again.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import com.nornenix.ebook.app.ui.book.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reader footer: the time and battery level on the left, "page/pages" on the right, read afresh
 * on every redraw.
 */
public class BookPageTextView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private int readPage;
    private int allPage;

    public BookPageTextView(Context context) {
        super(context);
        init();
    }

    public BookPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 13 dp converted to pixels with the screen density, so at density 2.0 the text is 26 px;
        // the user's font scale is not applied.
        paint.setTextSize(13 * getResources().getDisplayMetrics().density);
    }

    public void setPage(int readPage, int allPage) {
        this.readPage = readPage;
        this.allPage = allPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(ThemeManager.getInstance().getTextColor());
        paint.setAlpha(160);
        // Centers the text between the top and bottom padding; ascent is negative, so with height
        // 40, no padding, ascent -12 and descent 3 the baseline is (40 + 12 - 3) / 2 = 24.5.
        float baseline = (getPaddingTop() + getHeight() - getPaddingBottom() - paint.ascent() - paint.descent()) / 2;
        String info = timeFormat.format(new Date());
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing; it can be null, and then only the time is shown.
        Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Integer percent of the scale: level 45 of scale 50 gives 90%.
                info += "  " + level * 100 / scale + "%";
            }
        }
        canvas.drawText(info, getPaddingLeft(), baseline, paint);
        // With no total set yet (0) the counter is left out; otherwise it is right-aligned by
        // subtracting its measured width.
        if (allPage > 0) {
            String page = readPage + "/" + allPage;
            canvas.drawText(page, getWidth() - getPaddingRight() - paint.measureText(page), baseline, paint);
        }
    }
}
