package com.nornenix.ebook.app.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click arriving sooner than the click interval after the last
 * accepted one.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private long clickInterval = 500;
    private long nextClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now >= nextClickTime) {
            nextClickTime = now + clickInterval;
            onSafeClick(v);
        }
    }

    protected abstract void onSafeClick(View v);

    public void setClickInterval(long millis) {
        this.clickInterval = millis;
    }
}
