/*
 * Shows one ranking's books in a vertical list, fetched page by page through a ClassifyPresenter
 * that answers through the CategoryView callbacks. onCreate reads the Classify extra, builds the
 * list and requests page 1. Scrolling to the bottom requests the next page. The scroll listener
 * and the callbacks share page, hasMore and loading: a request sets loading, either callback
 * clears it, and only a result can allow further paging.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookClassifyListAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.mvp.presenter.ClassifyPresenter;
import com.nornenix.ebook.app.mvp.view.CategoryView;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ToastUtils;

import java.util.List;

/**
 * Books of a rank from the "more" lists (extra "Classify"), paged as the list is scrolled.
 */
public class BookRankListActivity extends BaseActivity implements CategoryView {

    private BookClassifyListAdapter adapter;
    private ClassifyPresenter presenter;
    private Classify classify;
    private int page = 1;
    /**
     * Starts false, so no scroll can page before the first result arrives.
     */
    private boolean hasMore;
    /**
     * Set while a request is pending, so repeated scroll events at the bottom don't send the same
     * page twice.
     */
    private boolean loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_list);
        classify = (Classify) getIntent().getSerializableExtra("Classify");
        initTopBarOnlyTitle(R.id.screen_toolbar, classify.getName());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookClassifyListAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(BookRankListActivity.this, BookDetailActivity.class);
                intent.putExtra("book", adapter.getItem(position));
                AppNavigator.getInstance().startActivity(BookRankListActivity.this, intent);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // when the last row is in view.
                if (hasMore && !loading && !view.canScrollVertically(1)) {
                    page++;
                    load();
                }
            }
        });
        presenter = new ClassifyPresenter(this);
        load();
    }

    private void load() {
        loading = true;
        presenter.loadBookList(classify, page);
    }

    @Override
    public void onBookListResult(List<Book> books, boolean hasMore) {
        loading = false;
        this.hasMore = hasMore;
        // Appends the new page to the rows already shown instead of replacing them.
        adapter.addAll(books);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError() {
        loading = false;
        // Undoes the increment made in onScrolled, so the next bottom scroll asks for the same
        // page again: a failed page 3 sets page back to 2, and the next scroll raises it to 3 once
        // more. Page 1 is never lowered.
        if (page > 1) {
            page--;
        }
        ToastUtils.show(this, R.string.tips_loadfaild_txt);
    }

    @Override
    public void onClassifyResult(List<Classify> classifies) {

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
