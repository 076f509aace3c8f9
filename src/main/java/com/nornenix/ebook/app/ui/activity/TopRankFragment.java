/*
 * Shows the rank screen: a search toolbar, two three-column grids of six fixed rank categories
 * (one for "man" and one for "lady"), and under each grid an expandable list of further ranks. The
 * grids are filled locally in initRankAdapters. A tap on a grid cell opens a weekly rank list
 * through AppHelper.openRankListWeek with a sex and a category key. Each expandable list is
 * fetched from AppHelper only on the first tap of its more button and cached in its field. After
 * that, the toggle methods show or clear it and keep the expanded flags and arrow icons in step.
 * Tapping a row of those lists opens BookRankListActivity with a Classify built from that row.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.MoreRankAdapter;
import com.nornenix.ebook.app.adapter.RankAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.callback.DataCallback;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.util.List;

/**
 * 排行榜
 */
public class TopRankFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private NestedScrollView scrollView;

    /**
     * The two grid views hold the fixed categories. The two plain recycler views below hold the
     * loaded extra ranks, which are shown only while a section is expanded.
     */
    private RecyclerView manRankRecyclerView;
    private RecyclerView womanRankRecyclerView;
    private RecyclerView manRecyclerView;
    private RecyclerView womanRecyclerView;

    /**
     * Arrow icons that the toggle methods swap between up and down, so each shows whether its
     * extra list is open.
     */
    private ImageView manMoreTag;
    private ImageView womanMoreTag;

    /**
     * Shown only while the first load of a section's extra list runs. The load callback hides them
     * again whether the load succeeded, returned null or threw.
     */
    private ProgressWheel manProgress;
    private ProgressWheel womanProgress;

    /**
     * Open state of each extra list; false, the default, means collapsed. Only the toggle methods
     * flip these flags, so they stay in step with the arrow icons.
     */
    private boolean manExpanded;
    private boolean womanExpanded;

    private RankAdapter manRankAdapter;
    private RankAdapter womanRankAdapter;
    private MoreRankAdapter manAdapter;
    private MoreRankAdapter womanAdapter;

    /**
     * Cached results of the extra-list loads. Null or empty means nothing usable is cached, so the
     * next tap on the more button loads again instead of toggling.
     */
    private List<Rank> manRankList;
    private List<Rank> womanRankList;

    /**
     * Handles both more buttons and tells them apart by view id. With no cached list it starts a
     * load and returns, leaving the toggle to the load callback. With a cached list it only
     * toggles, so no second request is made.
     */
    private SafeClickListener moreClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_top_man_more:
                    if (manRankList == null || manRankList.size() == 0) {
                        manProgress.setVisibility(View.VISIBLE);
                        // The callback casts the result to a list of Rank. A result of another
                        // type throws inside the try, is only printed, and the progress view is
                        // still hidden below.
                        AppHelper.loadRankList(getActivity(), new DataCallback() {
                            @Override
                            public void onResult(Object data) {
                                try {
                                    if (data != null) {
                                        manRankList = (List<Rank>) data;
                                        showManRankList(manRankList);
                                        // The flag is still false on the first load, so this
                                        // expands and sets the up arrow. An empty result leaves
                                        // the flag as it is, so the next load expands.
                                        if (manRankList.size() > 0) {
                                            toggleManMore(manRankList);
                                        }
                                    } else {
                                        // A null result leaves manRankList unset, so the next tap
                                        // on the more button retries the load.
                                        ToastUtils.show(getActivity(), ResourceUtils.getString(R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Placed after the try so the spinner is cleared on every outcome,
                                // including an exception.
                                manProgress.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    toggleManMore(manRankList);
                    break;
                case R.id.fragment_top_woman_more:
                    // Same flow as the man section, but it uses the second loader and the woman
                    // fields.
                    if (womanRankList == null || womanRankList.size() == 0) {
                        womanProgress.setVisibility(View.VISIBLE);
                        AppHelper.loadRankListSecond(getActivity(), new DataCallback() {
                            @Override
                            public void onResult(Object data) {
                                try {
                                    if (data != null) {
                                        womanRankList = (List<Rank>) data;
                                        showWomanRankList(womanRankList);
                                        // An empty result is shown as an empty list and leaves the
                                        // section collapsed with its arrow unchanged. The next tap
                                        // loads again because the cached list is empty.
                                        if (womanRankList.size() > 0) {
                                            toggleWomanMore(womanRankList);
                                        }
                                    } else {
                                        ToastUtils.show(getActivity(), ResourceUtils.getString(R.string.tips_loadfaild_txt));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                womanProgress.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    toggleWomanMore(womanRankList);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container. The views inside are looked up later in
        // initViews, once the activity has been created.
        return inflater.inflate(R.layout.fragment_top_rank, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before initRankAdapters, because the adapters are attached to
        // recycler views that initViews looks up. In the reverse order, the setAdapter calls would
        // hit null fields.
        initViews();
        initRankAdapters();
    }

    private void initViews() {
        // getView() returns the layout here because onCreateView has already returned it.
        toolbar = (Toolbar) getView().findViewById(R.id.fragment_rank_list_toolbar);
        // The title is left blank. The inflated menu supplies the search item that onMenuItemClick
        // handles.
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);
        scrollView = (NestedScrollView) getView().findViewById(R.id.fragment_top_rank_scrollview);

        manMoreTag = (ImageView) getView().findViewById(R.id.fragment_top_man_more_tag_view);
        manProgress = (ProgressWheel) getView().findViewById(R.id.fragment_top_man_more_progress_view);
        manRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_man_recyclerview);
        manRecyclerView.setHasFixedSize(true);
        manRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        // Nested scrolling is turned off, so these lists do not scroll on their own and the
        // NestedScrollView scrolls the whole page instead.
        manRecyclerView.setNestedScrollingEnabled(false);

        manRankRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_rank_men_recyclerView);
        // Three columns, so the six categories fill two rows of three.
        manRankRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        manRankRecyclerView.setHasFixedSize(true);
        manRankRecyclerView.setNestedScrollingEnabled(false);

        womanMoreTag = (ImageView) getView().findViewById(R.id.fragment_top_woman_more_tag_view);
        womanProgress = (ProgressWheel) getView().findViewById(R.id.fragment_top_woman_more_progress_view);
        womanRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_woman_recyclerview);
        womanRecyclerView.setHasFixedSize(true);
        womanRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        womanRecyclerView.setNestedScrollingEnabled(false);

        womanRankRecyclerView = (RecyclerView) getView().findViewById(R.id.fragment_top_rank_women_recyclerView);
        womanRankRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        womanRankRecyclerView.setHasFixedSize(true);
        womanRankRecyclerView.setNestedScrollingEnabled(false);

        // Both more buttons share one listener, which reads the view id to pick the section.
        getView().findViewById(R.id.fragment_top_man_more).setOnClickListener(moreClickListener);
        getView().findViewById(R.id.fragment_top_woman_more).setOnClickListener(moreClickListener);
    }

    private void initRankAdapters() {
        manRankAdapter = new RankAdapter(getActivity());
        // The order of these six items must match the switch in the click listener below: position
        // 0 is hot, 1 finish, 2 collect, 3 recommend, 4 new and 5 grade. Reordering one without
        // the other opens the wrong category.
        manRankAdapter.addItem(new Rank(getColorRes(R.color.color_282627), R.drawable.phb_remen, getStringRes(R.string.rank_category_hot)));
        manRankAdapter.addItem(new Rank(getColorRes(R.color.color_c1494e), R.drawable.phb_wb, getStringRes(R.string.rank_category_finish)));
        manRankAdapter.addItem(new Rank(getColorRes(R.color.color_d8a556), R.drawable.phb_sc, getStringRes(R.string.rank_category_collect)));
        manRankAdapter.addItem(new Rank(getColorRes(R.color.color_55ad90), R.drawable.phb_tj, getStringRes(R.string.rank_category_recommend)));
        manRankAdapter.addItem(new Rank(getColorRes(R.color.color_242023), R.drawable.phb_new, getStringRes(R.string.rank_category_new)));
        manRankAdapter.addItem(new Rank(getColorRes(R.color.color_436aac), R.drawable.phb_hp, getStringRes(R.string.rank_category_grade)));
        manRankRecyclerView.setAdapter(manRankAdapter);
        manRankAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Maps the grid position to a category key for the "man" section; a position
                // outside 0 to 5 does nothing. Example: a tap on the third cell gives position 2,
                // which opens the collect title with key "collect".
                switch (position) {
                    case 0:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_hot), "man", "hot");
                        break;
                    case 1:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_finish), "man", "over");
                        break;
                    case 2:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_collect), "man", "collect");
                        break;
                    case 3:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_recommend), "man", "commend");
                        break;
                    case 4:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_new), "man", "new");
                        break;
                    case 5:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_grade), "man", "vote");
                        break;
                }
            }
        });

        womanRankAdapter = new RankAdapter(getActivity());
        // Same six categories in the same order as the man grid, so the same positions map to the
        // same keys below, with "lady" as the sex.
        womanRankAdapter.addItem(new Rank(getColorRes(R.color.color_282627), R.drawable.phb_remen, getStringRes(R.string.rank_category_hot)));
        womanRankAdapter.addItem(new Rank(getColorRes(R.color.color_c1494e), R.drawable.phb_wb, getStringRes(R.string.rank_category_finish)));
        womanRankAdapter.addItem(new Rank(getColorRes(R.color.color_d8a556), R.drawable.phb_sc, getStringRes(R.string.rank_category_collect)));
        womanRankAdapter.addItem(new Rank(getColorRes(R.color.color_55ad90), R.drawable.phb_tj, getStringRes(R.string.rank_category_recommend)));
        womanRankAdapter.addItem(new Rank(getColorRes(R.color.color_242023), R.drawable.phb_new, getStringRes(R.string.rank_category_new)));
        womanRankAdapter.addItem(new Rank(getColorRes(R.color.color_436aac), R.drawable.phb_hp, getStringRes(R.string.rank_category_grade)));
        womanRankRecyclerView.setAdapter(womanRankAdapter);
        womanRankAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (position) {
                    case 0:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_hot), "lady", "hot");
                        break;
                    case 1:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_finish), "lady", "over");
                        break;
                    case 2:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_collect), "lady", "collect");
                        break;
                    case 3:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_recommend), "lady", "commend");
                        break;
                    case 4:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_new), "lady", "new");
                        break;
                    case 5:
                        openRankCategory(ResourceUtils.getString(R.string.rank_category_grade), "lady", "vote");
                        break;
                }
            }
        });

        // Starts empty. Items arrive only through showManRankList after the first successful load.
        manAdapter = new MoreRankAdapter(getActivity());

        manRecyclerView.setAdapter(manAdapter);
        manAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped row's Rank is opened with category type 19, and the woman list uses
                // 20, so the Classify records which section the row came from.
                Rank rank = manAdapter.getItem(position);
                startRankList(19, rank);
            }
        });

        womanAdapter = new MoreRankAdapter(getActivity());
        womanRecyclerView.setAdapter(womanAdapter);
        womanAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Rank rank = womanAdapter.getItem(position);
                startRankList(20, rank);
            }
        });
    }

    private void startRankList(int categoryType, Rank rank) {
        // Copies the rank's name and id into a new Classify and sends it under the extra key
        // "Classify"; BookRankListActivity has to read that same key.
        Classify classify = new Classify();
        classify.setCategoryType(categoryType);
        classify.setName(rank.getName());
        classify.setId(rank.getId());
        Intent intent = new Intent(getActivity(), BookRankListActivity.class);
        intent.putExtra("Classify", classify);
        AppNavigator.getInstance().startActivity(getActivity(), intent);
    }

    @Override
    protected void onPageStateChanged(EventMessage eventMessage) {

    }

    private void showManRankList(List<Rank> rankList) {
        // Replaces the adapter contents rather than appending to them, so calling this twice with
        // the same list still leaves one copy of each row.
        manAdapter.clearItems();
        manAdapter.addItems(rankList);
        manAdapter.notifyDataSetChanged();
    }

    private void showWomanRankList(List<Rank> rankList) {
        womanAdapter.clearItems();
        womanAdapter.addItems(rankList);
        womanAdapter.notifyDataSetChanged();
        // Only the woman section scrolls the page to the bottom after its rows change; the man
        // section leaves the scroll position as it is.
        scrollToBottom();
    }

    private void scrollToBottom() {
        // Posted so the scroll runs after the current UI-thread work, once the added or removed
        // rows can affect the content height the scroll view measures.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void openRankCategory(String title, String sex, String category) {
        // sex is "man" or "lady", and category is one of the keys passed by the grid listeners.
        AppHelper.openRankListWeek(getActivity(), title, sex, category);
    }

    // Expands the list and flips the arrow, or clears it when already expanded
    private void toggleManMore(List<Rank> rankList) {
        if (!manExpanded) {
            showManRankList(rankList);
            manMoreTag.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            // Collapsing clears only the adapter and keeps manRankList, so reopening needs no new
            // load.
            manAdapter.clearItems();
            manAdapter.notifyDataSetChanged();
            manMoreTag.setImageResource(R.drawable.sjxq_down_arrow);
        }
        // Flipped after the branch, so the branch always sees the state from before this tap: a
        // collapsed list opens and an open list collapses.
        manExpanded = !manExpanded;
    }

    private void toggleWomanMore(List<Rank> rankList) {
        if (!womanExpanded) {
            showWomanRankList(rankList);
            womanMoreTag.setImageResource(R.drawable.sjxq_up_arrow);
        } else {
            womanAdapter.clearItems();
            womanAdapter.notifyDataSetChanged();
            // The page also scrolls after collapsing, so it is repositioned as the content
            // shrinks.
            scrollToBottom();
            womanMoreTag.setImageResource(R.drawable.sjxq_down_arrow);
        }
        womanExpanded = !womanExpanded;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the search item has an action of its own; any other id falls through.
        switch (item.getItemId()) {
            case R.id.activity_public_toolbar_search:
                ImmersiveHelper.openSearch(getContext());
                break;
        }
        // The return value comes from the fragment's onOptionsItemSelected for the same item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Short wrappers over ResourceUtils that keep the Rank constructor calls above compact.
     */
    private int getColorRes(int colorId) {
        return ResourceUtils.getColor(colorId);
    }

    private String getStringRes(int id) {
        return ResourceUtils.getString(id);
    }
}
