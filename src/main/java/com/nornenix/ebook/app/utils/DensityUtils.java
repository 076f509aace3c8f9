package com.nornenix.ebook.app.utils;

import android.content.res.Resources;

/**
 * dp to px through the system display metrics, so it works without an Activity.
 */
public class DensityUtils {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
