/*
 * Hands out the app's working folders and creates each one on every call before returning it. zip
 * and unzip sit under the internal cache, download sits under external app storage (or internal
 * files when that is unavailable), and font sits inside download.
 */
package com.nornenix.ebook.app.net.manager;

import android.content.Context;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

/**
 * The app's working folders; each exists when returned.
 */
public class DownloadDirManager {

    private static final DownloadDirManager instance = new DownloadDirManager();

    public static DownloadDirManager getInstance() {
        return instance;
    }

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        // The mkdirs result is ignored; it is false when the folder already exists as well as when
        // creation fails.
        dir.mkdirs();
        return dir;
    }

    public File getZipCacheDir() {
        return dir(AppContext.getContext().getCacheDir(), "zip");
    }

    public File getUnzipDir() {
        return dir(AppContext.getContext().getCacheDir(), "unzip");
    }

    public String getDownloadDir() {
        Context context = AppContext.getContext();
        // getExternalFilesDir returns null when shared storage is not available, hence the
        // fallback.
        File base = context.getExternalFilesDir(null);
        return dir(base != null ? base : context.getFilesDir(), "download").getAbsolutePath();
    }

    public File getFontDir() {
        return dir(new File(getDownloadDir()), "font");
    }
}
