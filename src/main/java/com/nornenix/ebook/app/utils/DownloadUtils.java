/*
 * Network and file IO with no threading of its own. downloadFile fetches through the shared OkHttp
 * client from HttpClientHolder and streams the body to disk via copy. readText loads a whole file
 * into a string, and copy moves bytes until the input ends, then closes both streams. Every call
 * blocks until the transfer finishes.
 */
package com.nornenix.ebook.app.utils;

import com.nornenix.ebook.app.net.HttpClientHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking download and text-read helpers; call them off the UI thread.
 */
public class DownloadUtils {

    /**
     * Downloads url into dest. Returns false, and leaves no partial file, on any failure.
     */
    public static boolean downloadFile(String url, File dest) {
        Response response = null;
        try {
            response = HttpClientHolder.getInstance().getClient()
                    .newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx answer or a missing body returns false before dest is opened, so an
            // existing file stays as it was.
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            copy(response.body().byteStream(), new FileOutputStream(dest));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever copy wrote before the failure. A failure during the request itself
            // also deletes an existing dest.
            dest.delete();
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public static String readText(File file, String encoding) throws IOException {
        InputStream in = new FileInputStream(file);
        // The loop stops once the buffer is full or the stream ends, so only the first
        // file.length() bytes, as measured before reading, are decoded.
        byte[] data = new byte[(int) file.length()];
        try {
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
        } finally {
            in.close();
        }
        return new String(data, encoding);
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
