/*
 * Shows one rank as three tabbed pages, one BookListFragment per period, built from the intent's
 * "title", "category" and "type" extras. Selecting a tab hides every page already present, then
 * shows or creates the chosen one in R.id.screen_container. Each page is tagged with its period
 * name so later selections find it again.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.BookListFragment;
import com.nornenix.ebook.app.utils.EventMessage;

/**
 * One rank ("type") of a channel ("category": man/lady), by week, month and all time. A page is
 * added when its tab is first chosen; BookListFragment loads the week page by itself and the
 * others on setUserVisibleHint(true), which is therefore given only once they are added.
 */
public class RankListWeekActivity extends BaseActivity {

    /**
     * Parallel to TITLES: the tab at index i shows PERIODS[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] PERIODS = {"week", "month", "total"};
    private static final int[] TITLES = {R.string.rank_week_txt, R.string.rank_month_txt, R.string.rank_total_txt};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_tabs);
        initTopBarOnlyTitle(R.id.screen_toolbar, getIntent().getStringExtra("title"));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.screen_tablayout);
        // The listener is registered before the tabs are added, because adding the first tab to an
        // empty TabLayout selects it, and that selection is what creates the week page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPeriod(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab changes nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        for (int title : TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
    }

    private void showPeriod(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (String period : PERIODS) {
            Fragment fragment = fm.findFragmentByTag(period);
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        Fragment fragment = fm.findFragmentByTag(PERIODS[index]);
        boolean added = fragment != null;
        if (added) {
            transaction.show(fragment);
        } else {
            fragment = BookListFragment.newInstance(getIntent().getStringExtra("category"),
                    getIntent().getStringExtra("type"), PERIODS[index]);
            transaction.add(R.id.screen_container, fragment, PERIODS[index]);
        }
        // Committed at once so that a new fragment is attached before the visibility hint below is
        // given to it.
        transaction.commitNowAllowingStateLoss();
        // Example: first choosing the month tab (index 1) adds its page and then gives the hint;
        // returning to it later only shows the existing page.
        if (!added && index > 0) {
            fragment.setUserVisibleHint(true);
        }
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
