package com.nornenix.ebook.app.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

/**
 * Fragment base for an EasyRecyclerView list with pull-to-refresh and load-more paging. Load-more
 * is not asked for again while a refresh or a load-more is running.
 */
public abstract class BaseListFragment<T> extends BaseFragment
        implements RecyclerArrayAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private EasyRecyclerView recyclerView;
    private RecyclerArrayAdapter<T> adapter;
    private RecyclerArrayAdapter.OnLoadMoreListener moreListener;
    private boolean loading;

    protected void setupRecyclerView(EasyRecyclerView recyclerView, RecyclerArrayAdapter<T> adapter,
                                     boolean refreshEnabled, boolean loadMoreEnabled) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
        if (refreshEnabled) {
            recyclerView.setRefreshListener(this);
        }
        if (loadMoreEnabled) {
            moreListener = new RecyclerArrayAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!loading) {
                                BaseListFragment.this.onLoadMore();
                            }
                        }
                    });
                }
            };
            adapter.setOnLoadMoreListener(moreListener);
            // New rows end the running load, so the next end of the list asks again.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    loading = false;
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    loading = false;
                }
            });
        }
    }

    /**
     * Starts again from the first page: load-more is asked for again after a stopMore.
     */
    @Override
    public void onRefresh() {
        loading = true;
        if (moreListener != null) {
            adapter.setOnLoadMoreListener(moreListener);
        }
    }

    /**
     * The end of the list was reached; subclasses load the next page here.
     */
    public void onLoadMore() {
        loading = true;
    }

    /**
     * After a failed load: stops the refresh indicator and lets load-more ask again.
     */
    protected void finishLoading() {
        loading = false;
        recyclerView.setRefreshing(false);
    }

    @Override
    public abstract void onItemClick(int position);
}
