/*
 * Shows the book's bookmarks in a ListView built in code over the bookmarks list. loadBookmarks
 * may come before the view exists. The book is then only stored, and onActivityCreated loads it
 * later. Reading and deleting run on BookTaskExecutor, and the results are posted back through
 * handler before the list and adapter change. Each load then posts a "refresh_bookmark_tablayout"
 * event so the tab title, with its count from getTabTitle, can be redrawn.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.listener.SourceSelectListener;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.ui.book.ReadSettings.Bookmark;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 书签: the book's bookmarks; a tap opens the marked page, or deletes it in edit mode.
 */
public class BookmarkListFragment extends BaseFragment {

    private final List<Bookmark> bookmarks = new ArrayList<>();
    private ArrayAdapter<Bookmark> adapter;
    private ListView listView;
    private SourceSelectListener listener;
    private Book book;
    /**
     * In edit mode, rows get a delete mark prefix and a tap deletes instead of opening.
     */
    private boolean editMode;
    private boolean night;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<Bookmark>(getActivity(), android.R.layout.simple_list_item_1, bookmarks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The stock row is reused and only its text and colour are changed; text is capped
                // at three lines, so long bookmark content is cut off.
                TextView view = (TextView) super.getView(position, convertView, parent);
                Bookmark bookmark = getItem(position);
                view.setMaxLines(3);
                view.setText((editMode ? ResourceUtils.getString(R.string.bookmark_delete_mark_txt) : "")
                        + bookmark.chapterTitle + "\n" + bookmark.content);
                view.setTextColor(Color.parseColor(night ? "#888888" : "#3F3F3F"));
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the click position indexes bookmarks directly.
                Bookmark bookmark = bookmarks.get(position);
                if (editMode) {
                    delete(bookmark);
                } else if (listener != null) {
                    listener.onChapterSelected(bookmark.chapterId, bookmark.page);
                }
            }
        });
        // Applies a night flag that may have been set before the view was created.
        setNightMode(night);
        return listView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (book != null) {
            loadBookmarks(book);
        }
    }

    public void setChapterSelectListener(SourceSelectListener listener) {
        this.listener = listener;
    }

    public void loadBookmarks(Book book) {
        this.book = book;
        // Without a view there is no adapter to fill yet; the stored book is loaded from
        // onActivityCreated.
        if (listView == null || book == null) {
            return;
        }
        // The id is read here, before the background task, so the task does not depend on the book
        // reference later.
        final String bookId = book.getId();
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Bookmark> list = ReadSettings.getInstance().getBookmarks(bookId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced as a whole, and a null result leaves it empty.
                        bookmarks.clear();
                        if (list != null) {
                            bookmarks.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                        EventMessage message = new EventMessage();
                        message.setAction("refresh_bookmark_tablayout");
                        EventBus.getDefault().post(message);
                    }
                });
            }
        });
    }

    private void delete(final Bookmark bookmark) {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // After the delete, the list is read again from the settings store instead of
                // removing the row locally, so it shows what is actually stored.
                ReadSettings.getInstance().deleteBookmark(book.getId(), bookmark.chapterId, bookmark.page);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBookmarks(book);
                    }
                });
            }
        });
    }

    public void toggleEditMode() {
        editMode = !editMode;
        if (adapter != null) {
            // A redraw adds or removes the delete mark on the visible rows.
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void exitEditMode() {
        if (editMode) {
            toggleEditMode();
        }
    }

    public void setNightMode(boolean night) {
        this.night = night;
        if (listView != null) {
            listView.setBackgroundColor(Color.parseColor(night ? "#333333" : "#E4E0D8"));
            adapter.notifyDataSetChanged();
        }
    }

    public String getTabTitle() {
        // The count is passed into the tab string only when there are bookmarks: 5 bookmarks give
        // "(5)", and none gives "".
        return ResourceUtils.getFormatString(R.string.dir_tab_bookmark_txt, bookmarks.isEmpty() ? "" : "(" + bookmarks.size() + ")");
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
