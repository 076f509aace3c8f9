package com.nornenix.ebook.app.listener;

/**
 * A chapter (at page 0) or a bookmark (chapter and page) chosen in the reader's drawer lists.
 */
public interface SourceSelectListener {
    void onChapterSelected(String chapterId);

    void onChapterSelected(String chapterId, int readPage);
}
