/*
 * Shows the stored footprint records, read off the UI thread through BookDetailModel and handed to
 * the adapter on the UI thread. When the list is non-empty and the footprint native ad is enabled,
 * a placeholder Footprint carrying AppConstants.FOOTPRINT_AD_ID is inserted as an ad slot. Taps on
 * that slot are ignored; any other tap opens BookDetailActivity with a Book rebuilt from the
 * record. The adapter's ads follow the activity's resume, pause and destroy.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.MyFootprintAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的足迹: the books whose detail page was viewed (saved by BookDetailModel.saveBook).
 */
public class MyFootprintActivity extends BaseActivity {

    private MyFootprintAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_list);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.footprint_title_txt);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyFootprintAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Footprint footprint = adapter.getItem(position);
                // The ad placeholder has no book behind it, so a tap on it opens nothing.
                if (AppConstants.FOOTPRINT_AD_ID.equals(footprint.getNovelId())) {
                    return;
                }
                // Only id, name and cover image are copied; BookDetailActivity gets nothing else
                // from the footprint.
                Book book = new Book();
                book.setId(footprint.getNovelId());
                book.setName(footprint.getName());
                book.setImg(footprint.getIcon());
                Intent intent = new Intent(MyFootprintActivity.this, BookDetailActivity.class);
                intent.putExtra("book", book);
                AppNavigator.getInstance().startActivity(MyFootprintActivity.this, intent);
            }
        });
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Footprint> footprints = new ArrayList<>();
                // A null result is treated as no footprints.
                List<Footprint> saved = new BookDetailModel().getFootprints();
                if (saved != null) {
                    footprints.addAll(saved);
                }
                // An empty history gets no ad, so the screen never shows an ad on its own.
                if (footprints.size() > 0 && AdManager.getInstance().isEnabled(AdManager.getInstance().getFootprintNativeAd())) {
                    // The ad goes at index min(2, size). With 5 footprints it becomes the third
                    // row; with 1 footprint it is appended as the second row.
                    footprints.add(Math.min(2, footprints.size()),
                            new Footprint(AppConstants.FOOTPRINT_AD_ID, null, null, null, null, null));
                }
                // The adapter is only touched on the UI thread, and the list is handed over once
                // it is complete.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addAll(footprints);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with pauseAds in onPause, so ad views only run while the screen is in the
        // foreground.
        adapter.resumeAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.pauseAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.releaseAds();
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
