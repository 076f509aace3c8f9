/*
 * Shows the book's chapter list in a ListView built in code, with the current chapter coloured and
 * scrolled to. Chapters are read or fetched on BookTaskExecutor and handed back through handler.
 * loadedBookId lets a repeat call for the same book skip the fetch. The reversed flag is applied
 * to the list itself, so any fresh list is reversed again to match. Each finished load posts
 * "refresh_bookmark_tablayout" so the tab title's chapter count can be redrawn.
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
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.listener.SourceSelectListener;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 目录: the book's chapters; a tap selects a chapter, the current one is marked.
 */
public class ChapterListFragment extends BaseFragment {

    private final List<ChapterBean> chapters = new ArrayList<>();
    private ArrayAdapter<ChapterBean> adapter;
    private ListView listView;
    private SourceSelectListener listener;
    private Book book;
    /**
     * Id of the book whose chapters are in the list; it is set only after a non-null result, so a
     * failed load is tried again next time.
     */
    private String loadedBookId;
    private String currentChapterId;
    /**
     * True when the list is held newest-last-first; setSortOrder and load keep chapters in this
     * order.
     */
    private boolean reversed;
    private boolean night;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<ChapterBean>(getActivity(), android.R.layout.simple_list_item_1, chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ChapterBean chapter = getItem(position);
                view.setText(chapter.getName());
                // Chapters are matched by oid; a chapter with a null oid is never marked as
                // current.
                if (chapter.getOid() != null && chapter.getOid().equals(currentChapterId)) {
                    view.setTextColor(ResourceUtils.getColor(R.color.colorPrimary));
                } else {
                    view.setTextColor(Color.parseColor(night ? "#888888" : "#3F3F3F"));
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The click position indexes chapters directly, so it follows the displayed
                    // order, reversed or not.
                    listener.onChapterSelected(chapters.get(position).getOid());
                }
            }
        });
        setNightMode(night);
        return listView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (book != null) {
            load(false);
        }
    }

    public void setChapterSelectListener(SourceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the book's chapters with currentChapterId marked; the list is fetched again when
     * reload is set or the book changed.
     */
    public void loadChapters(boolean reload, Book book, String currentChapterId) {
        this.book = book;
        this.currentChapterId = currentChapterId;
        if (listView != null && book != null) {
            load(reload);
        }
    }

    private void load(final boolean reload) {
        final String bookId = book.getId();
        // The same book without reload only re-marks and scrolls; a null book id always fetches.
        if (!reload && bookId != null && bookId.equals(loadedBookId)) {
            showCurrent();
            return;
        }
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ReadSettings settings = ReadSettings.getInstance();
                // A reload skips the held chapters and fetches. If the fetch returns null, the
                // held list is used as a fallback.
                List<ChapterBean> held = reload ? null : settings.getChapters(bookId);
                if (held == null) {
                    held = settings.fetchChapters(bookId);
                }
                final List<ChapterBean> list = held != null ? held : settings.getChapters(bookId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chapters.clear();
                        if (list != null) {
                            chapters.addAll(list);
                            loadedBookId = bookId;
                        }
                        // The stored list is in book order, so it is flipped here when the
                        // reversed order is active.
                        if (reversed) {
                            Collections.reverse(chapters);
                        }
                        showCurrent();
                        EventMessage message = new EventMessage();
                        message.setAction("refresh_bookmark_tablayout");
                        EventBus.getDefault().post(message);
                    }
                });
            }
        });
    }

    private void showCurrent() {
        adapter.notifyDataSetChanged();
        // Scrolls to the first chapter whose oid matches; if none matches, the position is left as
        // it is.
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getOid() != null && chapters.get(i).getOid().equals(currentChapterId)) {
                listView.setSelection(i);
                break;
            }
        }
    }

    /**
     * 0: book order, 1: reversed.
     */
    public void setSortOrder(int order) {
        // The list is flipped only when the order actually changes, so calling 1 twice does not
        // undo the reversal. Any value other than 1 means book order.
        if (reversed != (order == 1)) {
            reversed = order == 1;
            Collections.reverse(chapters);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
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
        return ResourceUtils.getFormatString(R.string.dir_tab_chapter_txt, chapters.isEmpty() ? "" : "(" + chapters.size() + ")");
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
