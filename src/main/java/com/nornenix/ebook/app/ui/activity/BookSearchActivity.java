/*
 * Hosts a two-tab search screen: a local search fragment at index 0 and a text download fragment
 * at index 1, shown one at a time in a single container. onCreate builds the tab views first, then
 * creates or restores the fragments, and only then calls switchFragment, which needs both arrays
 * filled. Tab clicks, the intent's sourceType and the local fragment's search callback all work
 * the same way: they set selectedIndex and call switchFragment. The host's result, back-key,
 * resume, pause and destroy events go to the local fragment only.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.callback.ResultCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.LocalSearchFragment;
import com.nornenix.ebook.app.ui.fragment.TxtDownloadFragment;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import java.util.List;

public class BookSearchActivity extends BaseActivity {
    /**
     * Local search fragment; the one that reports keywords through searchListener and receives the
     * forwarded host events.
     */
    private LocalSearchFragment interiorFragment;
    private TxtDownloadFragment externalFragment;
    /**
     * Index 0 is the local fragment and index 1 the download fragment, matching the first two
     * entries of tabImages and tabTexts.
     */
    private Fragment[] fragments;
    /**
     * Only entries 0 and 1 are tabs; entry 2 is the "new" tag image on the external tab, and
     * switchFragment never indexes it.
     */
    private ImageView[] tabImages;
    private TextView[] tabTexts;
    private int selectedIndex;
    /**
     * -1 means nothing has been shown yet, so the first switchFragment call hides nothing and
     * deselects nothing.
     */
    private int shownIndex = -1;
    /**
     * Mirrors the stored preference: false until the external tab has been opened once.
     */
    private boolean tagViewShown;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        initFragments(savedInstanceState);
    }

    private void initFragments(Bundle savedInstanceState) {
        // After recreation the fragment manager already holds the fragments under their class-name
        // tags, the same tags switchFragment adds them with, so they are reused instead of added
        // twice.
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            interiorFragment = (LocalSearchFragment) fm.findFragmentByTag(LocalSearchFragment.class.getName());
            externalFragment = (TxtDownloadFragment) fm.findFragmentByTag(TxtDownloadFragment.class.getName());
        }
        if (interiorFragment == null) {
            interiorFragment = new LocalSearchFragment();
        }
        if (externalFragment == null) {
            externalFragment = new TxtDownloadFragment();
        }
        fragments = new Fragment[]{interiorFragment, externalFragment};
        // Set on every creation, restored fragment included, so the callback points at this
        // activity instance.
        interiorFragment.setSearchCallback(searchListener);

        try {
            // "createElement" and "searchActivity" hide the tab bar and stay on index 0,
            // "createElement" also passing the intent's books to the local fragment;
            // "externalSearch" hides the bar and opens index 1; any other value keeps the bar and
            // index 0.
            String sourceType = getIntent().getStringExtra("sourceType");
            if ("createElement".equals(sourceType)) {
                findViewById(R.id.activity_search_bottom_tab_layout).setVisibility(View.GONE);
                List elementBooks = (List) getIntent().getSerializableExtra("books");
                interiorFragment.setElementBooks(true, elementBooks);
            } else if ("externalSearch".equals(sourceType)) {
                findViewById(R.id.activity_search_bottom_tab_layout).setVisibility(View.GONE);
                selectedIndex = 1;
            } else if ("searchActivity".equals(sourceType)) {
                findViewById(R.id.activity_search_bottom_tab_layout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the sourceType branch so that a selectedIndex of 1 set there is the first
        // fragment shown.
        switchFragment();
    }

    private void initViews() {
        tabImages = new ImageView[]{
                (ImageView) findViewById(R.id.activity_search_interior_image),
                (ImageView) findViewById(R.id.activity_search_external_image),
                (ImageView) findViewById(R.id.activity_search_external_read_tagview)
        };
        tabTexts = new TextView[]{
                (TextView) findViewById(R.id.activity_search_interior_txt),
                (TextView) findViewById(R.id.activity_search_external_txt)
        };
        findViewById(R.id.activity_search_interior_layout).setOnClickListener(tabClickListener);
        findViewById(R.id.activity_search_external_layout).setOnClickListener(tabClickListener);

        // the "new" tag on the external tab stays until that tab is opened once
        tagViewShown = PreferenceUtils.getInstance().getBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", false);
        if (!tagViewShown) {
            tabImages[2].setVisibility(!tagViewShown ? View.VISIBLE : View.GONE);
        }
    }

    private SafeClickListener tabClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.activity_search_interior_layout:
                    // Opening the external tab goes through showExternalSearch instead, so the
                    // "new" tag is cleared as well.
                    selectedIndex = 0;
                    switchFragment();
                    break;
                case R.id.activity_search_external_layout:
                    showExternalSearch();
                    break;
            }
        }
    };

    private void showExternalSearch() {
        selectedIndex = 1;
        switchFragment();
        // Only the first opening writes the preference and hides the tag; later openings just
        // switch tabs.
        if (!tagViewShown) {
            tagViewShown = true;
            PreferenceUtils.getInstance().putBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", tagViewShown);
            tabImages[2].setVisibility(View.GONE);
        }
    }

    /**
     * Example: shownIndex 0 and selectedIndex 1 hides fragment 0, adds fragment 1 on its first
     * visit, shows it, moves the selected state from tab 0 to tab 1 and sets shownIndex to 1.
     */
    private void switchFragment() {
        // When the wanted fragment is already shown no transaction is built, but the tab selection
        // below is still reapplied.
        if (shownIndex != selectedIndex) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (shownIndex >= 0) {
                transaction.hide(fragments[shownIndex]);
            }
            if (!fragments[selectedIndex].isAdded()) {
                transaction.add(R.id.activity_search_container, fragments[selectedIndex], fragments[selectedIndex].getClass().getName());
            }
            // commitAllowingStateLoss does not throw if the switch happens after the activity
            // state was saved.
            transaction.show(fragments[selectedIndex]).commitAllowingStateLoss();
        }
        if (shownIndex >= 0) {
            tabImages[shownIndex].setSelected(false);
            tabTexts[shownIndex].setSelected(false);
        }
        tabImages[selectedIndex].setSelected(true);
        tabTexts[selectedIndex].setSelected(true);
        shownIndex = selectedIndex;
    }

    private ResultCallback searchListener = new ResultCallback() {
        @Override
        public void onResult(Object obj) {
            // The local fragment reports the typed keyword; an empty keyword still switches to the
            // external tab but leaves its keyword as it was.
            String keyword = (String) obj;
            if (externalFragment != null && !TextUtils.isEmpty(keyword)) {
                externalFragment.setKeyword(keyword);
            }
            showExternalSearch();
        }
    };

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (interiorFragment != null) {
            interiorFragment.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed when the local fragment handles it; otherwise normal back handling
            // runs.
            if (interiorFragment != null && interiorFragment.handleBackPressed()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (interiorFragment != null) {
            interiorFragment.onHostResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (interiorFragment != null) {
            interiorFragment.onHostPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (interiorFragment != null) {
            interiorFragment.onHostDestroy();
        }
    }
}
