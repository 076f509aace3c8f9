/*
 * Shows the web page at the URL from SiteConfig inside a pull-to-refresh layout, under a toolbar
 * whose menu opens search. onActivityCreated binds the views and then loads the URL, so initViews
 * has to run first: loadUrl, the refresh handler and onDestroyView all use the fields it sets.
 * Pulling down reloads the same URL. The refresh header is closed by whichever comes first, the
 * onPageLoaded callback or a fallback posted two seconds later. The app client's refreshResources
 * is called with the host activity after setup and again after every page load.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.config.SiteConfig;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;

public class DiscoverFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, ProgressBarWebView.WebViewTitleListener{

    private Toolbar toolbar;
    private TextView titleText;

    private ProgressBarWebView webView;
    private PtrClassicFrameLayout refreshLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must precede loadUrl, which dereferences the webView field assigned here.
        initViews();
        loadUrl();
        SampleApplicationLike.getAppClient().refreshResources((AppCompatActivity) getActivity());
    }

    @Override
    protected void onPageStateChanged(EventMessage event) {

    }


    private void loadUrl() {
        webView.loadUrl(getUrl());
    }

    private void initViews(){
        toolbar = (Toolbar) getView().findViewById(R.id.fragment_discover_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);

        titleText = (TextView) (getView().findViewById(R.id.fragment_discover_title_txt));
        titleText.setText(SiteConfig.getInstance().getDiscoverTitle());

        webView = (ProgressBarWebView) getView().findViewById(R.id.fragment_discover_webview);
        webView.setInterceptUrl(true);
        webView.setWebViewTitleListener(this);

        refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.fragment_discover_refresh_layout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                // Decides from the inner web view rather than the content argument, so a pull on a
                // page that is scrolled down scrolls the page instead of starting a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, webView.getWebView(), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // The reload repeats getUrl(), so a refresh always returns to the configured page,
                // not to the page currently shown.
                if (webView != null) {
                    webView.loadUrl(getUrl());
                }

                // Fallback close after 2000 ms in case onPageLoaded never arrives, for example on
                // a failed load; when both run, refreshComplete is simply called twice.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }
        });
    }

    private String getUrl(){
        return SiteConfig.getInstance().getUrl();
    }

    @Override
    public void onReceivedTitle(String title) {

    }

    @Override
    public void onPageLoaded() {
        // Guarded because the field is only assigned in initViews.
        if (refreshLayout != null) {
            refreshLayout.refreshComplete();
        }
        // Repeated after every load, so each pull-to-refresh also triggers refreshResources.
        SampleApplicationLike.getAppClient().refreshResources((AppCompatActivity) getActivity());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_public_toolbar_search:
                /**
                 * 跳转到搜索页面
                 */
                ImmersiveHelper.openSearch(getContext());
                break;
        }
        // Every item, search included, still falls through to onOptionsItemSelected, and its
        // result is what the toolbar receives; menu ids other than search do nothing here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the inner WebView with the fragment's view. This relies on initViews having run,
        // since the webView field is used without a check.
        if (webView.getWebView() != null) {
            webView.getWebView().destroy();
        }
    }
}
