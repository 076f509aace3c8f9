package com.nornenix.ebook.app.ui.book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Paginated chapters (chapter id to pages, one Vector of lines per page) of the book being read.
 * The store is process-wide, so every reader instance sees the same pages.
 */
public class ChapterManager {

    private static final Map<String, List<Vector>> PAGES = new HashMap<>();
    private static final Pattern JUNK = Pattern.compile("(?i).*(https?://|www\\.).*|[\\p{P}\\p{S}\\s]*");
    private static String bookId;

    /**
     * Pages belong to one book: switching to another drops the old book's pages.
     */
    public void setBook(String id) {
        synchronized (PAGES) {
            if (id != null && !id.equals(bookId)) {
                PAGES.clear();
                bookId = id;
            }
        }
    }

    public void putPages(String chapterId, List<Vector> pages) {
        synchronized (PAGES) {
            PAGES.put(chapterId, pages);
        }
    }

    public List<Vector> getPages(String chapterId) {
        synchronized (PAGES) {
            return PAGES.get(chapterId);
        }
    }

    public int getPageCount(String chapterId) {
        List<Vector> pages = getPages(chapterId);
        return pages == null ? 0 : pages.size();
    }

    /**
     * Text of a page (1-based; 0 is the first page), paragraphs ending in "\n"; "" when not loaded.
     */
    public String getPageText(String chapterId, int page) {
        List<Vector> pages = getPages(chapterId);
        if (pages == null || pages.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Object line : pages.get(Math.min(Math.max(page, 1), pages.size()) - 1)) {
            text.append(line);
        }
        return text.toString();
    }

    public void removeChapter(String chapterId) {
        synchronized (PAGES) {
            PAGES.remove(chapterId);
        }
    }

    public void clear() {
        synchronized (PAGES) {
            PAGES.clear();
        }
    }

    /**
     * False for scraped junk: lines carrying a web address, or made of punctuation only.
     */
    public static boolean isValidParagraph(String paragraph) {
        return !JUNK.matcher(paragraph).matches();
    }
}
