/*
 * Overlay with a spinner and a failure message stacked in the center; setType picks the visible
 * child and hides the whole view on success. A new view starts in the loading state. The overlay
 * takes all taps, so content under it can't be touched. Only a tap in the failed state reaches the
 * reload listener.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * Page overlay: a spinner while loading, a tap-to-retry message after a failure, hidden once
 * loaded.
 */
public class LoadingView extends FrameLayout implements View.OnClickListener {

    private ProgressBar progressBar;
    private TextView failedText;
    private LoadingState state;
    private OnReloadListener reloadListener;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(getResources().getColor(R.color.main_bg_color));
        // Clickable in every state, so touches never fall through to the content underneath.
        setClickable(true);
        setOnClickListener(this);
        progressBar = new ProgressBar(getContext());
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        failedText = new TextView(getContext());
        failedText.setGravity(Gravity.CENTER);
        // Failure text and reload hint on two lines.
        failedText.setText(getResources().getString(R.string.tips_load_faild_txt) + "\n"
                + getResources().getString(R.string.tips_reload_txt));
        addView(failedText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Called after both children exist, since setType changes their visibility; a new view
        // therefore shows the spinner.
        setType(LoadingState.loading);
    }

    public void setType(LoadingState state) {
        this.state = state;
        // Success hides the overlay with GONE; loading and failed keep it visible with exactly one
        // child shown.
        setVisibility(state == LoadingState.success ? GONE : VISIBLE);
        progressBar.setVisibility(state == LoadingState.loading ? VISIBLE : GONE);
        failedText.setVisibility(state == LoadingState.failed ? VISIBLE : GONE);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        this.reloadListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps while loading do nothing, and a tap does not change the state itself; it stays
        // failed until setType is called again.
        if (state == LoadingState.failed && reloadListener != null) {
            reloadListener.onReload();
        }
    }

    public enum LoadingState {
        loading, failed, success
    }

    public interface OnReloadListener {
        void onReload();
    }
}
