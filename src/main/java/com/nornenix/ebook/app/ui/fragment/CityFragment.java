/*
 * Hosts the book city page as a child fragment and forwards reload and visibility changes to it,
 * so its banner runs only while this tab is shown.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.utils.EventMessage;

/**
 * 书城 tab: hosts BookCityMainFragment as a child fragment.
 */
public class CityFragment extends BaseFragment {

    private BookCityMainFragment mainFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_city, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String tag = BookCityMainFragment.class.getName();
        // Looking up the tag first reuses a child that the fragment manager restored, instead of
        // adding a second one.
        mainFragment = (BookCityMainFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (mainFragment == null) {
            mainFragment = new BookCityMainFragment();
            getChildFragmentManager().beginTransaction().add(R.id.city_fragment_container, mainFragment, tag).commit();
        }
    }

    /**
     * Reloads the city page unless a load is still running.
     */
    public void reload() {
        // A refresh only happens once the child has a view and reports its data ready.
        if (mainFragment != null && mainFragment.getView() != null && mainFragment.isDataReady()) {
            mainFragment.refresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mainFragment != null) {
            // Hiding the tab pauses the banner, and showing it resumes it.
            mainFragment.setBannerPlaying(!hidden);
        }
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
