/*
 * Wraps a vertical LinearLayoutManager RecyclerView in a SwipeRefreshLayout and overlays a centred
 * ProgressBar. showProgress and showRecycler switch which of the two is visible.
 * setRefreshListener turns the swipe gesture on or off, and setRefreshing can start a refresh from
 * code through the same listener.
 */
package com.nornenix.ebook.app.widget.easyrv;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A vertical RecyclerView inside a pull-to-refresh layout, with a progress state. Pull-to-refresh
 * is off until a refresh listener is set.
 */
public class EasyRecyclerView extends FrameLayout {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressView;
    /**
     * Kept so setRefreshing can call it directly.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    public EasyRecyclerView(Context context) {
        super(context);
        init();
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        refreshLayout = new SwipeRefreshLayout(getContext());
        // Disabled so no pull gesture works until setRefreshListener gets a non-null listener.
        refreshLayout.setEnabled(false);
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(getContext());
        progressView.setVisibility(GONE);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshListener = listener;
        // Passing null both removes the listener and disables the pull gesture again.
        refreshLayout.setOnRefreshListener(listener);
        refreshLayout.setEnabled(listener != null);
    }

    /**
     * Shows or hides the refresh indicator; showing it also starts a refresh.
     */
    public void setRefreshing(boolean refreshing) {
        // SwipeRefreshLayout does not call its listener when refreshing is set from code, so
        // onRefresh is called here. Hiding the indicator calls nothing.
        refreshLayout.setRefreshing(refreshing);
        if (refreshing && refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the list's layout in place while the spinner shows.
        refreshLayout.setVisibility(INVISIBLE);
    }

    public void showRecycler() {
        progressView.setVisibility(GONE);
        refreshLayout.setVisibility(VISIBLE);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Whether added rows come in with the item animation.
     */
    public void setAutoAddItem(boolean auto) {
        // A null animator turns off every item animation, not only the one for added rows.
        recyclerView.setItemAnimator(auto ? new DefaultItemAnimator() : null);
    }
}
