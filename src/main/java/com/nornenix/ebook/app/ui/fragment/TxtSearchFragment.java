/*
 * Builds the search landing page: a row of recommended website buttons fetched from the server,
 * plus a list of past search keywords. loadRecommendSites runs the request on the shared thread
 * pool, posts all view work through the fragment's handler, and then reloads the history. Tapping
 * a site opens its URL, tapping a keyword opens a search URL for it and records the keyword again,
 * and the clear button wipes both the stored and the shown history. initViews must find the views
 * before initData starts loading, because the background work writes into them.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.HistoryKeyAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.WebSite;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.ui.book.ThreadPoolManager;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;
import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TxtSearchFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {

    private FlexboxLayout tagLayout;
    private RecyclerView recyclerView;

    /**
     * Used here only for search history keywords: reading, inserting and clearing them.
     */
    private BookDetailModel historyManager;
    private HistoryKeyAdapter historyAdapter;

    public static TxtSearchFragment newInstance() {
        return new TxtSearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_txt_search, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void onPageStateChanged(EventMessage eventMessage) {

    }

    private void initViews() {
        tagLayout = (FlexboxLayout) getView().findViewById(R.id.fragment_txt_search_flexbox_layout);
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_txt_search_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        getView().findViewById(R.id.fragment_txt_search_clear_history).setOnClickListener(this);
    }

    private void initData() {
        historyManager = new BookDetailModel();
        historyAdapter = new HistoryKeyAdapter(getActivity());
        recyclerView.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(this);
        loadRecommendSites();
    }

    private void loadRecommendSites() {
        // Removes the old buttons first so that a reload does not add a second set.
        if (tagLayout != null) tagLayout.removeAllViews();
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = ApiRequestManager.request(ApiUrls.getWebSiteListUrl(), true, true);
                    // Only a response whose status is 1 and that carries a "data" array is turned
                    // into WebSite objects; any other reply, or an exception, leaves the tag row
                    // empty.
                    if (jsonObject != null && jsonObject.optInt("status") == 1) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null) {
                            List<WebSite> webSites = GsonDataHelper.formClassListWebSite(jsonArray);
                            if (webSites != null) {
                                showRecommendSites(webSites);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // History is refreshed whether or not the recommended sites loaded
                refreshHistory();
            }
        });
    }

    /**
     * Reads the keywords on the calling thread (the pool thread in both calls here) and posts the
     * list swap through the handler 200 ms later. A null or empty result posts nothing, so the
     * list keeps whatever it already showed.
     */
    public void refreshHistory() {
        final List<String> keywords = historyManager.getHistoryKeys();
        if (keywords != null && keywords.size() > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (historyAdapter != null) {
                        historyAdapter.clearItems();
                        historyAdapter.addItems(keywords);
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            }, 200);
        }
    }

    private void showRecommendSites(final List<WebSite> webSites) {
        // All button inflation happens inside one posted runnable rather than on the pool thread
        // that fetched the sites.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final WebSite webSite : webSites) {
                    // Each site gets its own try, so one bad entry drops only its own button. For
                    // example, a tagcolor that Color.parseColor rejects with
                    // IllegalArgumentException skips that site.
                    try {
                        View view = View.inflate(getActivity(), R.layout.item_search_recommend_view, null);
                        FancyButton keyView = (FancyButton) view.findViewById(R.id.item_search_recommend_name_txt);
                        bindSiteButton(keyView, webSite);
                        tagLayout.addView(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void bindSiteButton(FancyButton button, WebSite webSite) {
        button.setOnClickListener(new WebSiteClickListener(webSite));
        button.setText(webSite.getSitename());
        // tagcolor must be a colour string that Color.parseColor accepts, such as "#RRGGBB"; the
        // text colour is fixed for every site.
        button.setBackgroundColor(Color.parseColor(webSite.getTagcolor()));
        button.setTextColor(Color.parseColor("#191817"));
    }

    @Override
    public void onItemClick(View view, int position) {
        // The search screen opens at once; recording the keyword and refreshing the list happen
        // afterwards on the pool thread.
        final String keyword = historyAdapter.getItem(position);
        WebSiteActivity.launch(getActivity(), keyword, ResourceUtils.buildSearchUrl(keyword));
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    historyManager.insertSearchHistory(keyword);
                    refreshHistory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_txt_search_clear_history:
                try {
                    // Clears the stored keys first and then empties the adapter directly, because
                    // refreshHistory posts nothing for an empty list and would leave the old rows
                    // showing.
                    historyManager.clearHistoryKeys();
                    if (historyAdapter != null) {
                        historyAdapter.clearItems();
                        historyAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds one WebSite to its button, so each click opens that site's URL with the site name
     * passed as the title.
     */
    private class WebSiteClickListener extends SafeClickListener {

        private WebSite site;

        public WebSiteClickListener(WebSite site) {
            this.site = site;
        }

        @Override
        protected void onSafeClick(View view) {
            WebSiteActivity.launch(getActivity(), site.getSitename(), site.getSiteurl());
        }
    }
}
