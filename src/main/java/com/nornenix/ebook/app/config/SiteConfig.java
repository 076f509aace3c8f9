/*
 * Groups store, sharing, feedback and Discover settings behind one singleton. The Discover values
 * come from app resources and ApiUrls, and the other methods start activities through intents.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.ToastUtils;

/**
 * Distribution settings: the Discover tab, sharing, feedback and the store page.
 */
public class SiteConfig {

    private static final SiteConfig instance = new SiteConfig();

    public static SiteConfig getInstance() {
        return instance;
    }

    public void openMarket(Activity activity) {
        try {
            // The market: scheme opens this package's store page. On a device with no app that
            // handles it, the ActivityNotFoundException is caught and shown as a toast.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, R.string.market_not_found_txt);
        }
    }

    /**
     * Share: shareType 1 shares the app, 2 the book named bookName.
     */
    public void share(Context context, String bookName, int shareType) {
        // Any shareType other than 2, not only 1, shares the app text with the app name filled in.
        String text = shareType == 2
                ? context.getString(R.string.share_book_txt, bookName)
                : context.getString(R.string.share_app_txt, context.getString(R.string.app_name));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick the receiving app every time, even when a default is
        // set.
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_title_txt));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task, or
            // Android throws an exception.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Feedback: opens the server's feedback page with the given text (message then suffix).
     */
    public void sendFeedback(Context context, String message, String suffix) {
        // The message and suffix are joined as they are, with no separator between them.
        ColorUtils.openUrl(context, ApiUrls.getFeedbackUrl(message + suffix));
    }

    public boolean isDiscoverEnabled() {
        return AppContext.getContext().getResources().getBoolean(R.bool.discover_enabled);
    }

    public String getDiscoverTitle() {
        return AppContext.getContext().getString(R.string.discover_title);
    }

    public String getDiscoverType() {
        return AppContext.getContext().getString(R.string.discover_type);
    }

    public String getUrl() {
        return ApiUrls.getDiscoverUrl();
    }
}
