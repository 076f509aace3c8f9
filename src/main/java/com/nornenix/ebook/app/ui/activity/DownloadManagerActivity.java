/*
 * Lists each subdirectory of the book cache path with a display name and its total size, and
 * deletes a chosen directory after a confirmation dialog. Scanning and deleting run on the
 * single-thread BookTaskExecutor. The scan builds fresh lists off the UI thread and swaps them
 * into the fields on the UI thread. cacheDirs, names and the adapter rows are filled in the same
 * order, so one list position indexes all three.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.FileSizeFormatter;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.StorageUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存管理: the books with cached chapters and their size; a tap deletes a book's cache.
 */
public class DownloadManagerActivity extends BaseActivity {

    private ArrayAdapter<String> adapter;
    /**
     * Kept parallel to names and to the adapter rows; written only on the UI thread.
     */
    private final List<File> cacheDirs = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_listview);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.cache_manager_title_txt);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.screen_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                showTipsDialog(DownloadManagerActivity.this, ResourceUtils.getFormatString(R.string.cache_delete_tips_txt,
                        names.get(position)), new DialogTips.DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // position picks the directory held at that index when the user confirms.
                        deleteCache(cacheDirs.get(position));
                    }
                }, null, true);
            }
        });
        loadCaches();
    }

    private void loadCaches() {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<File> dirs = new ArrayList<>();
                final List<String> dirNames = new ArrayList<>();
                final List<String> rows = new ArrayList<>();
                // listFiles returns null when the path is missing or unreadable; the loop
                // condition then treats it as empty.
                File[] files = new File(StorageUtils.getBookCachePath()).listFiles();
                BookShelfManager shelfManager = new BookShelfManager();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // The directory name is looked up as a shelf book id; when no shelf book
                        // matches, the directory name itself is shown.
                        CollectBook book = shelfManager.getCollectBook(files[i].getName());
                        String name = book != null ? book.getName() : files[i].getName();
                        dirs.add(files[i]);
                        dirNames.add(name);
                        // Row text is the name, two spaces, then the formatted size.
                        rows.add(name + "  " + FileSizeFormatter.format(sizeOf(files[i])));
                    }
                }
                // The adapter and the fields change only here, on the UI thread, after the scan
                // has finished on the background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cacheDirs.clear();
                        cacheDirs.addAll(dirs);
                        names.clear();
                        names.addAll(dirNames);
                        adapter.clear();
                        adapter.addAll(rows);
                    }
                });
            }
        });
    }

    private long sizeOf(File file) {
        // Only files add their own length; a directory counts as the sum of its children, found
        // recursively.
        long size = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += sizeOf(children[i]);
        }
        return size;
    }

    private void deleteCache(final File dir) {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                delete(dir);
                // loadCaches queues its scan on the same single executor thread, so the scan runs
                // after this task and no longer sees the deleted directory.
                loadCaches();
            }
        });
    }

    private void delete(File file) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
