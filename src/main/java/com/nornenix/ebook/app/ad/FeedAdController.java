package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.utils.DensityUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed ad in the spare space at the end of a chapter's last reader page (placement "readFeed").
 */
public class FeedAdController {

    private static final FeedAdController instance = new FeedAdController();
    /**
     * Grows with every showAd call until release. The views it holds may sit in different
     * containers.
     */
    private final List<View> shown = new ArrayList<>();

    public static FeedAdController getInstance() {
        return instance;
    }

    private JSONObject config() {
        return AdManager.getInstance().get("readFeed");
    }

    public boolean isAvailable() {
        return AdManager.getInstance().isEnabled(config());
    }

    public void showAd(LinearLayout container, Activity activity, BookChapter page, float height) {
        View ad = AdManager.createAdView(activity, config());
        // Caps the ad at the space offered. Example: a height of 150 px and a configured 80 dp at
        // density 2 (160 px) give 150 px. Without a "height" key, 80 dp is used.
        int adHeight = (int) Math.min(height, DensityUtils.dp2px(config().optInt("height", 80)));
        container.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight));
        container.setVisibility(View.VISIBLE);
        shown.add(ad);
    }

    public void release() {
        for (View ad : shown) {
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
        }
        // Cleared whether or not each view was still attached.
        shown.clear();
    }
}
