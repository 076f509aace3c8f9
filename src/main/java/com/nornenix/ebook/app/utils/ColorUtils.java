package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.nornenix.ebook.app.bean.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixed static helpers (view capture, paging, URL opening, file MD5, colour text), kept under the
 * name their callers use.
 */
public class ColorUtils {

    private static final int BOOKS_PER_PAGE = 3;

    /**
     * The view as currently drawn, or null before it has been laid out.
     */
    public static Bitmap captureView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * pageCount consecutive pages of up to three books each.
     */
    public static List<List<Book>> splitList(List<Book> books, int pageCount) {
        List<List<Book>> pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            int from = i * BOOKS_PER_PAGE;
            if (from >= books.size()) {
                break;
            }
            int to = Math.min(from + BOOKS_PER_PAGE, books.size());
            pages.add(new ArrayList<>(books.subList(from, to)));
        }
        return pages;
    }

    /**
     * Opens a banner ad's target in the browser.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUtils.formatUrl(url)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Lower-case hex MD5 of the file, or null when the file is missing or unreadable.
     */
    public static String getFileMd5(String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A colour resource as "#RRGGBB".
     */
    public static String getHexColor(int colorRes) {
        return String.format("#%06X", ResourceUtils.getColor(colorRes) & 0xFFFFFF);
    }
}
