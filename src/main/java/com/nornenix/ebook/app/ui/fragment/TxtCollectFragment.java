/*
 * Shows two lists of CacheBean rows stored through LitePal, told apart by the url column:
 * collected sites and browsing history. Each onResume queries both on BookTaskExecutor and posts
 * the results to handler, the collect list after 200 ms and the history list after 300 ms. The
 * collect list shows the newest 3 rows until the more row is tapped, which raises loadLimit to 30
 * until the view is created again. Clear buttons and per-row delete buttons remove rows from both
 * the adapter and the database. While either list has a swipe menu open, page clicks and scrolling
 * are blocked through hasSwipeOpen.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.DownloadHistoryAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.MyNestedScrollView;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.swipe.SwipeMenuRecyclerView;

import java.util.List;

import org.litepal.crud.DataSupport;

public class TxtCollectFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Number of collect rows to fetch: 3 from initAdapters, 30 once the more row is tapped.
     * loadCollects copies it before querying, and its posted runnable compares the copy again, so
     * a result fetched under an older limit is dropped.
     */
    private int loadLimit;
    /**
     * Set for the length of one loadData run on the executor; a run that starts while it is set
     * returns without querying.
     */
    private boolean loading;
    private LinearLayout moreLayout;
    private SwipeMenuRecyclerView collectList;
    private DownloadHistoryAdapter collectAdapter;
    private SwipeMenuRecyclerView historyList;
    private DownloadHistoryAdapter historyAdapter;
    private MyNestedScrollView scrollView;

    public static TxtCollectFragment newInstance() {
        return new TxtCollectFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_txt_collect, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initAdapters();
    }

    private void initViews() {
        scrollView = (MyNestedScrollView) getView().findViewById(R.id.fragment_txt_scrollview);
        // Returning true consumes the touch, so the scroll view does not scroll while a swipe menu
        // is open in either list.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return hasSwipeOpen();
            }
        });
        collectList = (SwipeMenuRecyclerView) getView().findViewById(R.id.fragment_txt_collect_recyclerview);
        collectList.setHasFixedSize(true);
        collectList.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        collectList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        collectList.setDispatchTouch(true);

        historyList = (SwipeMenuRecyclerView) getView().findViewById(R.id.fragment_txt_collect_history_recyclerview);
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        historyList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        historyList.setDispatchTouch(true);

        moreLayout = (LinearLayout) getView().findViewById(R.id.fragment_txt_collect_more_layout);
        moreLayout.setOnClickListener(this);

        getView().findViewById(R.id.fragment_txt_collect_clear).setOnClickListener(this);
        getView().findViewById(R.id.fragment_txt_history_clear).setOnClickListener(this);
    }

    private void initAdapters() {
        // The second argument 1 marks the collect list and 2 the history list; the listeners get
        // the same numbers and use them to pick the adapter they read from.
        collectAdapter = new DownloadHistoryAdapter(getActivity(), 1);
        collectList.setAdapter(collectAdapter);
        collectAdapter.setOnItemClickListener(new CollectItemClickListener(1));
        collectAdapter.setOnInViewClickListener(R.id.item_txt_download_history_delete,
                new CollectItemChildClickListener(1));

        historyAdapter = new DownloadHistoryAdapter(getActivity(), 2);
        historyList.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(new CollectItemClickListener(2));
        historyAdapter.setOnInViewClickListener(R.id.item_txt_download_history_delete,
                new CollectItemChildClickListener(2));

        // Counted once, here on the main thread, and not again on resume. With 5 collected rows
        // the more row shows; with 3 or fewer it stays hidden, matching the initial limit of 3 set
        // below.
        int count = DataSupport.where("url = ?", "SP_WEBVIEW_WEBSITE_COLLECT_KEY")
                .count(CacheBean.class);

        moreLayout.setVisibility(count > 3 ?  View.VISIBLE : View.GONE);
        loadLimit = 3;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so rows added while another screen was open appear when the user
        // comes back.
        loadData();
    }

    private void loadData(){
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // loading is cleared as soon as both queries return, while the adapter updates
                // they posted may still be waiting in handler.
                if(loading){
                    return;
                }
                loading = true;
                loadCollects();
                loadHistory();
                loading = false;
            }
        });
    }

    private void loadCollects(){
        try {
            // Copied so that the posted runnable can tell whether loadLimit changed after this
            // query ran.
            final int limit = loadLimit;
            final List<CacheBean> caches = DataSupport.order("id desc")
                    .where("url = ?", "SP_WEBVIEW_WEBSITE_COLLECT_KEY")
                    .limit(limit)
                    .find(CacheBean.class);

            // An empty result posts nothing, so the adapter keeps the rows it already shows.
            if(caches != null && caches.size() > 0){
                // The query runs on the executor thread, but the adapter is changed only in this
                // runnable posted to handler, 200 ms later, unless the more button changed the
                // limit meanwhile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a resume fetches 3 rows, then the more row sets loadLimit to 30
                        // before this runs. Since 3 no longer equals 30, the 30-row list is not
                        // replaced by 3 rows.
                        if(collectAdapter != null && limit == loadLimit){
                            collectAdapter.clearItems();
                            collectAdapter.addItems(caches);
                            collectAdapter.notifyDataSetChanged();
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the newest 30 history rows the same way; the limit is fixed, so nothing guards the
     * posted update, which runs 100 ms after the collect update.
     */
    private void loadHistory(){
        try {
            final List<CacheBean> caches = DataSupport.order("id desc")
                    .limit(30)
                    .where("url = ?", "SP_WEBVIEW_WEBSITE_HISTORY_KEY")
                    .find(CacheBean.class);

            if(caches != null && caches.size() > 0){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(historyAdapter != null){
                            historyAdapter.clearItems();
                            historyAdapter.addItems(caches);
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * True when either list has a swipe menu open; a null list counts as closed.
     */
    private boolean hasSwipeOpen(){
        return (collectList != null && collectList.isSwipeOpen())
                || (historyList != null && historyList.isSwipeOpen());
    }

    @Override
    public void onClick(View v) {
        // Every click on this page does nothing while a swipe menu is open.
        if(hasSwipeOpen()){
            return;
        }
        switch (v.getId()) {
            case R.id.fragment_txt_collect_clear:
                try {
                    // Deletes every collect row from the database, not only the ones shown, then
                    // empties the adapter and hides the more row.
                    DataSupport.deleteAll(CacheBean.class, "url = ?",
                            "SP_WEBVIEW_WEBSITE_COLLECT_KEY");
                    collectAdapter.clearItems();
                    collectAdapter.notifyDataSetChanged();
                    moreLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.fragment_txt_collect_more_layout:
                try {
                    // loadLimit is raised before the query, so any collect update still pending
                    // from loadCollects sees a different limit and skips itself. This query runs
                    // on the UI thread, and its adapter update is posted with no delay.
                    loadLimit = 30;
                    final List<CacheBean> caches = DataSupport.order("id desc")
                            .where("url = ?", "SP_WEBVIEW_WEBSITE_COLLECT_KEY")
                            .limit(loadLimit)
                            .find(CacheBean.class);

                    if(caches != null && caches.size() > 0){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                collectAdapter.clearItems();
                                collectAdapter.addItems(caches);
                                collectAdapter.notifyDataSetChanged();
                                // Once up to 30 rows are shown the more row stays hidden; only
                                // initAdapters can show it again.
                                moreLayout.setVisibility(View.GONE);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.fragment_txt_history_clear:
                try {
                    // Deletes every history row from the database, not only the 30 shown.
                    DataSupport.deleteAll(CacheBean.class, "url = ?",
                            "SP_WEBVIEW_WEBSITE_HISTORY_KEY");
                    historyAdapter.clearItems();
                    historyAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }

    /**
     * Opens a tapped row in WebSiteActivity, reading from the collect adapter for list type 1 and
     * from the history adapter otherwise; taps while a swipe menu is open, and rows with null or
     * empty data, do nothing.
     */
    private class CollectItemClickListener implements BaseRecyclerAdapter.ItemClickListener{

        private int listType;

        public CollectItemClickListener(int listType){
            this.listType = listType;
        }

        @Override
        public void onItemClick(View itemView, int position) {
            if(hasSwipeOpen()){
                return;
            }
            CacheBean cacheBean;
            if(listType == 1){
                cacheBean = collectAdapter.getItem(position);
            }else{
                cacheBean = historyAdapter.getItem(position);
            }
            if(cacheBean == null || TextUtils.isEmpty(cacheBean.getData())){
                return;
            }
            // The row's data goes in the slot where TxtDownloadFragment passes a search URL, and
            // lastModified goes in the keyword slot.
            WebSiteActivity.launch(getActivity(), cacheBean.getLastModified(), cacheBean.getData());
        }
    }

    /**
     * Handles the delete button inside a row. It removes the row from its adapter by position and
     * deletes every database row with the same url and data, so duplicates of that entry go too.
     * It then closes the swipe menus of both lists.
     */
    private class CollectItemChildClickListener implements BaseRecyclerAdapter.InViewClickListener {

        private int listType;

        public CollectItemChildClickListener(int listType) {
            this.listType = listType;
        }

        @Override
        public void onInViewClick(View parent, View itemView, Integer position) {

            CacheBean cacheBean;
            if(listType == 1){
                cacheBean = collectAdapter.removeItem(position);
                collectAdapter.notifyDataSetChanged();
            }else{
                cacheBean = historyAdapter.removeItem(position);
                historyAdapter.notifyDataSetChanged();
            }
            if(cacheBean != null){
                // When removeItem returns null, nothing is deleted and the menus stay open.
                DataSupport.deleteAll(CacheBean.class, "url = ? and data = ?", cacheBean.getUrl(), cacheBean.getData());
                collectList.closeMenu();
                historyList.closeMenu();
            }
        }
    }

}
