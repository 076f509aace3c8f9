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
 * Large native ad in the spare space of a reader page (placement "readNative"; "closable" lets
 * the reader show its close button).
 */
public class NativeAdController {

    private static final NativeAdController instance = new NativeAdController();
    private final List<View> shown = new ArrayList<>();

    public static NativeAdController getInstance() {
        return instance;
    }

    private JSONObject config() {
        return AdManager.getInstance().get("readNative");
    }

    public boolean isAvailable() {
        return AdManager.getInstance().isEnabled(config());
    }

    public void showAd(LinearLayout container, Activity activity, BookChapter page, float width, float height) {
        View ad = AdManager.createAdView(activity, config());
        // The height is the smaller of the space offered and the configured height, which defaults
        // to 250 dp. The width is truncated to whole pixels.
        int adHeight = (int) Math.min(height, DensityUtils.dp2px(config().optInt("height", 250)));
        container.addView(ad, new LinearLayout.LayoutParams((int) width, adHeight));
        container.setVisibility(View.VISIBLE);
        shown.add(ad);
    }

    public boolean canClose() {
        // Both conditions must hold, so a disabled placement cannot be closed even when "closable"
        // is true.
        return isAvailable() && config().optBoolean("closable");
    }

    public void release() {
        for (View ad : shown) {
            // Only views still attached are removed. The list is cleared either way.
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
        }
        shown.clear();
    }
}
