/*
 * Shows book categories in a two-column grid and opens the book list for the tapped one.
 * ClassifyPresenter loads the categories and calls back onClassifyResult, which replaces the
 * adapter's contents. A tap reads the category at that position and starts
 * BookListCategoryActivity with its name as "title" and its id as "categoryId". The other
 * CategoryView callbacks and the toolbar menu hooks do nothing here.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookClassifyAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.mvp.presenter.ClassifyPresenter;
import com.nornenix.ebook.app.mvp.view.CategoryView;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;

import java.util.List;

public class CategoryActivity extends BaseActivity implements CategoryView {

    private RecyclerView recyclerView;
    private ClassifyPresenter presenter;
    private BookClassifyAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_city_classify);
        initViews();
        loadData();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_category_toolbar, R.string.main_tab_book_city_category_txt);
        recyclerView = (RecyclerView) findViewById(R.id.category_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The grid's size does not depend on its items, letting RecyclerView skip re-measuring it
        // when the data changes.
        recyclerView.setHasFixedSize(true);
    }

    private void loadData() {
        presenter = new ClassifyPresenter(this);
        adapter = new BookClassifyAdapter(this);
        // The adapter is attached before the load starts, so the presenter's result always has a
        // list to fill.
        recyclerView.setAdapter(adapter);
        presenter.loadClassify();

        adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // Position comes from the adapter's own click, so the item read is the one
                    // shown; a null item opens nothing.
                    Classify classify = adapter.getItem(position);
                    if (classify != null) {
                        Intent categoryIntent = new Intent(CategoryActivity.this, BookListCategoryActivity.class);
                        categoryIntent.putExtra("title", classify.getName());
                        categoryIntent.putExtra("categoryId", classify.getId());
                        AppNavigator.getInstance().startActivity(CategoryActivity.this, categoryIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void showError() {

    }

    @Override
    public void onClassifyResult(List<Classify> classifies) {
        try {
            // Clears before adding so a repeated load replaces the list instead of appending; a
            // null result leaves the grid empty.
            adapter.clear();
            if (classifies != null) {
                adapter.addAll(classifies);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBookListResult(List<Book> books, boolean hasMore) {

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
}
