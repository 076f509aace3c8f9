/*
 * Shows four ranking lists for one category as swipeable tabs, each page a RankListFragment built
 * from the "categoryId" extra and a sort key. The toolbar title comes from the "title" extra.
 * initViews has to run before initPager, because the pager adapter and tab setup use the views it
 * looks up.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.RankListFragment;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BookListCategoryActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private TabPagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();

    private String[] titles;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);
        initViews();
        initPager();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_rank_list_toolbar, getIntent().getStringExtra("title"));
        tabLayout = (TabLayout) findViewById(R.id.book_list_tablayout);
        ResourceUtils.adjustTabLayout(tabLayout, 20);
        viewPager = (ViewPager) findViewById(R.id.book_list_viewpager);
        // With four pages, a limit of 4 keeps every page alive once it is created, so switching
        // tabs does not rebuild a list.
        viewPager.setOffscreenPageLimit(4);
    }

    private void initPager() {
        // Titles are paired with fragments by position, so this order has to follow the hot, new,
        // vote, over order of the fragments added below.
        titles = new String[]{ResourceUtils.getString(R.string.rank_hot_txt),
                ResourceUtils.getString(R.string.rank_new_txt),
                ResourceUtils.getString(R.string.rank_grade_txt),
                ResourceUtils.getString(R.string.rank_finish_txt)};
        String categoryId = getIntent().getStringExtra("categoryId");
        fragments.add(RankListFragment.newInstance(categoryId, "hot"));
        fragments.add(RankListFragment.newInstance(categoryId, "new"));
        fragments.add(RankListFragment.newInstance(categoryId, "vote"));
        fragments.add(RankListFragment.newInstance(categoryId, "over"));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        // The tabs are linked to the pager first and then filled from the adapter's titles.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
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
