/*
 * Imports a local text file as a book. parseChapters detects the charset, reads the text and
 * splits it into parallel name and body lists, then chains ChapterBean entries whose ids are list
 * indexes. Progress goes out on EventBus as IMPORT_PROGRESS_ACTION steps. The start chapter is
 * written to ChapterFileCache before the method returns and the rest on BookTaskExecutor, so the
 * reader can open it at once.
 */
package com.nornenix.ebook.app.config;

import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.CharsetDetector;
import com.nornenix.ebook.app.utils.DownloadUtils;
import com.nornenix.ebook.app.utils.EventMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Splits an imported TXT file into chapters (ids "0", "1"...) and stores their text in the
 * chapter file cache.
 */
public class BookParser {

    /**
     * Matches a whole line that, after optional spaces, tabs or full-width spaces, opens with 第, a
     * number in digits or Chinese numerals and a unit such as 章, or opens with one of the fixed
     * heading words. Up to 40 more characters may follow on that line.
     */
    private static final Pattern TITLE = Pattern.compile(
            "^[ \\t\\u3000]*((第[0-9零〇一二两三四五六七八九十百千万]+[章节回卷集部篇])|序章|楔子|引子|前言|番外|尾声|后记)[^\\r\\n]{0,40}$",
            Pattern.MULTILINE);
    private static final int PART_SIZE = 10000;
    private static final BookParser instance = new BookParser();

    public static BookParser getInstance() {
        return instance;
    }

    /**
     * Blocking. The start chapter's text is stored before returning, the others afterwards in the
     * background. Null when the file cannot be read.
     */
    public LinkedList<ChapterBean> parseChapters(final String bookId, String filePath, String bookName, String startChapterId) {
        final List<String> names = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        try {
            // Steps "1", "2" and "3" come before charset detection, before reading and splitting,
            // and before chapter building. A failed read returns null without sending "3".
            post("1");
            String charset = CharsetDetector.detectFile(filePath);
            post("2");
            split(DownloadUtils.readText(new File(filePath), charset), bookName, names, texts);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        post("3");
        LinkedList<ChapterBean> chapters = new LinkedList<>();
        int count = names.size();
        for (int i = 0; i < count; i++) {
            // For three chapters the ids are "0", "1" and "2", the previous ids "", "0" and "1",
            // and the next ids "1", "2" and "-1".
            chapters.add(new ChapterBean(String.valueOf(i), i == 0 ? "" : String.valueOf(i - 1),
                    i == count - 1 ? "-1" : String.valueOf(i + 1), names.get(i), "", i));
        }
        int start = 0;
        try {
            // With 3 chapters, "7" clamps to 2 and "-1" clamps to 0. A null or non-numeric id
            // makes parseInt throw, which leaves start at 0. split always yields at least one
            // chapter, so the index is valid.
            start = Math.max(0, Math.min(count - 1, Integer.parseInt(startChapterId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChapterFileCache.saveChapter(bookId, String.valueOf(start), texts.get(start));
        final int first = start;
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < texts.size(); i++) {
                    if (i != first) {
                        ChapterFileCache.saveChapter(bookId, String.valueOf(i), texts.get(i));
                    }
                }
            }
        });
        return chapters;
    }

    /**
     * By chapter titles; text before the first title becomes a chapter named after the book. A
     * text without titles is cut into parts of about PART_SIZE characters at line ends.
     */
    private static void split(String text, String bookName, List<String> names, List<String> texts) {
        Matcher matcher = TITLE.matcher(text);
        int last = 0;
        String lastName = bookName;
        while (matcher.find()) {
            // Text before this title is stored under the previous name, which is the book name at
            // first. Only that opening text (last == 0) is dropped when blank, so an empty body
            // between two titles still becomes a chapter.
            add(names, texts, lastName, text.substring(last, matcher.start()), last == 0);
            lastName = matcher.group().trim();
            last = matcher.end();
        }
        if (last > 0) {
            add(names, texts, lastName, text.substring(last), false);
            return;
        }
        for (int part = 1; last < text.length(); part++) {
            int end = Math.min(text.length(), last + PART_SIZE);
            int lineEnd = text.indexOf('\n', end);
            // For 25,000 characters with newlines at 10,050 and 20,200, the parts are [0,10051),
            // [10051,20201) and [20201,25000).
            end = lineEnd < 0 || end == text.length() ? text.length() : lineEnd + 1;
            add(names, texts, bookName + " (" + part + ")", text.substring(last, end), false);
            last = end;
        }
        // An empty file still yields one empty chapter named after the book.
        if (names.isEmpty()) {
            add(names, texts, bookName, "", false);
        }
    }

    private static void add(List<String> names, List<String> texts, String name, String body, boolean skipBlank) {
        if (skipBlank && body.trim().isEmpty()) {
            return;
        }
        names.add(name);
        texts.add(body.trim());
    }

    private static void post(String step) {
        EventMessage<String> message = new EventMessage<>();
        message.setAction(AppConstants.IMPORT_PROGRESS_ACTION);
        message.setData(step);
        EventBus.getDefault().post(message);
    }
}
