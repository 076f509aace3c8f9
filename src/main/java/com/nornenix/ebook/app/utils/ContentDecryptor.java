package com.nornenix.ebook.app.utils;

import android.text.TextUtils;

/**
 * Cleans chapter text scraped from another source with that source's regex rule.
 */
public class ContentDecryptor {

    /**
     * Replaces every match of regRule with replacement (null means remove). An empty rule leaves
     * the content unchanged.
     */
    public static String decrypt(String content, String regRule, String replacement) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(regRule)) {
            return content;
        }
        return content.replaceAll(regRule, replacement == null ? "" : replacement);
    }
}
