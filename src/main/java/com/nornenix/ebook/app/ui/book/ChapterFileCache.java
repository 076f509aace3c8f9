/*
 * Maps a book id and chapter id to a text file under the book cache directory, and tests, deletes,
 * reads and writes that file. loadChapter reads through the cache: it returns non-empty cached
 * text, otherwise makes a blocking JSON request, takes the "content" string of its "data" object,
 * writes that text back with saveChapter and returns it. Read and write errors are printed and
 * swallowed, so callers see null text or a missing file instead of an exception.
 */
package com.nornenix.ebook.app.ui.book;

import android.text.TextUtils;

import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.utils.DownloadUtils;
import com.nornenix.ebook.app.utils.FileSizeFormatter;
import com.nornenix.ebook.app.utils.StorageUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Chapter text files of a book, UTF-8, at &lt;book cache&gt;/&lt;bookId&gt;/1/&lt;chapterId&gt;.txt.
 */
public class ChapterFileCache {

    static File getBookDir(String bookId) {
        return new File(StorageUtils.getBookCachePath(), bookId);
    }

    /**
     * Example: book "b7" and chapter "c3" map to <book cache>/b7/1/c3.txt.
     */
    static File getChapterFile(String bookId, String chapterId) {
        return new File(new File(getBookDir(bookId), "1"), chapterId + ".txt");
    }

    public static boolean hasChapter(String bookId, String chapterId) {
        return getChapterFile(bookId, chapterId).exists();
    }

    public static boolean deleteChapter(String bookId, String chapterId) {
        return getChapterFile(bookId, chapterId).delete();
    }

    /**
     * The cached text, or null when the chapter is not cached.
     */
    public static String readChapter(String bookId, String chapterId) {
        File file = getChapterFile(bookId, chapterId);
        return file.exists() ? readText(file) : null;
    }

    public static void saveChapter(String bookId, String chapterId, String text) {
        try {
            // The write uses the parent directory and file name of getChapterFile, so hasChapter
            // and readChapter find the file afterwards; a failed write only prints its stack
            // trace.
            FileSizeFormatter.writeFile(getChapterFile(bookId, chapterId).getParent(), chapterId + ".txt", text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The chapter text from the cache or, when not cached, from the book server (then cached).
     * Blocking; null when neither has it.
     */
    public static String loadChapter(String bookId, String chapterId) {
        String text = readChapter(bookId, chapterId);
        // A cached file with empty text counts as uncached, so the chapter is fetched again.
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        JSONObject result = ApiRequestManager.requestJson(ApiUrls.chapterUrl(bookId, chapterId), false);
        // A null response, a missing "data" object or a missing "content" all end in empty text
        // and a null return.
        JSONObject data = result == null ? null : result.optJSONObject("data");
        text = data == null ? null : data.optString("content");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Only non-empty server text is written to the cache.
        saveChapter(bookId, chapterId, text);
        return text;
    }

    static String readText(File file) {
        try {
            // Any read error gives null, which readChapter passes on as if the chapter were not
            // cached.
            return DownloadUtils.readText(file, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
