package com.nornenix.ebook.app.data.manager;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * The one shelf store: CollectBook rows keyed by collectId (the book id, or the path hash of a
 * local import), with the shelf-size limit.
 */
public class BookShelfManager {

    /** Most books the shelf holds. */
    public static final int MAX_SHELF_BOOKS = 100;

    public BookShelfManager() {
    }

    /**
     * The shelf record of that id, or null when the book is not on the shelf.
     */
    public CollectBook getCollectBook(String collectId) {
        if (TextUtils.isEmpty(collectId)) {
            return null;
        }
        return DataSupport.where("collectId = ?", collectId).findFirst(CollectBook.class);
    }

    public CollectBook findByNameAndAuthor(String name, String author) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (TextUtils.isEmpty(author)) {
            return DataSupport.where("name = ?", name).findFirst(CollectBook.class);
        }
        return DataSupport.where("name = ? and author = ?", name, author).findFirst(CollectBook.class);
    }

    /**
     * All shelf records, the pinned first (the latest pinned first), then the latest added first.
     */
    public List<CollectBook> getCollectBooks() {
        return DataSupport.order("stickTime desc, id desc").find(CollectBook.class);
    }

    /**
     * True, after telling the user, when the shelf is full and no book may be added. flag is
     * passed by the callers (false before caching, true when adding on exit); both get the same
     * notice.
     */
    public boolean checkShelfLimit(Context context, boolean flag) {
        if (DataSupport.count(CollectBook.class) < MAX_SHELF_BOOKS) {
            return false;
        }
        ToastUtils.show(context, ResourceUtils.getFormatString(R.string.util_shelf_full_txt, String.valueOf(MAX_SHELF_BOOKS)));
        return true;
    }

    /**
     * Adds the book with no reading position. notify posts the shelf-changed event.
     */
    public void addToShelf(Context context, Book book, boolean notify) {
        addToShelf(context, book, "", "", 0, notify);
    }

    /**
     * Adds the book with its reading position: chapter id, that chapter's name, page. A book
     * already on the shelf, or a full shelf, adds nothing.
     */
    public void addToShelf(Context context, Book book, String chapterId, String sourceName, int readPage, boolean notify) {
        if (getCollectBook(book.getId()) != null || checkShelfLimit(context, false)) {
            return;
        }
        CollectBook collectBook = new CollectBook();
        collectBook.setCollectId(book.getId());
        collectBook.setName(book.getName());
        collectBook.setIcon(book.getImg());
        collectBook.setBookType(book.getCName());
        collectBook.setAuthor(book.getAuthor());
        collectBook.setDesc(book.getDesc());
        collectBook.setLastCapterId(book.getLastChapterId());
        collectBook.setLastCapterName(book.getLastChapter());
        collectBook.setFirstChapterId(book.getFirstChapterId());
        String updateTime = book.getLastTime();
        collectBook.setLastUpdateTime(TextUtils.isEmpty(updateTime) ? book.getUpdateTime() : updateTime);
        collectBook.setReadChapterId(chapterId);
        collectBook.setReadChapterName(sourceName);
        collectBook.setReadPage(readPage);
        collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
        collectBook.setStickTime("");
        collectBook.setNew(false);
        collectBook.setLoginName("");
        collectBook.setFileType(0);
        collectBook.save();
        if (notify) {
            ResourceUtils.notifyBookShelfChanged();
        }
    }

    /**
     * Saves a prepared local-import record. Returns false when the book is on the shelf (added
     * now or before), true when it was refused because the shelf is full.
     */
    public boolean addBook(Context context, CollectBook book) {
        if (getCollectBook(book.getCollectId()) != null) {
            return false;
        }
        if (checkShelfLimit(context, false)) {
            return true;
        }
        book.save();
        return false;
    }

    public void removeFromShelf(Context context, String bookId) {
        DataSupport.deleteAll(CollectBook.class, "collectId = ?", bookId);
    }
}
