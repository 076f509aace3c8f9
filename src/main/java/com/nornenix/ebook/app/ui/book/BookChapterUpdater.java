package com.nornenix.ebook.app.ui.book;

/**
 * Chapter-source reset for the change-source screen.
 */
public class BookChapterUpdater {

    /**
     * Back to the chapter's default source: drops the cached text of another source, so the
     * reader loads the chapter from the book server again.
     */
    public static void resetChapter(String bookId, String chapterId) {
        ChapterFileCache.deleteChapter(bookId, chapterId);
    }
}
