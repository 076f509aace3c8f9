/*
 * Lets the user pick books from the shelf that BookShelfManager returns and hands the picks back
 * to the calling screen. Books passed in through the "books" extra are recorded as already
 * present, and a row whose collect id matches one of them ignores taps. Row taps and checkbox taps
 * both go through the adapter's toggleSelect, whose return value is shown as the count on the
 * finish button. Finishing turns each adapter selection into a Book and returns the list as the
 * "books" result with RESULT_OK; cancelling only clears the selection and keeps the screen open.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.AddBookFormShelfAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddBookFromShelfActivity extends BaseRVActivity<CollectBook> {

    private BookShelfManager collectBookManager;
    private EasyRecyclerView recyclerView;

    private Button finishButton;
    private AddBookFormShelfAdapter adapter;

    /**
     * Books the caller already has, keyed by Book id and filled once in initData. The click
     * handlers look rows up by collect id, so a row is locked only where the caller's Book id
     * equals the shelf entry's collect id, which is the id finish writes into each Book it
     * returns.
     */
    private Map<String, Book> selectedBooks = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_shelf);
        initViews();
        initData();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.add_book_shelf_actionbar, R.string.create_element_add_for_shelf_txt);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        findViewById(R.id.select_cancel_bt).setOnClickListener(clickListener);
        finishButton = (Button) findViewById(R.id.select_finish_bt);
        finishButton.setOnClickListener(clickListener);
        // Sets the label to a zero count before any data loads, so the button reads correctly even
        // if nothing is ever toggled.
        updateSelectCount(0);
    }


    private void initData() {
        collectBookManager = new BookShelfManager();
        // Unchecked cast of the serialized extra; when the extra is missing the result is null and
        // the loop is skipped, leaving no locked rows.
        List<Book> firstSelected = (List<Book>) getIntent().getSerializableExtra("books");
        if (firstSelected != null && firstSelected.size() > 0) {
            for (Book book : firstSelected) {
                selectedBooks.put(book.getId(), book);
            }
        }
        adapter = new AddBookFormShelfAdapter(this);
        adapter.addAll(collectBookManager.getCollectBooks());
        // The adapter receives the same map instance that the click handlers below keep reading.
        adapter.setExistingBooks(selectedBooks);
        initAdapter(recyclerView, adapter, false, false);
        adapter.setOnItemClickListener(this);
        // The checkbox inside each row gets the same guarded toggle as a row tap in onItemClick,
        // so either touch target changes the selection the same way.
        adapter.setOnInViewClickListener(R.id.cb_choose, new BaseRecyclerAdapter.InViewClickListener() {
            @Override
            public void onInViewClick(View parent, View view, Integer position) {
                try {
                    if (!selectedBooks.containsKey(adapter.getItem(position).getCollectId())) {
                        updateSelectCount(adapter.toggleSelect(position));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onEventCallback(EventMessage eventMessage) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * Substitutes the count into the label resource; for example, a toggle returning 3 puts "3"
     * into the finish button's text.
     */
    private void updateSelectCount(int count) {
        try {
            finishButton.setText(getString(R.string.main_select_count_batch, String.valueOf(count)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            // Books already on the target list cannot be toggled
            if (!selectedBooks.containsKey(adapter.getItem(position).getCollectId())) {
                updateSelectCount(adapter.toggleSelect(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the finish and cancel buttons; any other view id falls through to default and
     * does nothing.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.select_finish_bt:
                    // This local list hides the selectedBooks field, which stays unchanged; it
                    // starts empty, so an empty list is still returned when nothing was picked.
                    List<Book> selectedBooks = new ArrayList<>();
                    try {
                        Map<String, CollectBook> resultMap = adapter.getSelectedBooks();
                        if (resultMap.size() > 0) {
                            for (Map.Entry<String, CollectBook> entry : resultMap.entrySet()) {
                                CollectBook collectBook = entry.getValue();
                                // Copies the shelf fields onto a new Book and uses the collect id
                                // as the Book id, the form that is checked against the locked set.
                                Book book = new Book();
                                book.setId(collectBook.getCollectId());
                                book.setName(collectBook.getName());
                                book.setImg(collectBook.getIcon());
                                book.setCName(collectBook.getBookType());
                                book.setAuthor(collectBook.getAuthor());
                                book.setDesc(collectBook.getDesc());
                                book.setLastChapter(collectBook.getLastCapterName());
                                book.setLastChapterId(collectBook.getLastCapterId());
                                book.setFirstChapterId(collectBook.getFirstChapterId());
                                selectedBooks.add(book);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The intent is built outside the try, so RESULT_OK is set and the screen
                    // finishes even when building the list threw part way through.
                    Intent i = new Intent();
                    i.putExtra("books", (Serializable) selectedBooks);
                    setResult(RESULT_OK, i);
                    finish();
                    break;
                case R.id.select_cancel_bt:
                    try {
                        // Clears only the adapter's own selection; the locked set from the extra
                        // is untouched, and the whole list is redrawn so every checkbox resets.
                        adapter.clearSelected();
                        adapter.notifyDataSetChanged();
                        updateSelectCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
