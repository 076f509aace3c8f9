package com.nornenix.ebook.app.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

/**
 * Base for list screens: wires an EasyRecyclerView to a RecyclerArrayAdapter and delivers row taps
 * and pull-to-refresh to the subclass.
 */
public abstract class BaseRVActivity<T> extends BaseActivity
        implements RecyclerArrayAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * With refreshEnabled, pull-to-refresh and setRefreshing(true) call onRefresh. These screens
     * load one page, so loadMoreEnabled adds no paging here.
     */
    protected void initAdapter(EasyRecyclerView recyclerView, RecyclerArrayAdapter<T> adapter,
                               boolean refreshEnabled, boolean loadMoreEnabled) {
        recyclerView.setAdapter(adapter);
        if (refreshEnabled) {
            recyclerView.setRefreshListener(this);
        }
    }

    /**
     * The list asks for new data. The base has nothing to reset; subclasses load here.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public abstract void onItemClick(int position);
}
