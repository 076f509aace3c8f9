/*
 * Shows the stored News rows that are not marked deleted, in reverse of their stored order, and
 * reloads them when a news sync reports it has finished. onCreate starts one such sync right after
 * the first local load. Tapping an unread item saves it as read, and the all-read check then runs
 * over every item held by the adapter.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.MyNewsAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 我的消息: the stored messages, newest first, synced on opening; a tap marks one read.
 */
public class MyNewsActivity extends BaseActivity {

    private MyNewsAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_list);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.news_title_txt);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyNewsAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                markRead(adapter.getItem(position));
            }
        });
        // The local rows show at once; the sync's finish event later triggers a second load with
        // whatever the sync stored.
        loadNews();
        AppHelper.syncNews(false);
    }

    private void loadNews() {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<News> news = new ArrayList<>();
                for (News item : DataSupport.findAll(News.class)) {
                    // The delete flag is compared as the string "false", so any other value,
                    // including null, hides the item.
                    if ("false".equals(item.getDelete())) {
                        news.add(item);
                    }
                }
                // Reversing the findAll order puts the last stored message at the top.
                Collections.reverse(news);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first lets the reload after a sync replace the list rather than
                        // append to it.
                        adapter.clear();
                        adapter.addAll(news);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Once nothing is unread, MainActivity's message marks are cleared.
     */
    private void markRead(News news) {
        // An already-read item causes no save and no event.
        if (news.isRead()) {
            return;
        }
        news.setRead(true);
        news.save();
        adapter.notifyDataSetChanged();
        // Any unread item left ends the method before the event, so the event is posted only when
        // every shown item is read.
        for (News item : adapter.getAllData()) {
            if (!item.isRead()) {
                return;
            }
        }
        EventMessage<Boolean> message = new EventMessage<>();
        message.setAction(AppConstants.NEWS_NEW_MESSAGE_EVENT);
        message.setData(false);
        EventBus.getDefault().post(message);
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        // Other events are ignored here.
        if (AppConstants.NEWS_SYNC_FINISHED_EVENT.equals(message.getAction())) {
            loadNews();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
