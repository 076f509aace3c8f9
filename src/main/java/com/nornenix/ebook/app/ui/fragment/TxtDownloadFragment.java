/*
 * Hosts the text-search page: a search box above two ViewPager tabs, TxtSearchFragment and
 * TxtCollectFragment. An editor action on the box runs search, which opens WebSiteActivity on
 * ResourceUtils.buildSearchUrl of the trimmed text. For input that ResourceUtils.isUrl rejects,
 * search also stores the keyword through BookDetailModel on BookTaskExecutor and then asks the
 * search tab to refresh its history. setKeyword may be called before or after the views exist: the
 * text is kept in the keyword field, and initViews puts it in the box if it arrived early.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.DownloadTxtListActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class TxtDownloadFragment extends BaseFragment implements TextWatcher,
        TextView.OnEditorActionListener{

    /**
     * Saved in onAttach and used by the click listener and by search to start activities and hide
     * the keyboard.
     */
    private Context context;
    private EditText searchInput;
    private RelativeLayout clearButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private BookDetailModel searchHistory;
    private String[] titles;
    private TabPagerAdapter pagerAdapter;
    /**
     * Text from setKeyword that initViews puts into the box when it was set before the views
     * existed.
     */
    private String keyword;
    private TxtSearchFragment searchFragment;

    private TxtCollectFragment collectFragment;
    private List<Fragment> fragments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_txt_download, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initTabs();
    }

    private void initViews() {
        searchInput = (EditText) getView().findViewById(R.id.search_input_et);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);

        clearButton = (RelativeLayout) getView().findViewById(R.id.search_close_btn);
        clearButton.setOnClickListener(clickListener);

        tabLayout = (TabLayout) getView().findViewById(R.id.fragment_txt_download_tablayout);
        ResourceUtils.adjustTabLayout(tabLayout, 60);
        viewPager = (ViewPager) getView().findViewById(R.id.fragment_txt_download_viewPager);
        // With two tabs, a limit of 2 keeps both pages alive, so switching tabs does not recreate
        // either fragment.
        viewPager.setOffscreenPageLimit(2);

        getView().findViewById(R.id.txt_download_back_view).setOnClickListener(clickListener);
        getView().findViewById(R.id.txt_download_list_view).setOnClickListener(clickListener);

        if(!TextUtils.isEmpty(keyword)){
            searchInput.setText(keyword);
            // Puts the cursor after the last character, so typing continues at the end.
            searchInput.setSelection(keyword.length());
        }
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.txt_download_back_view:
                    getActivity().finish();
                    break;

                case R.id.search_close_btn:
                    // Emptying the text also fires afterTextChanged, which hides this button.
                    searchInput.setText("");
                    KeyboardUtils.hideKeyboard(searchInput, context);
                    break;

                case R.id.txt_download_list_view:
                    startActivity(new Intent(context, DownloadTxtListActivity.class));
                    break;

                default:
                    break;
            }
        }
    };

    private void initTabs() {
        titles = new String[]{
                ResourceUtils.getString(R.string.search_title_txt),
                ResourceUtils.getString(R.string.book_collect_txt)};

        searchFragment = TxtSearchFragment.newInstance();
        fragments.add(searchFragment);
        collectFragment = TxtCollectFragment.newInstance();
        fragments.add(collectFragment);

        // titles and fragments are passed in the same order, so tab 0 is search and tab 1 is
        // collect.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout, titles, fragments);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        // Created after the views and tabs, and used later from the executor thread by
        // saveSearchHistory.
        searchHistory = new BookDetailModel();
    }

    private void search(){
        String keyword = searchInput.getText().toString().trim();
        // Whitespace-only input trims to empty and does nothing.
        if(TextUtils.isEmpty(keyword)){
            return;
        }
        WebSiteActivity.launch(context, keyword, ResourceUtils.buildSearchUrl(keyword));
        // Example: "novel" is opened and saved, while text that isUrl accepts is opened but not
        // saved.
        if(!ResourceUtils.isUrl(keyword)){
            saveSearchHistory(keyword);
        }
    }

    private void saveSearchHistory(final String keyword) {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // refreshHistory is called from the executor thread right after the insert, so
                    // the search tab can pick up the new entry.
                    searchHistory.insertSearchHistory(keyword);
                    if(searchFragment != null){
                        searchFragment.refreshHistory();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setKeyword(String key){
        this.keyword = key;

        // When the box already exists the text goes in now; otherwise initViews applies it. An
        // empty or null key leaves the box unchanged but still overwrites the stored keyword.
        if(searchInput != null && !TextUtils.isEmpty(key)){
            searchInput.setText(key);
            searchInput.setSelection(key.length());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action runs search, whatever its actionId, and returning true consumes it.
        search();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: "  " trims to empty, so the clear button becomes INVISIBLE and keeps its space
        // in the layout; any other text shows it.
        String key = s.toString().trim();
        if (key.length() == 0) {
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
