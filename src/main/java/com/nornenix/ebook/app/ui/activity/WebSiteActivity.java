/*
 * An in-app browser screen. Text typed into the address field is loaded in a ProgressBarWebView.
 * Navigation callbacks keep the address text, the back and forward buttons' selected state and the
 * favorite star in step with the current page, and page titles feed a visited-site history.
 * History and favorites are both CacheBean rows stored through LitePal: the url column holds one
 * of the two SP_ keys to tell them apart, and the data column holds the page address. When a
 * download URL passes the text-file checks, a confirmation dialog can hand a TaskInfo to
 * AppService. onCreate must run initViews before loadIntentData, because loadIntentData uses
 * searchInput and webView.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBanner;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.listener.WebViewBackForwardListener;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.KeyboardUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;
import com.nornenix.ebook.app.widget.browse.BridgeWebView;
import com.nornenix.ebook.app.widget.browse.CustomWebViewClient;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WebSiteActivity extends NoBackBaseActivity implements TextWatcher, TextView.OnEditorActionListener, ProgressBarWebView.WebDownloadListener {
    /**
     * Intent extra keys; launch writes them and loadIntentData reads them back.
     */
    private static final String WEBVIEW_URL_KEY = "WEBVIEW_URL_KEY";
    private static final String WEBVIEW_TITLE_KEY = "WEBVIEW_TITLE_KEY";
    /**
     * These values are stored in the CacheBean url column to separate favorite rows from history
     * rows; the page address itself goes in data.
     */
    private static final String SP_WEBVIEW_WEBSITE_COLLECT_KEY = "SP_WEBVIEW_WEBSITE_COLLECT_KEY";
    private static final String SP_WEBVIEW_WEBSITE_HISTORY_KEY = "SP_WEBVIEW_WEBSITE_HISTORY_KEY";

    private RelativeLayout searchClearButton;
    private EditText searchInput;
    private ProgressBarWebView webView;

    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView collectButton;

    private ImageView jsToggleButton;
    /**
     * Starts false and is flipped only in the JS toggle's confirm handler; jsToggleButton's
     * selected state mirrors it.
     */
    private boolean jsEnabled;
    /**
     * Holds the first non-empty title received; once it is set, onReceivedTitle no longer writes
     * history.
     */
    private String pageTitle;
    private View adLayout;
    private AdBanner adBanner;
    /**
     * One listener, dispatched by view id, is shared by every button that initViews registers.
     */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.website_webview_back_view:
                    //回退
                    webView.goBack();
                    break;
                case R.id.website_webview_forward_view:
                    //前进
                    webView.goForward();
                    break;
                case R.id.website_webview_collect_view:
                    //收藏
                    if (collectButton.isSelected()) {
                        //删除收藏
                        removeCollect();
                        //toast
                        ToastUtils.show(WebSiteActivity.this, R.string.txt_download_remove_collect_txt);
                    } else {
                        //添加收藏
                        addCollect();
                        //toast
                        ToastUtils.show(WebSiteActivity.this, R.string.txt_download_add_collect_txt);
                    }
                    break;
                case R.id.txt_download_list_view:
                    //列表按钮
                    WebSiteActivity.this.startActivity(new Intent(WebSiteActivity.this, DownloadTxtListActivity.class));
                    break;
                case R.id.website_webview_refresh_view:
                    //刷新按钮
                    String url = webView.getWebView().getUrl();
                    webView.loadUrl(ResourceUtils.formatUrl(url));
                    setSearchText(url);
                    break;
                case R.id.txt_download_back_view:
                    //返回按钮
                    webView = null;
                    finish();
                    break;
                case R.id.search_close_btn:
                    //搜索删除按钮
                    searchInput.setText("");
                    searchInput.requestFocus();
                    KeyboardUtils.showSoftInput(searchInput, WebSiteActivity.this);
                    break;
                case R.id.website_webview_forbid_ad_view:
                    //js开关按钮
                    try {
                        // The prompt asks to disable JS when it is on and to enable it when it is
                        // off.
                        String tipTxt = jsEnabled ? ResourceUtils.getString(R.string.webview_forbid_js_txt) : ResourceUtils.getString(R.string.webview_open_js_txt);
                        WebSiteActivity.this.showTipsDialog(WebSiteActivity.this, tipTxt, new DialogTips.DialogConfirmListener() {
                            @Override
                            public void onConfirm() {
                                //更改js开启状态
                                webView.getWebView().getSettings().setJavaScriptEnabled(!jsEnabled);
                                webView.getWebView().reload();
                                jsEnabled = !jsEnabled;
                                jsToggleButton.setSelected(jsEnabled);
                            }
                        }, null, false);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each extra is added only when non-empty, so loadIntentData can receive a null title or URL.
     */
    public static void launch(Context context, String webTitle, String webUrl) {
        Intent intent = new Intent(context, WebSiteActivity.class);
        if (!TextUtils.isEmpty(webTitle)) {
            intent.putExtra(WEBVIEW_TITLE_KEY, webTitle);
        }
        if (!TextUtils.isEmpty(webUrl)) {
            intent.putExtra(WEBVIEW_URL_KEY, webUrl);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(EventMessage event) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        setStatusBarColor(WebSiteActivity.this, R.color.app_normal_color);
        //初始化view
        initViews();
        //加载intent数据
        loadIntentData();
        //加载广告
        loadAd();
    }

    //加载intent数据
    private void loadIntentData() {
        Intent intent = getIntent();
        final String webTitle = intent.getStringExtra(WEBVIEW_TITLE_KEY);
        final String url = intent.getStringExtra(WEBVIEW_URL_KEY);
        setSearchText(url);
        // History is saved under the launch title first; updateTitle later saves the same URL
        // again and replaces this row.
        saveHistory(webTitle, url);
        // The load runs 200 ms later on the main thread; the collect state is then read from the
        // WebView's URL right after the load call is made.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The back button may have closed the screen meanwhile.
                if (webView == null) {
                    return;
                }
                webView.loadUrl(ResourceUtils.formatUrl(url));
                updateCollectState(webView.getWebView().getUrl());
            }
        }, 200);
    }

    private void initViews() {
        searchInput = (EditText) findViewById(R.id.search_input_et);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);

        searchClearButton = (RelativeLayout) findViewById(R.id.search_close_btn);
        searchClearButton.setOnClickListener(clickListener);

        webView = (ProgressBarWebView) findViewById(R.id.activity_webview);
        webView.setBackgroundColor(ResourceUtils.getColor(R.color.main_bg_color));
        // Registers this activity so that download requests arrive in onDownloadStart.
        webView.getWebView().setWebViewListener(this);
        webView.setWebViewClient(new CustomWebViewClient(webView.getWebView()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each intercepted navigation updates the address text and the star, and forces
                // the back button selected because the new page was reached from the current one;
                // the superclass then makes the actual loading decision.
                setSearchText(url);
                updateCollectState(url);
                updateNavButtons(true);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public String getContent(String url) {
                return null;
            }

            @Override
            @NonNull
            public Map<String, String> getHeaders(String url) {
                return null;
            }
        });
        // After back or forward, the back button takes its state from canGoBack, with no reset.
        webView.setWebViewBackForwardListener(new WebViewBackForwardListener() {
            @Override
            public void onBack(String url) {
                //刷新状态
                setSearchText(url);
                updateCollectState(url);
                refreshNavState();
            }

            @Override
            public void onForward(String url) {
                //刷新状态
                setSearchText(url);
                updateCollectState(url);
                refreshNavState();
            }
        });
        webView.setWebViewTitleListener(new ProgressBarWebView.WebViewTitleListener() {
            @Override
            public void onReceivedTitle(String title) {
                // Only the first title is kept, so later titles from other pages do not replace
                // pageTitle.
                if (TextUtils.isEmpty(pageTitle)) {
                    pageTitle = title;
                    updateTitle(pageTitle);
                }
            }

            @Override
            public void onPageLoaded() {
                // Passing null makes updateTitle fall back to the WebView's own title for the
                // loaded page.
                updateTitle(null);
            }
        });

        backButton = (ImageView) findViewById(R.id.website_webview_back_view);
        backButton.setOnClickListener(clickListener);
        forwardButton = (ImageView) findViewById(R.id.website_webview_forward_view);
        forwardButton.setOnClickListener(clickListener);
        collectButton = (ImageView) findViewById(R.id.website_webview_collect_view);
        collectButton.setOnClickListener(clickListener);
        findViewById(R.id.txt_download_back_view).setOnClickListener(clickListener);
        findViewById(R.id.txt_download_list_view).setOnClickListener(clickListener);
        findViewById(R.id.website_webview_refresh_view).setOnClickListener(clickListener);
        jsToggleButton = (ImageView) findViewById(R.id.website_webview_forbid_ad_view);
        // Uses jsEnabled's starting value of false, since nothing has changed it yet.
        jsToggleButton.setSelected(jsEnabled);
        jsToggleButton.setOnClickListener(clickListener);
    }

    //以标题保存当前页面历史
    private void updateTitle(String title) {
        // Saves the current page to history under the given title, or under the WebView's title
        // when the given one is empty; any exception is printed and ignored.
        try {
            if (webView != null) {
                BridgeWebView bwv = webView.getWebView();
                if (bwv != null) {
                    saveHistory(TextUtils.isEmpty(title) ? bwv.getTitle() : title, bwv.getUrl());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置搜索框文本
    private void setSearchText(String text) {
        // Null or empty text is ignored; otherwise the cursor is moved to the end.
        if (!TextUtils.isEmpty(text)) {
            searchInput.setText(text);
            searchInput.setSelection(text.length());
        }
    }

    //保存历史
    private void saveHistory(final String title, final String url) {
        // Runs on the book task executor, off the calling thread. Deleting any history row with
        // the same address first means a revisit moves that address to a fresh row instead of
        // adding a duplicate.
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DataSupport.deleteAll(CacheBean.class, "url = ? and data = ?", SP_WEBVIEW_WEBSITE_HISTORY_KEY, url);
                    CacheBean cb = new CacheBean();
                    cb.setUrl(SP_WEBVIEW_WEBSITE_HISTORY_KEY);
                    cb.setData(url);
                    // The title is kept in the lastModified column, as an empty string when there
                    // is none.
                    cb.setLastModified(!TextUtils.isEmpty(title) ? title : "");
                    cb.save();
                    int count = DataSupport.where("url = ?", SP_WEBVIEW_WEBSITE_HISTORY_KEY).count(CacheBean.class);
                    // The cap is 30 rows: with 30 stored, a new address makes 31, and the first
                    // row the query returns is deleted. Only one row goes per save, so the count
                    // stays at 30.
                    if (count > 30) {
                        CacheBean cache = DataSupport.where("url = ?", SP_WEBVIEW_WEBSITE_HISTORY_KEY).findFirst(CacheBean.class);
                        cache.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //更新收藏状态
    private void updateCollectState(String currUrl) {
        try {
            // A synchronous query on the calling thread; the star is selected when any favorite
            // row matches the exact URL.
            int count = DataSupport.where("url = ? and data = ?", SP_WEBVIEW_WEBSITE_COLLECT_KEY, currUrl).count(CacheBean.class);
            collectButton.setSelected(count > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //刷新按钮状态
    private void refreshNavState() {
        updateNavButtons(false);
    }

    //更新按钮状态
    private void updateNavButtons(boolean reset) {
        // reset forces back selected after a link is followed; otherwise back mirrors canGoBack,
        // and forward always mirrors canGoForward.
        this.backButton.setSelected(reset || webView.getWebView().canGoBack());
        this.forwardButton.setSelected(webView.getWebView().canGoForward());
    }

    //添加收藏
    private void addCollect() {
        try {
            // No check is made for an existing row, so repeated adds can store duplicates;
            // removeCollect deletes every matching row together.
            String url = webView.getWebView().getUrl();
            if (!TextUtils.isEmpty(url)) {
                CacheBean cb = new CacheBean();
                cb.setUrl(SP_WEBVIEW_WEBSITE_COLLECT_KEY);
                cb.setData(url);
                cb.setLastModified(webView.getWebView().getTitle());
                cb.save();
                collectButton.setSelected(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //删除收藏
    private void removeCollect() {
        try {
            String url = webView.getWebView().getUrl();
            if (!TextUtils.isEmpty(url)) {
                DataSupport.deleteAll(CacheBean.class, "url = ? and data = ?", SP_WEBVIEW_WEBSITE_COLLECT_KEY, url);
                collectButton.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Whitespace-only text hides the clear button; INVISIBLE keeps its layout space, so the
        // field does not shift.
        if (editable.toString().trim().length() == 0) {
            searchClearButton.setVisibility(View.INVISIBLE);
        } else {
            searchClearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Every editor action is handled and consumed, whatever actionId is; empty input loads
        // nothing, but true is still returned.
        String input = searchInput.getText().toString().trim();
        if (!TextUtils.isEmpty(input)) {
            webView.loadUrl(ResourceUtils.buildSearchUrl(input));
        }
        return true;
    }

    @Override
    public void onDownloadStart(final String url, String contentDisposition, String userAgent, long contentLength, String mimeType, String extra) {
        // Downloads that fail both text checks are ignored without any message.
        if ((ResourceUtils.isTxtUrl(url) || ResourceUtils.isTxtDownloadUrl(url))) {
            // The content disposition is used as the task name after URL-decoding; if decoding
            // throws, for example on a malformed % sequence, the raw value is kept.
            String fileName = contentDisposition;
            if (!TextUtils.isEmpty(fileName)) {
                try {
                    fileName= URLDecoder.decode(fileName, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ue) {
                    ue.printStackTrace();
                }
            }
            // A final copy is needed so the anonymous listener can use it.
            final String taskName = fileName;
            //创建下载任务
            showTipsDialog(WebSiteActivity.this, ResourceUtils.getFormatString(R.string.create_txt_download_tips_txt, fileName), new DialogTips.DialogConfirmListener() {
                @Override
                public void onConfirm() {
                    //开始任务
                    AppService.startDownload(new TaskInfo(taskName, url));
                }
            }, null, false);
        }
    }

    private void loadAd() {
        try {
            // The banner is shown only when banners are enabled, a config exists and show returns
            // true; only then is the layout given the configured height and made visible.
            if (AdManager.getInstance().isBannerEnabled()) {
                JSONObject adObj = AdManager.getInstance().getBannerConfig();
                if(adObj != null) {
                    adLayout = findViewById(R.id.adview_layout);
                    if (adBanner == null) {
                        adBanner = new AdBanner();
                    }
                    if(adBanner.show(adLayout, WebSiteActivity.this, adObj, adListener)) {
                        adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdManager.getInstance().getBannerHeight()));
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner, if one was created, when the screen is destroyed.
        super.onDestroy();
        if (adBanner != null) {
            adBanner.destroy();
        }
    }

    //广告监听
    private AdManager.AdListener adListener = new AdManager.AdListener() {
        @Override
        public void onAdEvent(int type) {
            switch (type) {
                case AdManager.EVENT_CLOSED:
                    //广告关闭时隐藏广告栏
                    try {
                        // On close, the tag view is shown and the ad layout removed, and the
                        // bannerClosed flag on the shared AdManager instance is set.
                        findViewById(R.id.adview_tag_siew).setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.GONE);
                        AdManager.getInstance().bannerClosed = true;
                        if (adBanner != null) {
                            adBanner.destroy();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
