/*
 * Builds a banner in a caller-supplied container, with the ad view from AdManager.createAdView
 * filling the width beside a close mark, and keeps it so later lifecycle calls can reach it. show
 * replaces any earlier banner. pause and resume switch tap handling on or off for the whole banner
 * tree, and destroy detaches it. pause and resume do nothing before show or after destroy.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One banner ad in a screen's container, following the screen's lifecycle.
 */
public class AdBanner {

    /**
     * Set only by a successful show. destroy clears both fields, so a second destroy does nothing.
     */
    private ViewGroup container;
    private View bannerView;

    /**
     * Shows the banner described by config; true when shown. The close mark sends event 41.
     */
    public boolean show(View container, Activity activity, JSONObject config, final AdManager.AdListener listener) {
        // A non-ViewGroup container or a null config leaves any current banner in place and
        // returns false.
        if (!(container instanceof ViewGroup) || config == null) {
            return false;
        }
        // Detaches the previous banner from its own container before a new one is built, so
        // switching to another container does not leave the old banner behind.
        destroy();
        LinearLayout banner = new LinearLayout(activity);
        // Width 0 with weight 1 lets the ad take all the width the close mark leaves.
        banner.addView(AdManager.createAdView(activity, config),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView close = new TextView(activity);
        close.setText("×");
        close.setGravity(Gravity.CENTER);
        close.setPadding(24, 0, 24, 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tap only reports the event and leaves removing the banner to the
                    // listener. With a null listener the mark does nothing.
                    listener.onAdEvent(AdManager.EVENT_CLOSED);
                }
            }
        });
        banner.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.container = (ViewGroup) container;
        // Clears every other child too, so the banner ends up as the container's only view.
        this.container.removeAllViews();
        this.container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bannerView = banner;
        return true;
    }

    /**
     * Taps reach the ad again.
     */
    public void resume() {
        if (bannerView != null) {
            AdManager.setEnabled(bannerView, true);
        }
    }

    /**
     * While the screen is away, the ad takes no taps.
     */
    public void pause() {
        if (bannerView != null) {
            AdManager.setEnabled(bannerView, false);
        }
    }

    public void destroy() {
        if (container != null && bannerView != null) {
            container.removeView(bannerView);
        }
        container = null;
        bannerView = null;
    }
}
