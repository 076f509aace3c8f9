/*
 * Pages through a given list of fragments and adds one tab per title to the tab layout when it is
 * built. Chapter-list and bookmark fragments supply their own page titles; any other fragment
 * takes the entry of titles at its position.
 */
package com.nornenix.ebook.app.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nornenix.ebook.app.ui.fragment.BookmarkListFragment;
import com.nornenix.ebook.app.ui.fragment.ChapterListFragment;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter{
    private List<Fragment> fragments;
    private String[] titles;

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public TabPagerAdapter(FragmentManager fm, TabLayout tabLayout, String[] titles, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
        // Tabs are added only when both the tab layout and the titles are present. The tab count
        // follows titles, while the page count follows fragments.
        if(tabLayout != null && this.titles != null) {
            for (String title : this.titles) {
                tabLayout.addTab(tabLayout.newTab().setText(title));
            }
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment instanceof ChapterListFragment) {
            return ((ChapterListFragment) fragment).getTabTitle();
        } else if (fragment instanceof BookmarkListFragment) {
            return ((BookmarkListFragment) fragment).getTabTitle();
        }
        // Reached for other fragments; titles must have an entry at this position or the index
        // throws.
        return titles[position];
    }
}
