/*
 * Requests the promotion once per load call. The answer arrives in ResponseCallback, and onSuccess
 * shows a dialog only when there is a "data" object with non-empty content and the activity is
 * still alive. onSuccess passes that data object to show, which fills a DialogTips with its title
 * and message and picks the buttons by whether a url is present.
 */
package com.nornenix.ebook.app.data.loader;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import org.json.JSONObject;

/**
 * Loads the launch promotion ({"status":1,"data":{"title","content","url"}}) and shows it in a
 * dialog; "open" goes to its url. No data or a failed request shows nothing.
 */
public class PromotionLoader {

    public PromotionLoader() {
    }

    public void load(final Activity activity) {
        ApiRequestManager.request(activity, ApiRequestManager.HttpMethod.get)
                .url(ApiUrls.getPromotionUrl())
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // The isFinishing check keeps the dialog off an activity that closed while
                        // the request was in flight.
                        if (data != null && !TextUtils.isEmpty(data.optString("content")) && !activity.isFinishing()) {
                            show(activity, data);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.w("PromotionLoader", "no promotion: " + error);
                    }
                });
    }

    private void show(final Activity activity, JSONObject data) {
        final String url = data.optString("url");
        DialogTips dialog = new DialogTips(activity);
        dialog.setTitleText(data.optString("title"));
        dialog.setMessage(data.optString("content"));
        // With no url there is nothing to open, so only the confirm listener is cleared. With a
        // url, the cancel listener is cleared and the confirm button gets the open text and opens
        // the captured url through ColorUtils.openUrl.
        if (TextUtils.isEmpty(url)) {
            dialog.setConfirmListener(null);
        } else {
            dialog.setCancelListener(null);
            dialog.setConfirmButton(ResourceUtils.getString(R.string.util_promotion_open_txt), new DialogTips.DialogConfirmListener() {
                @Override
                public void onConfirm() {
                    ColorUtils.openUrl(activity, url);
                }
            });
        }
        dialog.show();
    }
}
