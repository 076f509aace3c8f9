// Stand-in for the chanven pull-to-refresh library's PtrFrameLayout: pulling the content down past its header refreshes.
package com.chanven.lib.cptr;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Child 0 is the header this layout adds; the next child (from the layout file) is the content. */
public class PtrFrameLayout extends FrameLayout {

    protected static final int IDLE = 0;
    protected static final int PULLING = 1;
    protected static final int REFRESHING = 2;

    private final TextView header;
    private final int touchSlop;
    private PtrHandler handler;
    private int status = IDLE;
    private boolean sidewaysDisables;
    private float downX;
    private float downY;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The base layout builds its own text header in this stub, whereas in the pull-to-refresh
        // library the header comes from the layout file or a subclass such as the classic layout.
        header = new TextView(context);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        header.setGravity(Gravity.CENTER);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        updateHeader();
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    /** When true, a move more sideways than down is left to the children (pagers inside). */
    public void disableWhenHorizontalMove(boolean disableWhenHorizontalMove) {
        sidewaysDisables = disableWhenHorizontalMove;
    }

    /** True when no refresh is running or being pulled. */
    public boolean e() {
        return status == IDLE;
    }

    /** Starts a refresh as if pulled. */
    public void autoRefresh() {
        if (status == IDLE) {
            startRefresh();
        }
    }

    public void refreshComplete() {
        if (status != IDLE) {
            status = IDLE;
            updateHeader();
            moveTo(0);
        }
    }

    /** The header's text for a status; subclasses add to it. */
    protected CharSequence headerText(int status) {
        return status == REFRESHING ? "正在刷新..." : status == PULLING && -getScrollY() >= header.getHeight() ? "释放刷新" : "下拉刷新";
    }

    protected void updateHeader() {
        header.setText(headerText(status));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        header.setTranslationY(-header.getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && tryPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (status == PULLING || tryPull(ev)) {
                    // The pull moves half as far as the finger (a 200 px drag past the slop shows
                    // 100 px), a fixed resistance in this stub, where the library's layout lets it
                    // be set.
                    scrollTo(0, -(int) Math.max(0, (ev.getY() - downY) / 2));
                    updateHeader();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (status == PULLING) {
                    if (-getScrollY() >= header.getHeight()) {
                        startRefresh();
                    } else {
                        status = IDLE;
                        moveTo(0);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private boolean tryPull(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = ev.getY() - downY;
        if (status == IDLE && dy > touchSlop && !(sidewaysDisables && dx > dy) && handler != null
                && handler.checkCanDoRefresh(this, getChildCount() > 1 ? getChildAt(1) : null, header)) {
            status = PULLING;
            downY += touchSlop;
        }
        return status == PULLING;
    }

    private void startRefresh() {
        status = REFRESHING;
        updateHeader();
        moveTo(header.getHeight());
        if (handler != null) {
            handler.onRefreshBegin(this);
        }
    }

    private void moveTo(int offset) {
        ValueAnimator animator = ValueAnimator.ofInt(-getScrollY(), offset).setDuration(200);
        animator.addUpdateListener(a -> scrollTo(0, -(Integer) a.getAnimatedValue()));
        animator.start();
    }
}
