package com.nornenix.ebook.app.adapter.rv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Array adapter whose rows are ArrayViewHolders. It keeps the data, delivers row and child-view
 * taps with the data position, and asks for more when the last row is shown until stopMore.
 * Callers notify after changing data.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<ArrayViewHolder> {
    protected Context context;
    private final List<T> items = new ArrayList<>();
    private final SparseArray<BaseRecyclerAdapter.InViewClickListener> inViewListeners = new SparseArray<>();
    private OnItemClickListener itemClickListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean moreStopped;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract ArrayViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * The view type of the data row at that position; passed to OnCreateViewHolder.
     */
    protected abstract int itemViewType(int position);

    @Override
    public ArrayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return OnCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return itemViewType(position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final ArrayViewHolder holder, int position) {
        holder.setData(getItem(position));
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(pos);
                    }
                }
            });
        }
        BaseRecyclerAdapter.bindInViewClicks(holder, holder.holder, inViewListeners);
        if (loadMoreListener != null && !moreStopped && position == items.size() - 1) {
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rows before the data. This adapter has none, so adapter and data positions are equal.
     */
    public int getHeaderCount() {
        return 0;
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public List<T> getAllData() {
        return items;
    }

    public void add(T item) {
        items.add(item);
    }

    public void addAll(Collection<? extends T> list) {
        items.addAll(list);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Asks the listener for more each time the last row is bound, until stopMore. Setting it again
     * asks again after a stopMore.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
        this.moreStopped = false;
    }

    /**
     * There are no more pages: stop asking for more.
     */
    public void stopMore() {
        moreStopped = true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * A tap on the child view with this id, in any row, calls the listener with the data position.
     */
    public void setOnInViewClickListener(int viewId, BaseRecyclerAdapter.InViewClickListener listener) {
        inViewListeners.put(viewId, listener);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
