package com.nornenix.ebook.app.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose subclass gives the row layout and binds each row. The base keeps the data
 * and delivers row taps and taps on registered child views. Callers notify after changing data.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private final Context context;
    private final List<T> items = new ArrayList<>();
    private final SparseArray<InViewClickListener> inViewListeners = new SparseArray<>();
    private ItemClickListener itemClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * The row layout; it is also used as the view type.
     */
    public abstract int getLayoutId(int position);

    public abstract void bindData(BaseViewHolder holder, int position, T data);

    @Override
    public int getItemViewType(int position) {
        return getLayoutId(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        bindData(holder, position, items.get(position));
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(v, pos);
                    }
                }
            });
        }
        bindInViewClicks(holder, holder, inViewListeners);
    }

    /**
     * Sets each registered child-view listener on one row. The position is read from row at tap
     * time.
     */
    public static void bindInViewClicks(final RecyclerView.ViewHolder row, BaseViewHolder views,
                                        SparseArray<InViewClickListener> listeners) {
        for (int i = 0; i < listeners.size(); i++) {
            View child = views.getView(listeners.keyAt(i));
            if (child != null) {
                final InViewClickListener listener = listeners.valueAt(i);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = row.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onInViewClick(row.itemView, v, pos);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void addItems(List<? extends T> list) {
        items.addAll(list);
    }

    public void clearItems() {
        items.clear();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * The live list: changes to it change the adapter's data.
     */
    public List<T> getData() {
        return items;
    }

    public T removeItem(int position) {
        return items.remove(position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * A tap on the child view with this id, in any row, calls the listener. Several ids may be
     * registered.
     */
    public void setOnInViewClickListener(int viewId, InViewClickListener listener) {
        inViewListeners.put(viewId, listener);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface InViewClickListener {
        void onInViewClick(View itemView, View clickedView, Integer position);
    }
}
