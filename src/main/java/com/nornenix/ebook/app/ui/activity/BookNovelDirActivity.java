/*
 * Shows a book's table of contents as two pager tabs, chapters then bookmarks, and wires both to
 * one SourceSelectListener that opens BookReadActivity. The book comes from the "book" extra. When
 * the book is on the shelf, its saved reading chapter is handed to the chapter list. A
 * "refresh_bookmark_tablayout" event makes the pager and its tabs reload.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.listener.SourceSelectListener;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.fragment.BookmarkListFragment;
import com.nornenix.ebook.app.ui.fragment.ChapterListFragment;
import com.nornenix.ebook.app.utils.EventMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录 of the book in extra "book": chapters and bookmarks; a tap opens the reader there.
 */
public class BookNovelDirActivity extends BaseActivity {

    private Book book;
    private TabPagerAdapter pagerAdapter;

    /**
     * Shared by both fragments: either kind of pick opens the reader with type
     * "detail_new_chapter" and the chosen chapter id.
     */
    private SourceSelectListener selectListener = new SourceSelectListener() {
        @Override
        public void onChapterSelected(String chapterId) {
            Intent intent = new Intent(BookNovelDirActivity.this, BookReadActivity.class);
            intent.putExtra("book", book);
            intent.putExtra("type", "detail_new_chapter");
            intent.putExtra("readChapterId", chapterId);
            startActivity(intent);
        }

        @Override
        public void onChapterSelected(String chapterId, int readPage) {
            // The bookmark's page is dropped here, so the reader opens at the start of the
            // chapter, the same as a chapter tap.
            onChapterSelected(chapterId);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_pager);
        book = (Book) getIntent().getSerializableExtra("book");
        initTopBarOnlyTitle(R.id.screen_toolbar, book.getName());
        ChapterListFragment chapterFragment = new ChapterListFragment();
        BookmarkListFragment bookmarkFragment = new BookmarkListFragment();
        chapterFragment.setChapterSelectListener(selectListener);
        bookmarkFragment.setChapterSelectListener(selectListener);
        // This is null when the book is not on the shelf, and then no current chapter is passed to
        // the chapter list.
        CollectBook collectBook = new BookShelfManager().getCollectBook(book.getId());
        chapterFragment.loadChapters(false, book, collectBook != null ? collectBook.getReadChapterId() : null);
        bookmarkFragment.loadBookmarks(book);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(chapterFragment);
        fragments.add(bookmarkFragment);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), null, null, fragments);
        ViewPager viewPager = (ViewPager) findViewById(R.id.screen_viewpager);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.screen_tablayout)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        if ("refresh_bookmark_tablayout".equals(message.getAction())) {
            // notifyDataSetChanged makes the ViewPager, and the TabLayout linked to it by
            // setupWithViewPager, re-read the pages and their titles.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        // 0 means no options menu; the toolbar keeps only its back arrow.
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
