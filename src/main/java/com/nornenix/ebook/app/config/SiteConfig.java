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
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, R.string.market_not_found_txt);
        }
    }

    /**
     * Share: autoBuyIndex 1 shares the app, 2 the book whose name is bookId.
     */
    public void openBook(Context context, String bookId, int autoBuyIndex) {
        String text = autoBuyIndex == 2
                ? context.getString(R.string.share_book_txt, bookId)
                : context.getString(R.string.share_app_txt, context.getString(R.string.app_name));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_title_txt));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Feedback: opens the server's feedback page with the given text.
     */
    public void openBookByUrl(Context context, String url, String oUrl) {
        ColorUtils.openUrl(context, ApiUrls.getFeedbackUrl(url + oUrl));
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
