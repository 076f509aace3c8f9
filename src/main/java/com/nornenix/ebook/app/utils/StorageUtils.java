package com.nornenix.ebook.app.utils;

import android.content.Context;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

/**
 * Storage paths.
 */
public class StorageUtils {

    /**
     * Root of the cached chapter files, without a trailing "/": the app's external files folder
     * (internal files folder when no external storage is mounted) plus "book".
     */
    public static String getBookCachePath() {
        Context context = AppContext.getContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return new File(root, "book").getAbsolutePath();
    }
}
