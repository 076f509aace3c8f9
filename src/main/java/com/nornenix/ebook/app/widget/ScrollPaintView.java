package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nornenix.ebook.app.ui.book.ReadSettings;

/**
 * Auto-read overlay. A line moves from the top to the bottom at the scroll speed; below the line
 * the capture of the previous page is drawn (the capture includes the reader's top padding, so it
 * is drawn that much higher), above it the page underneath shows. When the
 * line reaches the bottom the listener's onScrollComplete runs. Without a capture it only paces
 * the page turns. A tap in the middle third pauses (onTouch(true)); other taps resume
 * (onTouch(false)). A gone overlay drops its capture.
 */
public class ScrollPaintView extends View {

    private final Paint linePaint = new Paint();
    private ScrollCompleteListener listener;
    private Bitmap image;
    private int topPadding;
    private float lineY;
    private int speed = ReadSettings.getInstance().getAutoReadSpeed();
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (getHeight() == 0) {
                // Not laid out yet: the line starts moving once the view has its height.
                postOnAnimation(this);
                return;
            }
            lineY += speed;
            invalidate();
            if (lineY >= getHeight()) {
                running = false;
                if (listener != null) {
                    listener.onScrollComplete();
                }
            } else {
                postOnAnimation(this);
            }
        }
    };

    public ScrollPaintView(Context context) {
        super(context);
        init();
    }

    public ScrollPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setColor(0x66000000);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setScrollPaintCompleteListener(ScrollCompleteListener listener) {
        this.listener = listener;
    }

    public void setTopPadding(int px) {
        this.topPadding = px;
        invalidate();
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
        invalidate();
    }

    /**
     * @param speed pixels the line moves per frame (at least 1)
     */
    public void setScrollSpeed(int speed) {
        this.speed = Math.max(1, speed);
    }

    public void start() {
        if (!running) {
            running = true;
            postOnAnimation(frame);
        }
    }

    public void pause() {
        running = false;
        removeCallbacks(frame);
    }

    public void reset() {
        lineY = 0;
        invalidate();
    }

    /**
     * The capture no longer fits the rotated screen: drop it and start the page again.
     */
    public void onOrientationChanged() {
        image = null;
        reset();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE) {
            image = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            canvas.save();
            canvas.clipRect(0, lineY, getWidth(), getHeight());
            canvas.drawBitmap(image, 0, -topPadding, null);
            canvas.restore();
        }
        canvas.drawLine(0, lineY, getWidth(), lineY, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float y = event.getY();
            boolean middle = y > getHeight() / 3f && y < getHeight() * 2 / 3f;
            if (middle) {
                pause();
            } else {
                start();
            }
            listener.onTouch(middle);
        }
        return true;
    }

    public interface ScrollCompleteListener {
        void onTouch(boolean middle);

        void onScrollComplete();
    }
}
