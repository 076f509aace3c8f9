/*
 * Spinning quarter-circle arc: each draw strokes a 90-degree arc and advances its start angle by 8
 * degrees. It posts the next frame only while the view is shown, so hiding it stops the loop and
 * the next draw starts it again.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinning arc, turning while it is shown.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF3498DB);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the stroke width so the 3 dp stroke, drawn along the oval edge, is not clipped
        // at the view bounds.
        float inset = paint.getStrokeWidth();
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, angle, 90, false, paint);
        // At 8 degrees a frame, one full turn takes 45 frames.
        angle = (angle + 8) % 360;
        // Asks for a redraw on the next display frame; once the view is not shown, nothing is
        // posted and the spin stops.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
