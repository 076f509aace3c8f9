// Stand-in for the SwipeBackLayout library (me.imid.swipebacklayout.lib): dragging the screen from its left edge closes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Unlike the SwipeBackLayout library, this stub draws no edge shadow or scrim and tracks only the
 * left edge.
 */
public class SwipeBackLayout extends FrameLayout {

    private final ViewDragHelper dragHelper;
    private boolean enabled = true;
    private Activity activity;
    private View content;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return false;
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                if (enabled && content != null) {
                    dragHelper.captureChildView(content, pointerId);
                }
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // A release past a third of the width closes the activity even after a leftward
                // fling, whereas the library, with its default threshold of 0.3, returns the page
                // on any leftward speed.
                boolean close = xvel > 0 || child.getLeft() > getWidth() / 3;
                dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                if (left >= getWidth() && activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /** Puts the activity's window content inside this layout, so dragging it back closes the activity. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    /** Turns the edge drag on or off. */
    public void setEnableGesture(boolean enable) {
        enabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enabled && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
