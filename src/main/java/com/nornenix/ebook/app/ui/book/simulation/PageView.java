/*
 * Draws the reader page and turns it on a horizontal swipe or a side tap. A swipe's direction is
 * fixed once the finger passes the touch slop, and it is only fixed if the listener allows it.
 * While a turn runs, offsetX moves the upper page and onDraw paints it above a still page
 * underneath. The turn ends in finishTurn, either from a release that travelled far enough or from
 * turnPage's animation. A completed turn calls the factory's nextPage or prevPage. A drag that
 * returns, or an ACTION_CANCEL, reports onPageCancel. direction and offsetX are shared by the
 * touch handler, the animator and onDraw.
 */
package com.nornenix.ebook.app.ui.book.simulation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nornenix.ebook.app.ui.book.ReadBookPageManager;
import com.nornenix.ebook.app.ui.book.ReadSettings;

/**
 * Page-turn view of page mode 2: the current page slides off over the next one (or the previous
 * page slides in over the current one), following the finger or animated on a tap. A finished
 * turn moves the page factory one page on; taps in the centre open the menu.
 */
public class PageView extends View {

    /**
     * Callbacks that let the host veto turns; canTurnPage is asked once per gesture, and
     * canTurnNext or canTurnPrevious once the direction is known.
     */
    public interface PageTouchListener {
        void onMenuClick();

        boolean canTurnPage();

        boolean canTurnPrevious();

        boolean canTurnNext();

        void onPageCancel();
    }

    private final Paint shadowPaint = new Paint();
    private final int touchSlop;
    private final float shadowWidth;
    /**
     * Source of the drawn pages and the target of nextPage and prevPage; while it is null, the
     * view draws only the background and ignores touches.
     */
    private ReadBookPageManager factory;
    private PageTouchListener listener;
    private int bgColor = Color.parseColor("#E8D8B7");
    private float downX;
    /**
     * Horizontal shift of the moving page in pixels: at most 0 on a forward turn and at least 0 on
     * a backward one.
     */
    private float offsetX;
    /**
     * 1 turning forward, -1 back, 0 no turn.
     */
    private int direction;
    /**
     * Whether the current gesture may turn pages or tap, taken from canTurnPage at ACTION_DOWN.
     */
    private boolean allowed;
    /**
     * Set once the finger has passed the touch slop; after that, the release is a drag and not a
     * tap.
     */
    private boolean moved;
    private ValueAnimator animator;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Shadow width is 20 dp in pixels, so a density of 3 gives 60 px.
        shadowWidth = 20 * getResources().getDisplayMetrics().density;
    }

    public void resetSize() {
        requestLayout();
        invalidate();
    }

    public void setPageFactory(ReadBookPageManager factory) {
        this.factory = factory;
        invalidate();
    }

    public void setTouchListener(PageTouchListener listener) {
        this.listener = listener;
    }

    public void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    public void refreshBackground() {
        invalidate();
    }

    public void onOrientationChanged() {
        // end() jumps to the final value and runs onAnimationEnd, so a turn in flight is finished
        // or cancelled before the size is reset.
        if (animator != null) {
            animator.end();
        }
        post(new Runnable() {
            @Override
            public void run() {
                resetSize();
            }
        });
    }

    /**
     * Animated turn to the next or previous page.
     */
    public void turnPage(boolean next) {
        // A second turn is refused while the factory is loading or an animation is still moving a
        // page.
        if (factory == null || factory.isLoading() || (animator != null && animator.isRunning())) {
            return;
        }
        if (listener != null && !(next ? listener.canTurnNext() : listener.canTurnPrevious())) {
            return;
        }
        direction = next ? 1 : -1;
        offsetX = 0;
        // Slides the page a full width from rest: left for next (for example 0 to -1080 on a 1080
        // px view), right for previous.
        animateTo(next ? -getWidth() : getWidth(), true);
    }

    private void animateTo(float target, final boolean complete) {
        // Each call builds a fresh 250 ms animator from the current offsetX, so a drag released
        // halfway only animates the remaining distance.
        animator = ValueAnimator.ofFloat(offsetX, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offsetX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishTurn(complete);
            }
        });
        animator.start();
    }

    private void finishTurn(boolean complete) {
        // direction is cleared before the factory moves, so the invalidate below draws only the
        // new current page.
        int turned = direction;
        direction = 0;
        offsetX = 0;
        if (turned != 0 && complete) {
            if (turned > 0) {
                factory.nextPage();
            } else {
                factory.prevPage();
            }
        } else if (turned != 0 && listener != null) {
            listener.onPageCancel();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (factory == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ending a running animation here commits or cancels that turn before the new
                // gesture starts from clean state.
                if (animator != null && animator.isRunning()) {
                    animator.end();
                }
                downX = event.getX();
                offsetX = 0;
                direction = 0;
                moved = false;
                allowed = listener == null || listener.canTurnPage();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (allowed && !moved && Math.abs(dx) > touchSlop) {
                    moved = true;
                    // A finger moving left (negative dx) means a forward turn; if the listener
                    // refuses, direction stays 0 and the drag moves nothing.
                    boolean next = dx < 0;
                    if (listener == null || (next ? listener.canTurnNext() : listener.canTurnPrevious())) {
                        direction = next ? 1 : -1;
                    }
                }
                if (direction != 0) {
                    // The clamp keeps the page from crossing back past its rest position: a
                    // forward drag that returns to the right stops at 0.
                    offsetX = direction > 0 ? Math.min(0, dx) : Math.max(0, dx);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (allowed && !moved) {
                    tap(event.getX(), event.getY());
                } else if (direction != 0) {
                    // A drag past a sixth of the width completes the turn; on a 1080 px view, that
                    // is more than 180 px. A shorter drag animates back to 0 and is reported as
                    // cancelled.
                    boolean complete = Math.abs(offsetX) > getWidth() / 6f;
                    animateTo(complete ? -direction * getWidth() : 0, complete);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (direction != 0) {
                    // A cancelled gesture always slides back and never turns the page.
                    animateTo(0, false);
                }
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        int w = getWidth();
        int h = getHeight();
        // The centre third across and the middle three-fifths down open the menu; on a 1080 x 1920
        // view, that is x 360–720 and y 384–1536.
        if (x > w / 3f && x < w * 2 / 3f && y > h / 5f && y < h * 4 / 5f) {
            if (listener != null) {
                listener.onMenuClick();
            }
        } else {
            // With the full-screen-next setting on, every side tap goes forward. Otherwise, the
            // right half goes forward and the left half goes back.
            turnPage(ReadSettings.getInstance().isFullscreenClickNext() || x >= w / 2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(bgColor);
        if (factory == null) {
            return;
        }
        if (direction == 0) {
            factory.drawPage(canvas, 0, w, h);
            return;
        }
        // The page underneath stays still; the page above moves with offsetX.
        factory.drawPage(canvas, direction > 0 ? 1 : 0, w, h);
        // Forward: the current page (0) moves left from x=0 over the next page (1). Backward: the
        // previous page (-1) starts one width to the left and slides right over the current page
        // (0).
        float left = direction > 0 ? offsetX : offsetX - w;
        canvas.save();
        canvas.translate(left, 0);
        canvas.clipRect(0, 0, w, h);
        // Filling the clipped area with the background makes the moving page opaque, so the page
        // underneath does not show through between text lines.
        canvas.drawColor(bgColor);
        factory.drawPage(canvas, direction > 0 ? 0 : -1, w, h);
        canvas.restore();
        float edge = left + w;
        // The shadow fades from a translucent black to transparent over shadowWidth, just right of
        // the moving page's right edge.
        shadowPaint.setShader(new LinearGradient(edge, 0, edge + shadowWidth, 0, 0x55000000, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(edge, 0, edge + shadowWidth, h, shadowPaint);
    }
}
