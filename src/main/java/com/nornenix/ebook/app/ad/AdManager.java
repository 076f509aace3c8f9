package com.nornenix.ebook.app.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import org.json.JSONObject;

/**
 * Ad configuration per placement and the user's close state. The configuration comes from the
 * server (ApiUrls.getAdConfigUrl) and is kept for the next start; a placement is on when its
 * object has "enabled": true.
 */
public class AdManager {

    /**
     * AdBanner sends EVENT_CLOSED through this when its close mark is tapped.
     */
    public interface AdListener {
        /**
         * 41 = the user closed the ad.
         */
        void onAdEvent(int event);
    }

    public static final int EVENT_CLOSED = 41;
    private static final String KEY_CONFIG = "ad_config_json";
    private static AdManager instance;

    public String tinkerPatchUrl = "";
    /**
     * Close flags set by callers. Each one makes its check false whatever the config says:
     * bannerClosed for isBannerEnabled, adClosed for isReadAdEnabled, listAdClosed for
     * isListAdEnabled.
     */
    public boolean bannerClosed;
    public boolean adClosed;
    public boolean listAdClosed;
    /**
     * apply replaces this as a whole rather than editing it, and it is volatile, so a reader on
     * another thread sees either the old or the new object after the background fetch.
     */
    private volatile JSONObject config = new JSONObject();

    private AdManager() {
        apply(PreferenceUtils.getInstance().getString(KEY_CONFIG, "{}"));
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = ApiRequestManager.requestJson(ApiUrls.getAdConfigUrl(), false);
                // Only a response with "status" 1 counts, and its "data" object is both cached and
                // applied. Any other result, including a null one, keeps the current config.
                JSONObject data = result == null || result.optInt("status") != 1 ? null : result.optJSONObject("data");
                if (data != null) {
                    PreferenceUtils.getInstance().putString(KEY_CONFIG, data.toString());
                    apply(data.toString());
                }
            }
        });
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * If json does not parse, the exception is printed and both config and tinkerPatchUrl keep
     * their previous values.
     */
    private void apply(String json) {
        try {
            config = new JSONObject(json);
            tinkerPatchUrl = config.optString("tinkerPatchUrl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    JSONObject get(String placement) {
        return config.optJSONObject(placement);
    }

    private int heightPx(String placement, int defaultDp) {
        JSONObject placementConfig = get(placement);
        // Height is given in dp and converted to pixels. Example: with {"banner":{"height":60}}
        // the banner gets dp2px(60), and with no banner object or no height key it gets dp2px(50).
        return DensityUtils.dp2px(placementConfig == null ? defaultDp : placementConfig.optInt("height", defaultDp));
    }

    public boolean isEnabled(JSONObject placementConfig) {
        // optBoolean reads a missing or non-boolean "enabled" as false, so a placement stays off
        // unless the server turns it on.
        return placementConfig != null && placementConfig.optBoolean("enabled");
    }

    public boolean isBannerEnabled() {
        return !bannerClosed && isEnabled(getBannerConfig());
    }

    public JSONObject getBannerConfig() {
        return get("banner");
    }

    public int getBannerHeight() {
        return heightPx("banner", 50);
    }

    public JSONObject getReadAdConfig() {
        return get("read");
    }

    public int getReadAdHeight() {
        return heightPx("read", 50);
    }

    public boolean isReadAdEnabled() {
        return !adClosed && isEnabled(getReadAdConfig());
    }

    public boolean isListAdEnabled() {
        return !listAdClosed && isEnabled(getListAdConfig());
    }

    public JSONObject getListAdConfig() {
        return get("list");
    }

    public boolean isFacebookNativeListEnabled() {
        return isEnabled(getListNativeAdFirst());
    }

    public boolean isInmobiNativeListEnabled() {
        return isEnabled(getListNativeAdSecond());
    }

    public boolean isGoogleNativeListEnabled() {
        return isEnabled(getListNativeAdThird());
    }

    public JSONObject getListNativeAdFirst() {
        return get("native1");
    }

    public JSONObject getListNativeAdSecond() {
        return get("native2");
    }

    public JSONObject getListNativeAdThird() {
        return get("native3");
    }

    public JSONObject getFootprintNativeAd() {
        return get("footprint");
    }

    public JSONObject getSearchListAd() {
        return get("search");
    }

    public JSONObject getShelfListAd() {
        return get("shelfList");
    }

    public JSONObject getShelfGridAd() {
        return get("shelfGrid");
    }

    public boolean isBookAdEnabled() {
        return isEnabled(getAdConfig());
    }

    public JSONObject getAdConfig() {
        return get("rankList");
    }

    public int getReadPagePadding() {
        // A top-level key, not a placement. When it is missing the padding is 0 px.
        return DensityUtils.dp2px(config.optInt("readPagePadding", 0));
    }

    /**
     * The ad stand-in: a plain view with the ad label and title; a tap opens the ad's "url".
     */
    static TextView createAdView(final Context context, JSONObject placementConfig) {
        TextView view = new TextView(context);
        String title = placementConfig == null ? "" : placementConfig.optString("title");
        // Example: a title "Sale" gives the ad label, two spaces, then "Sale". An empty or missing
        // title leaves the label alone.
        view.setText(context.getString(R.string.ad_label_txt) + (TextUtils.isEmpty(title) ? "" : "  " + title));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xFFEEEEEE);
        view.setTextColor(0xFF666666);
        setClickTarget(view, placementConfig);
        return view;
    }

    /**
     * Enables or disables the view and all its children (a paused ad takes no taps).
     */
    static void setEnabled(View view, boolean enabled) {
        // Recurses depth-first, so every descendant of a group changes, not just the group itself.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    static void setClickTarget(View view, JSONObject placementConfig) {
        final String url = placementConfig == null ? "" : placementConfig.optString("url");
        // An empty or missing "url" sets a null listener, which also removes a listener set by an
        // earlier call.
        view.setOnClickListener(TextUtils.isEmpty(url) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorUtils.openUrl(v.getContext(), url);
            }
        });
    }
}
