/*
 * Draws five stars side by side. Each star is drawn first in gray, then in gold clipped to the
 * part of the mark that falls on it. setStarMark clamps and stores the mark and redraws. When
 * openStar is set, touches turn the x position into a whole-star mark.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars filled up to a mark of 0-5 (fractions allowed). With open stars a touch sets the
 * mark in whole stars.
 */
public class StarBar extends View {

    private static final int STAR_COUNT = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float starMark;
    private boolean openStar;

    public StarBar(Context context) {
        super(context);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOpenStar(boolean open) {
        this.openStar = open;
    }

    public void setStarMark(float mark) {
        starMark = Math.max(0, Math.min(STAR_COUNT, mark));
        invalidate();
    }

    public float getStarMark() {
        return starMark;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred height is 18 dp and preferred width five times the resolved height, giving
        // five square cells.
        int size = (int) (18 * getResources().getDisplayMetrics().density);
        int height = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(resolveSize(height * STAR_COUNT, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cell size fits both the height and a fifth of the width, so all five cells fit
        // either way.
        float size = Math.min(getHeight(), getWidth() / (float) STAR_COUNT);
        float r = size * 0.45f;
        star.reset();
        // Ten points alternate between outer radius r and inner radius 0.4r, 36 degrees apart,
        // starting straight up at -90 degrees; this traces a five-pointed star centered in the
        // cell.
        for (int i = 0; i < 10; i++) {
            double a = Math.PI / 5 * i - Math.PI / 2;
            float d = i % 2 == 0 ? r : r * 0.4f;
            float x = (float) (d * Math.cos(a)) + size / 2;
            float y = (float) (d * Math.sin(a)) + size / 2;
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        for (int i = 0; i < STAR_COUNT; i++) {
            canvas.save();
            canvas.translate(i * size, 0);
            paint.setColor(0xFFDDDDDD);
            canvas.drawPath(star, paint);
            // Filled part of star i: a mark of 3.5 fills stars 0-2 fully, star 3 to half its width
            // and star 4 not at all.
            float fill = Math.max(0, Math.min(1, starMark - i));
            if (fill > 0) {
                // The clip is inside save/restore, so it is undone before the next star is drawn.
                canvas.clipRect(0, 0, size * fill, size);
                paint.setColor(0xFFFFB400);
                canvas.drawPath(star, paint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!openStar) {
            return super.onTouchEvent(event);
        }
        float size = Math.min(getHeight(), getWidth() / (float) STAR_COUNT);
        // Runs for every touch event, so dragging updates the mark; the ceiling maps a tap
        // anywhere in a cell to that star (x = 1.2 cells gives 2), x = 0 gives 0, and x beyond
        // five cells clamps to 5.
        setStarMark((float) Math.ceil(event.getX() / size));
        return true;
    }
}
