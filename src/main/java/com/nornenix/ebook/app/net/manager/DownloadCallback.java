package com.nornenix.ebook.app.net.manager;

import java.io.File;

/**
 * Progress and result of a file download, delivered on the UI thread.
 */
public interface DownloadCallback {

    void onStart();

    void onProgress(long currentSize, long totalSize);

    void onSuccess(File file, String url);

    void onFailure(Exception e, String url);
}
