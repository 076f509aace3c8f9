/*
 * Runs the book-reading screen. It works out the book, chapter and page to open from the launching
 * Intent and the bookshelf, then parses or loads chapters on a background AsyncTask. Pagination
 * and page loading go to ReadBookPageManager, which gets the measured reading-area size from
 * layoutReadArea or the size listener. Taps go through a GestureDetector that maps screen zones to
 * page turns or the menu, and menu clicks come back through menuClickListener. The fields
 * chapterId and readPage, and the measured sizes, are shared by nearly every method. Auto reading
 * with ScrollPaintView, text-to-speech through TtsPlayer, and the chapter/bookmark drawer all work
 * on that same page state, and EventBus messages bring setting changes and the close-token
 * handshake.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBanner;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.config.BookParser;
import com.nornenix.ebook.app.config.CacheDownloader;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.listener.SourceSelectListener;
import com.nornenix.ebook.app.receiver.BatteryReceiver;
import com.nornenix.ebook.app.speech.SpeechSupport;
import com.nornenix.ebook.app.speech.TtsPlayer;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.ui.fragment.BookmarkListFragment;
import com.nornenix.ebook.app.ui.fragment.ChapterListFragment;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.BrightnessController;
import com.nornenix.ebook.app.utils.ChapterToast;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.BookTitleTextView;
import com.nornenix.ebook.app.widget.ChapterCachePopup;
import com.nornenix.ebook.app.widget.DialogTips;
import com.nornenix.ebook.app.widget.ReadBookLayout;
import com.nornenix.ebook.app.widget.ScrollPaintView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

/**
 * Overrides onEventCallback from NoBackBaseActivity, which delivers EventMessage actions. Most
 * other work starts in onCreate, in the touch and key handlers, and in the menu, drawer, ad, TTS
 * and auto-read callbacks held in fields below.
 */
public class BookReadActivity extends NoBackBaseActivity {

    /**
     * Created while the activity is being constructed, so it runs on the main thread. It carries
     * the delayed first page load, the screen keep-on timers, the delayed change-source start and
     * the PageView visibility steps. onDestroy removes everything still queued on it.
     */
    private Handler handler = new Handler();
    private BatteryReceiver batteryReceiver;
    private LinearLayout loadingLayout;
    private TextView loadingMessage;
    private ReadBookLayout readBookLayout;
    private RecyclerViewPager bookListPager;
    private BookTitleTextView chapterNameView;
    private BookPageTextView pageNumView;
    private BookReadMenuView readMenuView;
    private GestureDetector gestureDetector;
    private BookShelfManager bookshelfManager;
    private AudioManager audioManager;

    private ScrollPaintView scrollPaintView;
    private ReadBookPageManager readPageFactory;
    private AdBanner adBanner;
    private View adView;
    private PageView pageView;
    private ChapterManager chapterManager;

    /**
     * Identifies the chapter being read. It is written by loadBook, chapter selection,
     * onChapterSelected and setReadPosition, and read by the bookmark, TTS, last-chapter and
     * reporting code. readPage is the page within that chapter and moves with it.
     */
    private String chapterId;
    /**
     * openTime is this instance's creation time, broadcast by postCloseToken. closeToken holds the
     * last token received over EventBus. The two are equal only when the latest broadcast came
     * from this instance, and onBackPressed and onDestroy test that equality.
     */
    private long openTime;
    private long closeToken;
    private long loadStartTime;
    private Book book;
    private CollectBook collectBook;
    private boolean isLocalBook;

    private int readPage;
    /**
     * Reading-area width and height in pixels. readHeight is volatile because prepareReading polls
     * it on the AsyncTask thread while layoutReadArea and the size listener write it on the UI
     * thread. A value of 0 means the area has not been measured yet.
     */
    private int viewWidth = 0;
    private volatile int readHeight = 0;
    /**
     * Tap-zone extents used by handleTapZone, isLeftArea and isInCenter: a third of the width and
     * a fifth of the reading height. They are recomputed each time the reading size changes.
     */
    private float tapZoneWidth = 0;
    private float tapZoneHeight = 0;

    /**
     * horizontalMargin and verticalMargin are converted from dp once, at construction. initAd uses
     * them to size the page-number footer, and the ad-close handler restores the same 15 dp and 30
     * dp values.
     */
    private int horizontalMargin = DensityUtils.dp2px(15.0F);
    private int verticalMargin = DensityUtils.dp2px(30.0F);
    private int adHeight = AdManager.getInstance().getReadAdHeight();
    /**
     * Static, so every reader instance shares it. It is first read when the class loads and is
     * re-read after a banner is closed. While it is true, the ad height is taken off readHeight.
     */
    private static boolean adEnabled = AdManager.getInstance().isReadAdEnabled();

    private DrawerLayout drawerLayout;
    private LinearLayout dirsLayout;
    /**
     * Index 0 holds the chapter-list tab and fragment, and index 1 the bookmark tab and fragment;
     * currentTab and lastTab index both arrays. lastTab starts at -1, meaning no fragment has been
     * shown yet, so the first selectTab hides nothing.
     */
    private TextView[] tabViews;
    private int currentTab;
    private int lastTab = -1;
    private Fragment[] tabFragments;
    private TextView dirsTitle;
    private ImageView sortImage;

    private ChapterListFragment chapterListFragment;
    private BookmarkListFragment bookmarkListFragment;

    private boolean hasImmersiveSupport;
    private boolean needsStatusBar;
    private boolean isSpeaking;
    private int statusBarPadding;
    private BrightnessController brightnessController;
    private boolean isAutoReading;
    private boolean isDestroyed;
    /**
     * speechChunks holds the two halves of a long page while they are being spoken and is empty
     * for short pages. pendingSpeech holds the text not yet spoken, trimmed one character per
     * progress callback, so a restart can resume from it. ttsRetryCount counts consecutive speech
     * errors.
     */
    private List<String> speechChunks = new ArrayList<>();
    private String sourceName;
    private String pendingSpeech;
    private int ttsRetryCount;

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * The calls must keep this order. initStatusBar creates brightnessController, which initViews
     * passes to the menu view. initViews creates readPageFactory and finds the views that
     * applyTheme, loadBook and initAd then use. registerBatteryReceiver and scheduleDimTimer come
     * last, once the screen is built.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_book);
        setupWindow();
        initStatusBar();
        initViews();
        applyTheme();
        loadBook();
        initAd();
        registerBatteryReceiver();
        scheduleDimTimer();
    }

    private void setupWindow() {
        try {
            // Only landscape is requested here. When the stored setting is portrait, the activity
            // keeps its default orientation.
            if (!ReadSettings.getInstance().isPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // When the app-wide night flag is set, this screen forces its own night mode off. Its
            // colours then come from applyTheme and the stored reading theme rather than from
            // night resources.
            if (SampleApplicationLike.getAppClient().isNight()) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            // The mask argument is FLAG_FULLSCREEN, so only that bit is written. The
            // non-full-screen branch therefore clears it, and the force-not-fullscreen bit lies
            // outside the mask.
            if (ReadSettings.getInstance().isFullScreen()) {
                // 设置全屏
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // 取消全屏
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setStatusBarColor(this, android.R.color.black);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initStatusBar() {
        // Stored for refreshLayoutPadding, which only weighs the immersion setting when the device
        // reports a navigation bar.
        hasImmersiveSupport = ImmersiveHelper.hasNavigationBar(this);
        if (hasImmersiveSupport && ImmersiveHelper.isImmersionEnabled()) {
            ImmersiveHelper.applyImmersive(this, false, false);
        }
        brightnessController = new BrightnessController(this);
    }

    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Both are system broadcasts that only a receiver registered at runtime can get.
        // BATTERY_CHANGED is sticky, so the receiver gets the current level as soon as it is
        // registered. onDestroy unregisters it.
        intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        intentFilter.addAction("android.intent.action.TIME_TICK");
        registerReceiver(batteryReceiver, intentFilter);
    }

    private void initViews() {
        // 生成随机关闭阅览的令牌
        postCloseToken();
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        loadingMessage = (TextView) findViewById(R.id.id_tv_loadingmsg);
        readMenuView = (BookReadMenuView) findViewById(R.id.read_book_menu_view);
        readMenuView.setBrightnessController(brightnessController);
        readMenuView.setCallBackListener(menuClickListener);
        chapterNameView = (BookTitleTextView) findViewById(R.id.book_read_chapter_name_txt);
        pageNumView = (BookPageTextView) findViewById(R.id.book_read_slide_page_txt);
        bookListPager = (RecyclerViewPager) findViewById(R.id.book_read_listview);
        // Removing the item animator stops change animations when pages are rebound.
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which saves a full relayout.
        bookListPager.setItemAnimator(null);
        bookListPager.setHasFixedSize(true);
        chapterManager = new ChapterManager();
        readPageFactory = new ReadBookPageManager(this, handler, chapterManager, bookListPager);
        // PageView comes from a ViewStub and is only inflated when the stored page mode is 2. It
        // must exist before updateReadMode, which sets its visibility.
        if (ReadSettings.getInstance().getPageMode() == 2) {
            initPageView();
        }
        updateReadMode();
        readBookLayout = (ReadBookLayout) findViewById(R.id.read_book_layout);
        // The order matters: refreshLayoutPadding computes statusBarPadding, and the runnable
        // posted by layoutReadArea subtracts it from the measured height.
        refreshLayoutPadding();
        layoutReadArea(false);
        initSizeListener();
        gestureDetector = new GestureDetector(this, new ReaderGestureListener());
        // All pager touches go to handleTouch first. If it returns false, the pager still scrolls
        // by itself. During speech it returns true, which blocks pager scrolling.
        bookListPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return handleTouch(motionEvent);
            }
        });
        menuClickListener.setClickInterval(400);
        initDrawer();
    }

    /**
     * Each reader instance broadcasts its creation time. onEventCallback stores every token it
     * receives and calls onBackPressed when the token differs from its own openTime, so opening
     * another reader closes one that is already open. When the newest token is this instance's
     * own, closeToken equals openTime. Only in that case does onBackPressed call
     * ResourceUtils.onReaderClosed, and only then does onDestroy clear chapterManager.
     */
    private void postCloseToken() {
        openTime = System.currentTimeMillis();
        EventMessage eventMessage = new EventMessage<>();
        eventMessage.setAction("random_close_read_key");
        eventMessage.setData(Long.valueOf(openTime));
        EventBus.getDefault().post(eventMessage);
    }

    private void initScrollPaintView() {
        // The ViewStub is inflated at most once, since a stub can only be inflated a single time.
        // The scroll view gets the current status-bar padding straight away, and
        // refreshLayoutPadding keeps it in step afterwards.
        if (scrollPaintView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.roll_scroll_view);
            scrollPaintView = (ScrollPaintView) viewStub.inflate();
            scrollPaintView.setScrollPaintCompleteListener(scrollCompleteListener);
            scrollPaintView.setTopPadding(statusBarPadding);
        }
    }

    private void openDrawer(int position) {
        drawerLayout.openDrawer(position);
    }

    private void closeDrawer(int position) {
        drawerLayout.closeDrawer(position);
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer starts locked closed, so an edge swipe cannot open it; only openDrawer from
        // the menu does. Once open it is unlocked so the user can swipe it shut, and on close it
        // is locked again. Opening it also calls selectTab(true), which reloads the data of the
        // current tab.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View view) {
                selectTab(true);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View view) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        dirsTitle = (TextView) findViewById(R.id.novel_dirs_title_txt);
        sortImage = (ImageView) findViewById(R.id.novel_dirs_actionbar_collection);
        dirsLayout = (LinearLayout) findViewById(R.id.activity_novel_dirs_layout);
        applyDirsPadding();
        tabViews = new TextView[2];
        tabViews[0] = (TextView) findViewById(R.id.novel_dirs_tab_cate_layout);
        tabViews[1] = (TextView) findViewById(R.id.novel_dirs_tab_bookmark_layout);
        tabViews[0].setOnClickListener(dirsClickListener);
        tabViews[1].setOnClickListener(dirsClickListener);
        tabFragments = new Fragment[2];
        chapterListFragment = new ChapterListFragment();
        bookmarkListFragment = new BookmarkListFragment();
        tabFragments[0] = chapterListFragment;
        tabFragments[1] = bookmarkListFragment;
        chapterListFragment.setChapterSelectListener(chapterSelectListener);
        bookmarkListFragment.setChapterSelectListener(chapterSelectListener);
        // The tag "bottom" pairs with sort order 0 and the default icon. dirsClickListener reads
        // the tag to decide which order to switch to next.
        sortImage.setImageResource(R.drawable.reader_category);
        sortImage.setTag("bottom");
        sortImage.setOnClickListener(dirsClickListener);
    }

    /**
     * Both overloads close the drawer, make the chosen chapter current in readPageFactory, load it
     * and show the chapter toast. The one-argument form always starts at page 0. The two-argument
     * form opens the given page, as needed when a bookmark is picked.
     */
    private SourceSelectListener chapterSelectListener = new SourceSelectListener() {
        @Override
        public void onChapterSelected(String chapterId) {
            closeDrawer(GravityCompat.START);
            try {
                BookReadActivity.this.chapterId = chapterId;
                readPageFactory.setChapter(getBookId(), BookReadActivity.this.chapterId);
                readPage = 0;
                readPageFactory.loadPage(readPage);
                showChapterPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onChapterSelected(String chapterId, int readPage) {
            closeDrawer(GravityCompat.START);
            try {
                BookReadActivity.this.chapterId = chapterId;
                BookReadActivity.this.readPage = readPage;
                readPageFactory.setChapter(getBookId(), BookReadActivity.this.chapterId);
                readPageFactory.loadPage(BookReadActivity.this.readPage);
                showChapterPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The sort button does two jobs. With the chapter tab selected it flips the list order;
     * otherwise it toggles bookmark edit mode. The chapter tab switches without reloading its
     * data, while the bookmark tab reloads bookmarks on every switch.
     */
    private SafeClickListener dirsClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.novel_dirs_back_image:
                    closeDrawer(GravityCompat.START);
                    break;
                case R.id.novel_dirs_actionbar_collection:
                    try {
                        if (tabViews[0].isSelected()) {
                            // Tag trace: starting from "bottom", a click sets order 1, the
                            // ascending icon and tag "top"; the next click goes back to order 0,
                            // the default icon and "bottom". Any other tag value changes nothing.
                            if (sortImage.getTag().equals("top")) {
                                chapterListFragment.setSortOrder(0);
                                sortImage.setImageResource(R.drawable.reader_category);
                                sortImage.setTag("bottom");
                            } else if (sortImage.getTag().equals("bottom")) {
                                chapterListFragment.setSortOrder(1);
                                sortImage.setImageResource(R.drawable.reader_category_asc);
                                sortImage.setTag("top");
                            }
                        } else {
                            bookmarkListFragment.toggleEditMode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.novel_dirs_tab_cate_layout:
                    currentTab = 0;
                    selectTab(false);
                    break;
                case R.id.novel_dirs_tab_bookmark_layout:
                    currentTab = 1;
                    selectTab(true);
                    break;
            }
        }
    };

    /**
     * A refresh first reloads the current tab's data. The fragment transaction runs only when the
     * tab has changed. It hides the previous fragment, adds the new one once under its class name,
     * and shows it. commitAllowingStateLoss lets this run even after the activity state has been
     * saved. Trace for the first open: lastTab is -1 and currentTab is 0, so nothing is hidden,
     * the chapter list is added and shown, tab 0 is selected, and lastTab becomes 0.
     */
    private void selectTab(boolean refresh) {
        if (refresh) {
            switch (currentTab) {
                case 0:
                    if (chapterListFragment != null) {
                        chapterListFragment.loadChapters(false, book, chapterId);
                    }
                    break;
                case 1:
                    if (bookmarkListFragment != null) {
                        bookmarkListFragment.loadBookmarks(book);
                    }
                    break;
            }
        }
        if (lastTab != currentTab) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (lastTab >= 0) {
                fragmentTransaction.hide(tabFragments[lastTab]);
            }
            if (!tabFragments[currentTab].isAdded()) {
                fragmentTransaction.add(R.id.novel_dirs_fragment_container, tabFragments[currentTab],
                        tabFragments[currentTab].getClass().getName());
            }
            fragmentTransaction.show(tabFragments[currentTab]).commitAllowingStateLoss();
        }
        if (lastTab >= 0) {
            tabViews[lastTab].setSelected(false);
        }
        tabViews[currentTab].setSelected(true);
        lastTab = currentTab;
    }

    private void layoutReadArea(boolean refresh) {
        // The work is posted so that it runs after layout, when getWidth and getHeight are real.
        // Example: 1080 by 1920 px, a 150 px ad and 75 px padding give readHeight 1695,
        // tapZoneWidth 360 and tapZoneHeight 339. A non-zero readHeight is also what releases the
        // waiting loop in prepareReading.
        readBookLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    viewWidth = readBookLayout.getWidth();
                    // 阅读区域高度需减去广告和状态栏高度
                    readHeight = readBookLayout.getHeight();
                    if (adEnabled) {
                        readHeight -= adHeight;
                    }
                    readHeight -= statusBarPadding;
                    tapZoneWidth = viewWidth / 3;
                    tapZoneHeight = readHeight / 5;
                    readPageFactory.setReadSize(viewWidth, readHeight);
                    if (refresh) {
                        readPageFactory.refreshLayout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initSizeListener() {
        readBookLayout.setOnSizeChangedListener(new ReadBookLayout.SizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // 布局高度变化时重新计算阅读区域
                if (!ImmersiveHelper.immersive && h != 0 && oldh != 0 && oldh != h) {
                    try {
                        viewWidth = w;
                        readHeight = h;
                        if (adEnabled) {
                            readHeight -= adHeight;
                        }
                        readHeight -= statusBarPadding;
                        tapZoneWidth = w / 3;
                        tapZoneHeight = h / 5;
                        readPageFactory.setReadSize(viewWidth, readHeight);
                        readPageFactory.refreshLayout();
                        if (pageView != null) {
                            pageView.resetSize();
                        }
                        readPageFactory.syncPage(bookListPager.getCurrentPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initAd() {
        // Nothing about the banner is inflated unless ads are enabled. With an ad config, the
        // page-number footer is moved above the banner. Example: with a 50 dp ad, the footer
        // becomes 80 dp tall (50 plus the 30 dp margin), with 50 dp of bottom padding, so its text
        // sits in the top 30 dp.
        if (adEnabled) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.adview_layout);
            adView = viewStub.inflate();
            adView.setVisibility(View.VISIBLE);
            readPageFactory.setAdVisible(true);
            if (AdManager.getInstance().getReadAdConfig() != null) {
                if (adBanner == null) {
                    adBanner = new AdBanner();
                }
                int adLayoutHeight = adHeight + verticalMargin;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, adLayoutHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                pageNumView.setLayoutParams(layoutParams);
                pageNumView.setPadding(horizontalMargin, 0, horizontalMargin, adHeight);
                adBanner.show(adView, this, AdManager.getInstance().getReadAdConfig(), adListener);
            }
        }
    }

    /**
     * When the banner is closed, everything initAd did is undone. The footer goes back to 30 dp
     * with 15 dp side padding, the ad view is hidden, and the ad height is given back to the
     * reading area. Example: readHeight 1695 plus 150 gives 1845, and tapZoneHeight becomes 369
     * before the pages are laid out again.
     */
    private AdManager.AdListener adListener = new AdManager.AdListener() {
        @Override
        public void onAdEvent(int action) {
            switch (action) {
                case AdManager.EVENT_CLOSED:
                    // 关闭广告后恢复阅读区域高度
                    AdManager.getInstance().adClosed = true;
                    adBanner.destroy();
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(30.0F));
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    pageNumView.setLayoutParams(layoutParams);
                    pageNumView.setPadding(DensityUtils.dp2px(15.0F), 0, DensityUtils.dp2px(15.0F), 0);
                    adView.setVisibility(View.GONE);
                    readPageFactory.setAdVisible(false);
                    adEnabled = AdManager.getInstance().isReadAdEnabled();
                    readHeight += adHeight;
                    tapZoneWidth = viewWidth / 3;
                    tapZoneHeight = readHeight / 5;
                    readPageFactory.setReadSize(viewWidth, readHeight);
                    readPageFactory.refreshLayout();
                    break;
            }
        }
    };

    /**
     * 刷新阅读方式
     */
    public void updateReadMode() {
        // Mode 0 uses a horizontal pager with no chapter-name or page-number views. Mode 1 uses a
        // vertical pager and shows both views. Mode 2 uses a horizontal pager with PageView drawn
        // over it. Any other value leaves the views as they are but is still passed on to the
        // menu.
        int type = ReadSettings.getInstance().getPageMode();
        switch (type) {
            case 0:
                bookListPager.setScrollType(RecyclerViewPager.ScrollType.horizontal);
                chapterNameView.setVisibility(View.GONE);
                pageNumView.setVisibility(View.GONE);
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                bookListPager.setScrollType(RecyclerViewPager.ScrollType.vertical);
                chapterNameView.setVisibility(View.VISIBLE);
                pageNumView.setVisibility(View.VISIBLE);
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                bookListPager.setScrollType(RecyclerViewPager.ScrollType.horizontal);
                chapterNameView.setVisibility(View.GONE);
                pageNumView.setVisibility(View.GONE);
                if (pageView != null) {
                    pageView.setVisibility(View.VISIBLE);
                }
                break;
        }
        readMenuView.setPageType(type);
    }

    /**
     * 刷新阅读页模式
     */
    public void refreshPageMode() {
        // The pager, and PageView in mode 2, are hidden while the current page is reloaded in the
        // new mode, and setModeChanging(true) marks the reload. showContent is the matching step:
        // it makes the views visible again, shows the saved toast and clears the flag.
        if (ReadSettings.getInstance().getPageMode() == 2) {
            initPageView();
        }
        updateReadMode();
        bookListPager.setVisibility(View.INVISIBLE);
        if (ReadSettings.getInstance().getPageMode() == 2 && pageView != null) {
            pageView.setVisibility(View.INVISIBLE);
        }
        readPageFactory.setModeChanging(true);
        readPageFactory.loadPage(readPage);
    }

    public void showContent() {
        bookListPager.setVisibility(View.VISIBLE);
        if (ReadSettings.getInstance().getPageMode() == 2 && pageView != null) {
            pageView.setVisibility(View.VISIBLE);
        }
        ToastUtils.show(this, R.string.book_save_update_txt);
        readPageFactory.setModeChanging(false);
    }

    /**
     * Preferences are checked in this order: night mode, then eye shield, then the stored
     * background value. Night mode and the four preset background values return true. The
     * eye-shield path, the default path and any caught error return false. The presets set the
     * layout and PageView backgrounds but leave the drawer colours as they were. A malformed
     * stored value makes parseColor throw, and the error is logged.
     */
    private boolean applyTheme() {
        boolean isNight = true;
        readMenuView.refreshTheme();
        try {
            boolean isNightMode = PreferenceUtils.getInstance().getBoolean("nightMode", false);
            int bgColor;
            if (isNightMode) {
                ThemeManager.getInstance().setTheme(ThemeManager.ThemeType.night);
                bgColor = Color.parseColor("#333333");
                readBookLayout.setBackgroundColor(bgColor);
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
                applyDrawerColors(true);
                return isNight;
            } else {
                if (PreferenceUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false)) {
                    ThemeManager.getInstance().setTextColor(Color.parseColor("#111111"));
                    bgColor = Color.parseColor("#00793F");
                    readBookLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                    applyDrawerColors(true);
                } else {
                    ThemeManager.getInstance().setTheme(ThemeManager.ThemeType.normal);
                    String readThemeColor = ReadSettings.getInstance().getBgColor();
                    // The stored value "#000000" is replaced by another preset before matching, so
                    // it never falls through to be parsed as the page background.
                    if (readThemeColor.equals("#000000")) {
                        readThemeColor = "#E8D8B7";
                    }
                    if ("#1D1D1D".equals(readThemeColor)) {
                        ThemeManager.getInstance().setTextColor(Color.parseColor("#A1A1A1"));
                        bgColor = Color.parseColor("#1D1D1D");
                        readBookLayout.setBackgroundColor(bgColor);
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                        return isNight;
                    } else if ("#333333".equals(readThemeColor)) {
                        ThemeManager.getInstance().setTextColor(Color.parseColor("#888888"));
                        bgColor = Color.parseColor("#333333");
                        readBookLayout.setBackgroundColor(bgColor);
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                        return isNight;
                    } else if ("#00793F".equals(readThemeColor)) {
                        ThemeManager.getInstance().setTextColor(Color.parseColor("#111111"));
                        bgColor = Color.parseColor("#00793F");
                        readBookLayout.setBackgroundColor(bgColor);
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                        return isNight;
                    } else if ("#00794F".equals(readThemeColor)) {
                        ThemeManager.getInstance().setTextColor(Color.parseColor("#333301"));
                        bgColor = Color.parseColor("#00794F");
                        readBookLayout.setBackgroundColor(bgColor);
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                        return isNight;
                    }
                    ThemeManager.getInstance().setTextColor(ThemeManager.DAY_TEXT_COLOR);
                    bgColor = Color.parseColor(readThemeColor);
                    readBookLayout.setBackgroundColor(bgColor);
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                    applyDrawerColors(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One flag sets the drawer panel, its title and both list fragments. The fragments are
     * null-checked because they are only created in initDrawer.
     */
    private void applyDrawerColors(boolean nightMode) {
        if (nightMode) {
            dirsLayout.setBackgroundColor(Color.parseColor("#333333"));
            dirsTitle.setTextColor(Color.parseColor("#888888"));
        } else {
            dirsLayout.setBackgroundColor(Color.parseColor("#E4E0D8"));
            dirsTitle.setTextColor(Color.parseColor("#3F3F3F"));
        }
        if (chapterListFragment != null) {
            chapterListFragment.setNightMode(nightMode);
        }
        if (bookmarkListFragment != null) {
            bookmarkListFragment.setNightMode(nightMode);
        }
    }

    /**
     * A Book extra is looked up on the shelf to find its CollectBook. A CollectBook extra replaces
     * that lookup. With neither extra, a dialog explains the failure and finishing the activity is
     * its only action.
     */
    private void loadBook() {
        bookshelfManager = new BookShelfManager();
        Intent intent = getIntent();
        if (intent.hasExtra("book")) {
            book = (Book) intent.getSerializableExtra("book");
            if (book != null) {
                collectBook = bookshelfManager.getCollectBook(book.getId());
                // File type 1 marks an imported local file. The background task sets the same flag
                // when the book arrives only as a CollectBook.
                if (collectBook != null && collectBook.getFileType() == 1) {
                    isLocalBook = true;
                }
            }
        }
        if (intent.hasExtra("collectBook")) {
            collectBook = (CollectBook) intent.getSerializableExtra("collectBook");
        }
        if (book == null && collectBook == null) {
            showTipsDialog(this, ResourceUtils.getString(R.string.tips_loadfaild_txt), new DialogTips.DialogConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            }, null, false);
        } else {
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel, instead of
            // queueing it behind other AsyncTasks on the default serial executor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    loadStartTime = System.currentTimeMillis();
                    showLoading();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // When the screen was opened with only a CollectBook, a Book is built from its
                    // fields so that getBookId and the menu work the same either way.
                    if (collectBook != null && book == null) {
                        book = new Book();
                        book.setId(collectBook.getCollectId());
                        book.setName(collectBook.getName());
                        book.setImg(collectBook.getIcon());
                        book.setCName(collectBook.getBookType());
                        book.setAuthor(collectBook.getAuthor());
                        book.setDesc(collectBook.getDesc());
                        book.setLastChapterId(collectBook.getLastCapterId());
                        book.setFirstChapterId(collectBook.getFirstChapterId());
                    }
                    LinkedList<ChapterBean> chapterList = null;
                    if (collectBook != null && collectBook.getFileType() == 1) {
                        isLocalBook = true;
                        try {
                            // For local books the CollectBook icon field holds the file path.
                            // Chapters are parsed from chapter "0" when none are stored yet. If
                            // chapters are stored but chapter "0" has no cached file, they are
                            // parsed again from the saved reading chapter.
                            File localFile = new File(collectBook.getIcon());
                            if (!ReadSettings.getInstance().hasChapters(getBookId())) {
                                if (localFile.exists()) {
                                    chapterList = BookParser.getInstance().parseChapters(getBookId(), localFile.getAbsolutePath(),
                                            collectBook.getName(), "0");
                                }
                            } else if (!ChapterFileCache.hasChapter(getBookId(), "0")) {
                                chapterList = BookParser.getInstance().parseChapters(getBookId(), localFile.getAbsolutePath(),
                                        collectBook.getName(), collectBook.getReadChapterId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        readPageFactory.setLocalBook(isLocalBook);
                    }
                    try {
                        // Opening from the "detail_new_chapter" type starts at the given chapter,
                        // page 0. Otherwise the shelf entry supplies the chapter, falling back to
                        // its first chapter when the saved one is empty, and also the page. A book
                        // not on the shelf starts at its first chapter, page 0.
                        if ("detail_new_chapter".equals(intent.getStringExtra("type"))) {
                            chapterId = intent.getStringExtra("readChapterId");
                            readPage = 0;
                        } else {
                            CollectBook bookFromShelf = bookshelfManager.getCollectBook(getBookId());
                            if (bookFromShelf != null) {
                                chapterId = bookFromShelf.getReadChapterId();
                                if (TextUtils.isEmpty(chapterId)) {
                                    chapterId = bookFromShelf.getFirstChapterId();
                                }
                                readPage = bookFromShelf.getReadPage();
                            } else {
                                chapterId = book.getFirstChapterId();
                                readPage = 0;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // View updates are handed to the UI thread, because this code runs on the
                    // AsyncTask worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dirsTitle.setText(book.getName());
                                readMenuView.setImportFile(isLocalBook);
                                if (ReadSettings.getInstance().hasChapters(getBookId())) {
                                    readMenuView.updateChapterInfo(getBookId(), chapterId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // prepareReading blocks this worker until the reading area is measured. Only
                    // after that are the parsed chapters stored and the book's isNew column
                    // cleared through LitePal, for every row whose collectId matches.
                    prepareReading();
                    ReadSettings.getInstance().setChapters(getBookId(), chapterList);
                    ContentValues values = new ContentValues();
                    values.put("isNew", false);
                    DataSupport.updateAll(CollectBook.class, values, "collectId = ?", getBookId());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the AsyncTask worker. It waits in 200 ms steps until readHeight is set on the UI
     * thread, then loads the first page no earlier than about 600 ms after loading began. Example:
     * 300 ms elapsed gives a 300 ms delay. From 600 ms to 800 ms the delay is 0 or negative, which
     * Handler treats as 0. From 800 ms on, the page is loaded directly on the calling thread.
     */
    private void prepareReading() {
        readMenuView.setBook(book);
        readPageFactory.setChapter(getBookId(), chapterId);
        // 等待阅读区域测量完成
        if (readHeight == 0) {
            do {
                if (readHeight != 0) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (readHeight == 0);
        }
        long time = System.currentTimeMillis() - loadStartTime;
        if (time < 800) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readPageFactory.loadPage(readPage);
                }
            }, 800 - 200 - Math.abs(System.currentTimeMillis() - loadStartTime));
        } else {
            readPageFactory.loadPage(readPage);
        }
    }

    /**
     * Inflated once. The view and the factory are linked both ways, and the background is set from
     * the same preferences applyTheme reads. Below API 21 it draws in a software layer.
     */
    private void initPageView() {
        if (pageView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.read_pv_page);
            pageView = (PageView) viewStub.inflate();
            pageView.resetSize();
            readPageFactory.setPageView(pageView);
            pageView.setPageFactory(readPageFactory);
            applyPageBackground();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            pageView.setTouchListener(new PageView.PageTouchListener() {
                @Override
                public void onMenuClick() {
                    toggleMenu();
                }

                @Override
                public boolean canTurnPage() {
                    // A tap while the menu is showing only hides the menu and blocks the page
                    // turn. A turn is also refused while the factory is loading. Previous and next
                    // are always allowed here, so chapter bounds are left to the factory.
                    boolean handled = false;
                    if (readMenuView.isShowing()) {
                        readMenuView.hide();
                    } else {
                        if (!readPageFactory.isLoading()) {
                            handled = true;
                        }
                    }
                    return handled;
                }

                @Override
                public boolean canTurnPrevious() {
                    return true;
                }
                @Override
                public boolean canTurnNext() {
                    return true;
                }
                @Override
                public void onPageCancel() {
                }
            });
        }
    }

    /**
     * Uses the same order of preferences as applyTheme but only sets the PageView background. It
     * exists because PageView can be inflated after applyTheme has already run.
     */
    private void applyPageBackground() {
        try {
            boolean isNightMode = PreferenceUtils.getInstance().getBoolean("nightMode", false);
            int bgColor;
            if (isNightMode) {
                bgColor = Color.parseColor("#333333");
                if (pageView != null) {
                    pageView.setBgColor(bgColor);
                }
            } else {
                if (PreferenceUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false)) {
                    bgColor = Color.parseColor("#00793F");
                    if (pageView != null) {
                        pageView.setBgColor(bgColor);
                    }
                } else {
                    String readThemeColor = ReadSettings.getInstance().getBgColor();
                    if ("#1D1D1D".equals(readThemeColor)) {
                        bgColor = Color.parseColor("#1D1D1D");
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                    } else if ("#333333".equals(readThemeColor)) {
                        bgColor = Color.parseColor("#333333");
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                    } else if ("#00793F".equals(readThemeColor)) {
                        bgColor = Color.parseColor("#00793F");
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                    } else if ("#00794F".equals(readThemeColor)) {
                        bgColor = Color.parseColor("#00794F");
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                    } else {
                        bgColor = Color.parseColor(readThemeColor);
                        if (pageView != null) {
                            pageView.setBgColor(bgColor);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取章节数据
     */
    public ChapterBean getChapterBean(String chapterId) {
        // Looks the chapter up under the current book id. Callers null-check the result, since it
        // may be absent before chapters are stored.
        return ReadSettings.getInstance().getChapter(getBookId(), chapterId);
    }

    @Override
    protected void onEventCallback(EventMessage event) {
        // Spacing and font messages re-lay out the text only when the current chapter is not one
        // that ReadSettings treats as special.
        String action = event.getAction();
        if ("backgorund_view_id".equals(action)) {
            // 主题切换
            applyTheme();
            readPageFactory.refreshTheme();
            if (ReadSettings.getInstance().getPageMode() == 2 && pageView != null) {
                pageView.refreshBackground();
            }
        } else if ("interval_view_action".equals(action)) {
            // 间距修改
            if (!ReadSettings.getInstance().isSpecialChapter(getChapterBean(chapterId), false)) {
                ThemeManager.getInstance().refreshSpacing();
                readPageFactory.refreshLayout();
            }
        } else if ("refresh_read_font".equals(action)) {
            if (!ReadSettings.getInstance().isSpecialChapter(getChapterBean(chapterId), false)) {
                ReadFont readFont = (ReadFont) event.getData();
                ThemeManager.getInstance().setFont(readFont.getLocalPath());
                readPageFactory.refreshLayout();
            }
        } else if ("random_close_read_key".equals(action)) {
            // 关闭令牌
            closeToken = (Long) event.getData();
            if (openTime != closeToken) {
                onBackPressed();
            }
        } else if ("refresh_time_action".equals(action)) {
            // 刷新时间和电量
            switch (ReadSettings.getInstance().getPageMode()) {
                case 0:
                    readPageFactory.refreshTime();
                    break;
                case 1:
                    pageNumView.postInvalidate();
                    break;
            }
        } else if ("refresh_bookmark_tablayout".equals(action)) {
            // 刷新目录和书签标签
            if (tabViews[0] != null && chapterListFragment != null) {
                tabViews[0].setText(chapterListFragment.getTabTitle());
            }
            if (tabViews[1] != null && bookmarkListFragment != null) {
                tabViews[1].setText(bookmarkListFragment.getTabTitle());
            }
        } else if ("BOOKREAD_IMMERSION_READ".equals(action)) {
            // 沉浸阅读修改
            String setting = (String) event.getData();
            // Both settings re-measure the reading area and clear the immersive flag.
            // layoutReadArea only posts its work, so the refreshLayoutPadding call after this
            // block has already updated statusBarPadding by the time the posted runnable reads it.
            if (AppConstants.EVENT_IMMERSION_READ.equals(setting)) {
                layoutReadArea(true);
                readMenuView.setImmersionRead(this);
                ImmersiveHelper.immersive = false;
            } else if (AppConstants.EVENT_FULLSCREEN_MODE.equals(setting)) {
                boolean fullScreen = ReadSettings.getInstance().isFullScreen();
                if (fullScreen) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    layoutReadArea(true);
                    ImmersiveHelper.immersive = false;
                } else {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setStatusBarColor(this, android.R.color.black);
                    layoutReadArea(true);
                    ImmersiveHelper.immersive = false;
                }
                readMenuView.setFullScreen(fullScreen);
            }
            refreshLayoutPadding();
        } else if ("CHANGE_SOURCE_KEY".equals(action)) {
            // 切换书源
            chapterManager.removeChapter(chapterId);
            readPage = 0;
            readPageFactory.loadPage(readPage);
        } else if ("SWITCH_FOREGROUND_KEY".equals(action)) {
            // 切换到前台
            if ((Boolean) event.getData()) {
                readPageFactory.onForeground();
            }
        } else if (AppConstants.IMPORT_PROGRESS_ACTION.equals(action) && isLocalBook && loadingMessage != null) {
            String message = (String) event.getData();
            if ("1".equals(message)) {
                loadingMessage.setText(getString(R.string.import_book_get_charset_txt));
            } else if ("2".equals(message)) {
                loadingMessage.setText(getString(R.string.import_book_get_chapter_txt));
            } else if ("3".equals(message)) {
                loadingMessage.setText(getString(R.string.progress_dialog_holdon));
            }
        }
    }

    /**
     * statusBarPadding ends up as 25 dp or 0. Full screen always gives 0. needsStatusBar is never
     * cleared, so once immersion has been seen enabled, every non-full-screen call uses 25 dp. The
     * value is then applied to the reading layout, the menu, the drawer and the scroll view.
     * Callers re-measure with layoutReadArea, because readHeight subtracts this padding.
     */
    private void refreshLayoutPadding() {
        if (hasImmersiveSupport) {
            if (ImmersiveHelper.isImmersionEnabled()) {
                needsStatusBar = true;
            }
            if (ImmersiveHelper.isImmersionEnabled()) {
                if (!ReadSettings.getInstance().isFullScreen()) {
                    statusBarPadding = DensityUtils.dp2px(25.0F);
                } else {
                    statusBarPadding = 0;
                }
            } else {
                statusBarPadding = 0;
            }
        }
        if (ReadSettings.getInstance().isFullScreen()) {
            statusBarPadding = 0;
        } else {
            if (needsStatusBar) {
                statusBarPadding = DensityUtils.dp2px(25.0F);
            }
        }
        if (readBookLayout != null) {
            readBookLayout.setPadding(0, statusBarPadding, 0, 0);
        }
        readMenuView.refreshPadding();
        applyDirsPadding();
        if (scrollPaintView != null) {
            scrollPaintView.setTopPadding(statusBarPadding);
        }
    }

    private void applyDirsPadding() {
        if (dirsLayout != null) {
            dirsLayout.setPadding(0, statusBarPadding, 0, 0);
        }
    }

    private SafeClickListener menuClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.read_menu_back: {
                    exitReader();
                }
                break;
                // Reloading and reporting apply only to online books. A chapter is reported once;
                // after that, ReadSettings makes the button show a notice instead.
                case R.id.read_menu_reload_chapter: {
                    if (!isLocalBook) {
                        reloadChapterCache(chapterId);
                        hideMenu();
                    }
                }
                break;
                case R.id.read_menu_report_failed: {
                    if (!isLocalBook) {
                        if (ReadSettings.getInstance().isChapterReported(getBookId(), chapterId)) {
                            ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_chapter_faild_back_in_txt));
                        } else {
                            AppHelper.reportError(BookReadActivity.this, getBookId(), chapterId);
                            hideMenu();
                        }
                    }
                }
                break;
                case R.id.read_menu_chang_source: {
                    // Needs a chapter bean, a book and a chapter id. The immersive flag is set
                    // before leaving so that initSizeListener ignores size changes meanwhile. The
                    // other activity starts 200 ms after the menu is hidden, and the chapter bean
                    // is read again at that moment.
                    if (getChapterBean(chapterId) != null && book != null &&
                            !TextUtils.isEmpty(chapterId)) {
                        ImmersiveHelper.immersive = true;
                        hideMenu();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BookReadActivity.this.startActivity(new Intent(
                                        BookReadActivity.this, ChangeSourceActivity.class
                                ).putExtra("bookId", book.getId())
                                        .putExtra("bookName", book.getName())
                                        .putExtra("author", book.getAuthor())
                                        .putExtra("chapterBean", getChapterBean(chapterId)));
                            }
                        }, 200);
                    }
                }
                break;
                case R.id.read_menu_eyeshield_bt: {
                    // 护眼模式
                    applyTheme();
                    readPageFactory.refreshTheme();
                    if (pageView != null) {
                        pageView.refreshBackground();
                    }
                }
                break;
                case R.id.read_menu_day_night_switch_bt: {
                    // 日夜间切换
                    applyTheme();
                    readPageFactory.refreshTheme();
                    if (pageView != null) {
                        pageView.refreshBackground();
                    }
                }
                break;
                case R.id.read_menu_comment_bt: {
                    // 评论
                    if (book != null) {
                        ResourceUtils.startCommentList(BookReadActivity.this, book.getId(), book.getName());
                    }
                    hideMenu();
                }
                break;
                case R.id.book_read_menu_last_chapter: {
                    // 上一章
                    readPageFactory.prevChapter();
                }
                break;
                // isLastChapter(false) is true when the current chapter has no next id. In that
                // case the end screen opens instead of moving on.
                case R.id.book_read_menu_next_chapter: {
                    // 下一章
                    if (isLastChapter(false)) {
                        openReadEnd();
                        return;
                    }
                    readPageFactory.nextChapter();
                }
                break;
                case R.id.book_read_menu_novel_list_bt: {
                    // 小说目录
                    hideMenu();
                    openDrawer(GravityCompat.START);
                }
                break;
                case R.id.book_read_menu_auto_read_bt: {
                    // 自动阅读
                    toggleAutoRead();
                    readMenuView.setAutoReadType(ReadSettings.getInstance().getAutoReadType());
                }
                break;
                // TtsPlayer starts up asynchronously. Reading begins in ttsCallback.onInit.
                case R.id.book_read_menu_read_aloud_bt: {
                    // 朗读模式
                    TtsPlayer.getInstance().init(BookReadActivity.this, ttsCallback);
                }
                break;
                case R.id.book_read_menu_cache_bt:
                    // 缓存
                    if (isLocalBook) {
                        ToastUtils.show(BookReadActivity.this, R.string.tips_local_import_tips_txt);
                        return;
                    }
                    boolean isNotExists = bookshelfManager.getCollectBook(getBookId()) == null;
                    if (isNotExists) {
                        // 未在书架时先检查能否加入书架
                        if (bookshelfManager.checkShelfLimit(BookReadActivity.this, false)) {
                            return;
                        }
                    }
                    showCacheDialog(isNotExists);
                    break;
                case R.id.book_read_menu_font_lessen_bt:
                case R.id.book_read_menu_font_add_bt: {
                    if (!ReadSettings.getInstance().isSpecialChapter(getChapterBean(chapterId), false)) {
                        ThemeManager.getInstance().setFont(ReadSettings.getInstance().getFontPath());
                        readPageFactory.refreshLayout();
                    }
                }
                break;
                // Flips both the requested orientation and the stored flag, then resets the
                // factory, menu, page and scroll views. The flag is already flipped when
                // notifyFocusChanged runs, so it only posts when the new orientation is landscape.
                case R.id.read_menu_read_orientation:
                    boolean oldOrient = ReadSettings.getInstance().isPortrait();
                    if (oldOrient) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    ReadSettings.getInstance().setPortrait(!oldOrient);
                    readPageFactory.resetLayout();
                    readPageFactory.onOrientationChanged();
                    readMenuView.onOrientationChanged();
                    if (pageView != null) {
                        pageView.onOrientationChanged();
                    }
                    if (scrollPaintView != null) {
                        scrollPaintView.onOrientationChanged();
                    }
                    notifyFocusChanged();
                    break;
                // The voice switch runs on BookTaskExecutor. showLoading posts to the UI thread,
                // and startSpeakingVoice re-speaks the unread text with speaker "1" or "0".
                case R.id.book_read_menu_readaloud_men:
                    BookTaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                            startSpeakingVoice("1");
                        }
                    });
                    break;
                case R.id.book_read_menu_readaloud_women:
                    BookTaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                            startSpeakingVoice("0");
                        }
                    });
                    break;
                case R.id.book_read_menu_readaloud_logout:
                    stopSpeech();
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_voice_is_exit_txt));
                    break;
                case R.id.book_read_menu_auto_read_exit:
                    stopAutoRead();
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_is_exit_txt));
                    break;
                case R.id.view_readmenu_popview_add_bookmark:
                    // The bookmark stores the chapter's id and name, plus the text chapterManager
                    // holds for the current page, and the menu's bookmark state is updated
                    // afterwards.
                    ChapterBean chapterBean = getChapterBean(chapterId);
                    if (chapterBean != null) {
                        String bookmarkChapterId = chapterBean.getOid();
                        String chapterTitle = chapterBean.getName();
                        ReadSettings.getInstance().addBookmark(BookReadActivity.this, getBookId(),
                                bookmarkChapterId, chapterTitle,
                                chapterManager.getPageText(bookmarkChapterId, readPage), readPage);
                        updateBookmarkStatus();
                    }
                    break;
                case R.id.view_readmenu_popview_share:
                    if (book != null) {
                        AppHelper.share(BookReadActivity.this, book.getName(), 2);
                    }
                    break;
                // The feedback text is formatted with the book name, the current source name and
                // the chapter id.
                case R.id.view_readmenu_popview_back_error: {
                    if (!isLocalBook && book != null) {
                        String url = ResourceUtils.getFormatString(R.string.book_chapter_faild_back_txt,
                                book.getName(), sourceName, chapterId);
                        AppHelper.sendFeedback(BookReadActivity.this, url, "");
                    }
                }
                break;
            }
        }
    };

    /**
     * These two runnables are the only way the dim timer changes keep-screen-on. scheduleDimTimer
     * posts them and cancelDimTimers removes them.
     */
    private Runnable keepScreenOnTask = new Runnable() {
        @Override
        public void run() {
            brightnessController.setKeepScreenOn(true);
        }
    };

    private Runnable restoreScreenTask = new Runnable() {
        @Override
        public void run() {
            brightnessController.setKeepScreenOn(false);
        }
    };
    /**
     * savedScrollType holds the page mode that was in use before auto reading forced another one;
     * -1 means nothing is saved. ttsFocusLost starts true. pauseTts flips it to false and
     * resumeTts flips it back, so repeated losses pause once and a focus gain resumes only after a
     * pause.
     */
    private int savedScrollType = -1;
    private boolean ttsFocusLost = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // During auto reading the timers are left alone, because startAutoRead holds the screen
        // on. Otherwise a touch down cancels the countdown and a touch up restarts it, so it runs
        // from the last touch.
        if (isAutoReading) {
            return super.dispatchTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            cancelDimTimers();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            scheduleDimTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancelDimTimers() {
        handler.removeCallbacks(keepScreenOnTask);
        handler.removeCallbacks(restoreScreenTask);
    }

    /**
     * keepScreenOnTask turns keep-screen-on on and restoreScreenTask turns it off. Setting 0 lets the
     * screen sleep at once. Settings 1, 2 and 3 keep it awake for 3, 5 and 10 minutes after the
     * last touch. Setting 4 keeps it awake with no limit. Any other value leaves delay at 0, so
     * the screen is kept on and released straight away.
     */
    private void scheduleDimTimer() {
        try {
            // Clearing first keeps at most one restoreScreenTask pending, so every call restarts
            // the full delay.
            cancelDimTimers();
            long delay = 0;
            int screenCloseMode = ReadSettings.getInstance().getScreenCloseMode();
            if (screenCloseMode == 0) {
                handler.post(restoreScreenTask);
            } else {
                if (screenCloseMode == 1) {
                    delay = 180000;
                } else if (screenCloseMode == 2) {
                    delay = 300000;
                } else if (screenCloseMode == 3) {
                    delay = 600000;
                } else if (screenCloseMode == 4) {
                    handler.post(keepScreenOnTask);
                    return;
                }
                handler.post(keepScreenOnTask);
                handler.postDelayed(restoreScreenTask, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除章节缓存并重新加载
     */
    private void reloadChapterCache(final String chapterId) {
        // Runs off the UI thread. It deletes the chapter's file cache and its cached pages in
        // memory, then reloads page 0 on the UI thread and shows a toast.
        ChapterRefreshExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showLoading();
                try {
                    ChapterFileCache.deleteChapter(getBookId(), chapterId);
                    chapterManager.removeChapter(chapterId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readPage = 0;
                        readPageFactory.loadPage(readPage);
                        ToastUtils.show(BookReadActivity.this, R.string.book_refresh_finish_txt);
                    }
                });
            }
        });
    }

    /**
     * 切换发音人后从未读完的文字继续朗读
     */
    private void startSpeakingVoice(String speaker) {
        // pendingSpeech holds what is left of the first chunk. For a split page the second half is
        // added to it. Example: page halves A and B, with 10 characters of A already spoken, leave
        // A without those 10 characters plus B. That text is spoken again with the new speaker.
        if (speechChunks.size() > 0) {
            pendingSpeech = pendingSpeech + speechChunks.get(speechChunks.size() - 1);
        }
        TtsPlayer.getInstance().stop();
        TtsPlayer.getInstance().setSpeaker(speaker);
        speakText(pendingSpeech);
    }

    private void showCacheDialog(final boolean isAddToBookShelf) {
        new ChapterCachePopup(BookReadActivity.this, new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // "Cache all" starts from the book's first chapter. "Cache from here", or any
                // other view id, starts from the current chapter. On success, a book that was not
                // on the shelf is added at the current chapter, source and page.
                String chapterId = BookReadActivity.this.chapterId;
                String bookName = "";
                try {
                    switch (v.getId()) {
                        case R.id.pop_book_cache_all_txt:
                            chapterId = book.getFirstChapterId();
                            break;
                        case R.id.pop_book_cache_at_txt:
                            chapterId = BookReadActivity.this.chapterId;
                            break;
                    }
                    bookName = book.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CacheDownloader.getInstance().download(BookReadActivity.this, String.valueOf(getBookId()),
                        bookName, chapterId, true, new CacheDownloader.CacheListener() {
                            @Override
                            public void onCacheResult(boolean success) {
                                if (success && bookshelfManager != null && isAddToBookShelf) {
                                    bookshelfManager.addToShelf(BookReadActivity.this, book,
                                            BookReadActivity.this.chapterId, sourceName, readPage, true);
                                }
                            }
                        });
            }
        }).show();
    }

    public void toggleAutoRead() {
        try {
            // Refuses to start on the last page of the last chapter, or when the current page text
            // is empty or failed to load. An exception in these checks is logged and the start
            // goes ahead.
            if (isLastChapter(true)) {
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_stop_last_page_txt));
                return;
            }
            String content = readPageFactory.getPageContent(chapterId, readPage);
            if (TextUtils.isEmpty(content) || "LOAD_FAILED".equals(content)) {
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_failed_stop_txt));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initScrollPaintView();
        // Type 0 starts scrolling at once. Type 1 forces page mode 0 and any other type forces
        // mode 1. The original mode is remembered only once, the pager is hidden, and the page is
        // reloaded with the auto-reading flag set. resumeAutoRead completes that start.
        int readType = ReadSettings.getInstance().getAutoReadType();
        if (readType == 0) {
            startAutoRead();
        } else if (readType == 1) {
            int pageMode = ReadSettings.getInstance().getPageMode();
            if (savedScrollType == -1) {
                savedScrollType = pageMode;
            }
            ReadSettings.getInstance().setPageMode(0);
            updateReadMode();
            bookListPager.setVisibility(View.INVISIBLE);
            bookListPager.setUpSmoothScroll(true);
            readPageFactory.setAutoReading(true);
            readPageFactory.loadPage(readPage);
        } else {
            int pageMode = ReadSettings.getInstance().getPageMode();
            if (savedScrollType == -1) {
                savedScrollType = pageMode;
            }
            ReadSettings.getInstance().setPageMode(1);
            updateReadMode();
            bookListPager.setVisibility(View.INVISIBLE);
            bookListPager.setUpSmoothScroll(true);
            readPageFactory.setAutoReading(true);
            readPageFactory.loadPage(readPage);
        }
    }

    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // Asks for lasting focus on the music stream. Loss and gain are handled only through
        // audioFocusListener, not through this result.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //请求焦点成功
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }


    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                // A transient loss and a duck request both pause speech, and a permanent loss ends
                // it. Regaining focus resumes only when pauseTts has paused it first.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    //短暂性丢失焦点
                    pauseTts();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    //完全丢失焦点
                    stopSpeech();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    //降低音量
                    pauseTts();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    //获得焦点
                    resumeTts();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void pauseTts() {
        if (isSpeaking && ttsFocusLost) {
            TtsPlayer.getInstance().pause();
        }
        ttsFocusLost = false;
    }

    private void resumeTts() {
        if (isSpeaking && !ttsFocusLost) {
            TtsPlayer.getInstance().resume();
        }
        ttsFocusLost = true;
    }

    /**
     * Completes an auto-read start that toggleAutoRead left with the pager hidden. It shows the
     * pager again and clears the factory's auto-reading flag.
     */
    public void resumeAutoRead() {
        startAutoRead();
        bookListPager.setVisibility(View.VISIBLE);
        readPageFactory.setAutoReading(false);
    }

    /**
     * 开始自动阅读
     */
    private void startAutoRead() {
        // The scroll view is reset first. In mode 2 the factory is synced to the pager and
        // PageView is hidden, so the pager is what gets captured and scrolled. Type 0 paints a
        // screenshot of the current page and advances the pager beneath it, so the sweep reveals
        // the next page. Other types run the sweep over the live pager.
        hideMenu();
        readMenuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.pause();
        scrollPaintView.reset();
        if (ReadSettings.getInstance().getPageMode() == 2) {
            readPageFactory.syncPage(bookListPager.getCurrentPosition());
            if (pageView != null) {
                pageView.setVisibility(View.GONE);
            }
        }
        isAutoReading = true;
        if (ReadSettings.getInstance().getAutoReadType() == 0) {
            scrollPaintView.setImage(captureScreen());
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.start();
            readPageFactory.nextPage();
        } else {
            scrollPaintView.setVisibility(View.VISIBLE);
            scrollPaintView.start();
        }
        brightnessController.setKeepScreenOn(true);
    }

    /**
     * 关闭自动阅读
     */
    private void stopAutoRead() {
        // When a mode was saved, it is restored and the page reloads with the restoring flag while
        // the views stay hidden. With nothing saved, the views are shown at once through
        // showReadViews.
        boolean restored = true;
        isAutoReading = false;
        readMenuView.hideAutoReadMenu();
        scrollPaintView.setVisibility(View.GONE);
        scrollPaintView.pause();
        scrollPaintView.reset();
        brightnessController.setKeepScreenOn(false);
        if (savedScrollType != -1) {
            // 恢复自动阅读前的翻页方式
            ReadSettings.getInstance().setPageMode(savedScrollType);
            savedScrollType = -1;
            updateReadMode();
            if (bookListPager != null) {
                bookListPager.setVisibility(View.INVISIBLE);
            }
            if (pageView != null) {
                pageView.setVisibility(View.INVISIBLE);
            }
            readPageFactory.setRestoringMode(true);
            readPageFactory.loadPage(readPage);
        } else {
            restored = false;
        }
        if (ReadSettings.getInstance().getPageMode() == 2) {
            readPageFactory.syncPage(bookListPager.getCurrentPosition());
        }
        bookListPager.setUpSmoothScroll(false);
        if (!restored) {
            showReadViews();
        }
    }

    /**
     * PageView is only visible in mode 2; in any other mode it is set to GONE.
     */
    public void showReadViews() {
        if (bookListPager != null) {
            bookListPager.setVisibility(View.VISIBLE);
        }
        if (pageView != null) {
            if (ReadSettings.getInstance().getPageMode() == 2) {
                pageView.setVisibility(View.VISIBLE);
            } else {
                pageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A middle tap toggles the auto-read menu; hiding it that way also calls start on the sweep
     * again. A tap elsewhere only hides the menu.
     */
    private ScrollPaintView.ScrollCompleteListener scrollCompleteListener = new ScrollPaintView.ScrollCompleteListener() {
        @Override
        public void onTouch(boolean middle) {
            if (isAutoReading) {
                if (middle) {
                    if (readMenuView.isAutoReadMenuShowing()) {
                        readMenuView.hideAutoReadMenu();
                        scrollPaintView.start();
                    } else {
                        readMenuView.showAutoReadMenu();
                    }
                } else {
                    readMenuView.hideAutoReadMenu();
                }
            }
        }

        @Override
        public void onScrollComplete() {
            // Called at the end of each sweep. Auto reading stops on the last page of the last
            // chapter, or when the pager's next item has no chapter or no usable text. Otherwise
            // type 0 captures the screen again and advances, and other types turn the pager and
            // restart the sweep.
            if (!isAutoReading) {
                scrollPaintView.pause();
                return;
            }
            if (isLastChapter(true)) {
                // 最后一页提示停止阅读
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_stop_last_page_txt));
                stopAutoRead();
                return;
            } else {
                try {
                    // Position + 1 is the pager item the next sweep will reveal, so its content is
                    // checked before turning.
                    BookChapter chapter = readPageFactory.getChapter(bookListPager.getCurrentPosition() + 1);
                    if (chapter == null) {
                        ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_failed_stop_txt));
                        stopAutoRead();
                        return;
                    } else {
                        String content = readPageFactory.getPageContent(chapter.getChapterId(), chapter.getReadPage());
                        if (TextUtils.isEmpty(content) || "LOAD_FAILED".equals(content)) {
                            ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_failed_stop_txt));
                            stopAutoRead();
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ReadSettings.getInstance().getAutoReadType() == 0) {
                scrollPaintView.setVisibility(View.INVISIBLE);
                scrollPaintView.setImage(captureScreen());
                scrollPaintView.reset();
                scrollPaintView.setVisibility(View.VISIBLE);
                scrollPaintView.start();
                readPageFactory.nextPage();
            } else {
                readPageFactory.turnNextPage(true);
                scrollPaintView.reset();
                scrollPaintView.start();
            }
        }
    };

    public void setAutoReadSpeed(int speed) {
        // Requires scrollPaintView, which is only inflated once toggleAutoRead has run.
        scrollPaintView.setScrollSpeed(speed);
    }

    /**
     * 截屏
     */
    private Bitmap captureScreen() {
        // The bitmap is readBookLayout as drawn at this moment, so it must be taken before the
        // pager moves on.
        return ColorUtils.captureView(readBookLayout);
    }

    /**
     * 朗读文本
     */
    private void speakText(String text) {
        // 内容为空或加载失败时终止朗读模式
        if (TextUtils.isEmpty(text) || "LOAD_FAILED".equals(text)) {
            // On the UI thread: a voice change calls this from the executor.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_recode_tts_failed_stop_txt));
                    stopSpeech();
                }
            });
            return;
        }
        // Text whose byte form is over 1024 bytes is split at its middle character and queued as
        // two bags. Example: 600 Chinese characters are 1800 bytes in UTF-8, giving two
        // 300-character halves; 601 characters give 300 and 301. isSpeaking and pendingSpeech
        // change only when the player returns a non-negative result.
        speechChunks.clear();
        // 分段处理
        if (text.getBytes().length > 1024) {
            speechChunks.add(text.substring(0, text.length() / 2));
            speechChunks.add(text.substring(text.length() / 2));
        }
        if (speechChunks.size() > 0) {
            List<SpeechSynthesizeBag> synthesizeBags = new ArrayList<>();
            for (String chunk : speechChunks) {
                SpeechSynthesizeBag synthesizeBag = new SpeechSynthesizeBag();
                synthesizeBag.setText(chunk);
                synthesizeBags.add(synthesizeBag);
            }
            if (TtsPlayer.getInstance().batchSpeak(synthesizeBags) >= 0) {
                // 记录朗读位置
                pendingSpeech = synthesizeBags.get(0).getText();
                // 小说朗读成功，改变状态开始朗读
                isSpeaking = true;
            }
        } else {
            if (TtsPlayer.getInstance().speak(text) >= 0) {
                // 记录朗读位置
                pendingSpeech = text;
                // 小说朗读成功，改变状态开始朗读
                isSpeaking = true;
            }
        }
    }

    /**
     * 修改语速后从未读完的文字继续朗读
     */
    public void setSpeechSpeed(int speed) {
        if (!TextUtils.isEmpty(pendingSpeech)) {
            // As in startSpeakingVoice: a split page's last chunk is appended to the first's rest.
            if (speechChunks.size() > 0) {
                pendingSpeech = pendingSpeech + speechChunks.get(speechChunks.size() - 1);
            }
            TtsPlayer.getInstance().stop();
            TtsPlayer.getInstance().setSpeed(speed);
            speakText(pendingSpeech);
        }
    }

    private SpeechSupport.TtsCallback ttsCallback = new SpeechSupport.TtsCallback() {

        // Synchronized, like onSpeechFinish. If the screen has already been destroyed, only the
        // menu's speech state is reset. Nothing starts during auto reading or after a failed
        // start-up. When isReady is true a confirm dialog comes first; otherwise speaking starts
        // straight away.
        @Override
        public synchronized void onInit(boolean success, boolean isReady) {
            ReadSettings.getInstance().onTtsInited();
            if (isDestroyed) {
                readMenuView.resetSpeechState();
                return;
            }
            if (isAutoReading) {
                // 自动阅读中不开始朗读
                return;
            }
            // 朗读准备
            if (!success) {
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_recode_tts_init_failed_txt));
                return;
            }
            if (isReady) {
                showTipsDialog(BookReadActivity.this, ResourceUtils.getString(R.string.book_recode_start_voice_txt), new DialogTips.DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        startSpeaking();
                    }
                }, null, false);
                return;
            }
            startSpeaking();
        }

        private void startSpeaking() {
            // In mode 1 pager scrolling stops. In mode 2 PageView is hidden, so the pager page
            // being spoken is what shows. Audio focus is requested after speaking starts.
            if (ReadSettings.getInstance().getPageMode() == 1) {
                // 纵向滚动样式
                readPageFactory.stopScroll();
            } else if (ReadSettings.getInstance().getPageMode() == 2) {
                // 仿真阅读样式
                if (pageView != null) {
                    pageView.setVisibility(View.INVISIBLE);
                }
            }
            readPageFactory.setSpeaking(true);
            hideMenu();
            String content = readPageFactory.getPageContent(chapterId, readPage);
            speakText(content);
            requestAudioFocus();
        }

        @Override
        public void onSpeechStart() {
            hideLoading();
        }

        @Override
        public void onSpeechProgress(String utteranceId, int progress) {
            // 朗读进度，去掉已读文字
            try {
                if (pendingSpeech.length() > 0) {
                    pendingSpeech = pendingSpeech.substring(1, pendingSpeech.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void onSpeechFinish() {
            // 重置重读次数
            ttsRetryCount = 0;
            if (speechChunks.size() > 0) {
                speechChunks.remove(0);
                if (speechChunks.size() > 0) {
                    return;
                }
            }
            if (isSpeaking) {
                // 朗读完当前页后翻到下一页
                if (isLastChapter(true)) {
                    stopSpeech();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readPageFactory.nextPage();
                        }
                    });
                }
            } else {
                TtsPlayer.getInstance().stop();
            }
        }

        @Override
        public void onSpeechError() {
            // 出错后最多重新朗读三次
            ttsRetryCount++;
            if (ttsRetryCount >= 3 || TextUtils.isEmpty(pendingSpeech)) {
                return;
            }
            TtsPlayer.getInstance().stop();
            // As in setSpeechSpeed: a split page's last chunk is appended to the first's rest.
            if (speechChunks.size() > 0) {
                pendingSpeech = pendingSpeech + speechChunks.get(speechChunks.size() - 1);
            }
            speakText(pendingSpeech);
        }
    };

    /**
     * Both post to the UI thread, so executor tasks and TTS callbacks can call them directly.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Sets the position that the bookmark, TTS, last-chapter and exit-to-shelf code all read.
     */
    public void setReadPosition(String curChapterId, String curSourceName, int curPage) {
        chapterId = curChapterId;
        sourceName = curSourceName;
        readPage = curPage;
    }

    /**
     * 刷新章节数据
     */
    public void updateChapterHeader(BookChapter chapter) {
        // Only mode 1 shows the chapter-name and page views. When the chapter carries no name, the
        // stored chapter list supplies it.
        try {
            if (chapter == null) {
                return;
            }
            // 纵向滚动模式下显示章节名和页码
            if (ReadSettings.getInstance().getPageMode() == 1) {
                String chapterName = chapter.getChapterName();
                if (chapter == null) {
                    return;
                }
                if (TextUtils.isEmpty(chapterName)) {
                    chapterName = ReadSettings.getInstance().getChapterName(getBookId(), chapter.getChapterId());
                }
                chapterNameView.setText(chapterName);
                pageNumView.setPage(chapter.getReadPage(), chapter.getAllPage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-speaks whatever page is current, and only while speech is active.
     */
    public void refreshSpeech() {
        if (isSpeaking) {
            speakText(readPageFactory.getPageContent(chapterId, readPage));
        }
    }

    /**
     * 预加载下一章
     */
    public void preloadChapter(String chapterId) {
        // Uses the current chapter's next id (getNid) to find the chapter to preload in the
        // background.
        ChapterBean currentChapter = getChapterBean(chapterId);
        if (currentChapter == null) {
            return;
        }
        preloadChapterAsync(getChapterBean(currentChapter.getNid()));
    }

    /**
     * 预加载章节
     */
    private void preloadChapterAsync(final ChapterBean chapterBean) {
        if (chapterBean == null) {
            return;
        }
        ChapterLoadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Ids that ReadSettings treats as empty are skipped. A chapter that is not cached
                // is loaded only when chapterManager holds no pages for it. A cached one is
                // reloaded only if deleting its cache file succeeds.
                String nextChapterId = chapterBean.getOid();
                String nextChapterTitle = chapterBean.getName();
                if (ReadSettings.getInstance().isEmptyChapterId(nextChapterId)) {
                    return;
                }
                if (!ReadSettings.getInstance().isChapterCached(getBookId(), nextChapterId, false)) {
                    List<Vector> pages = chapterManager.getPages(nextChapterId);
                    if (pages == null || pages.size() == 0) {
                        readPageFactory.loadChapter(getBookId(), nextChapterId, nextChapterTitle);
                    }
                } else {
                    if (ChapterFileCache.deleteChapter(getBookId(), nextChapterId)) {
                        readPageFactory.loadChapter(getBookId(), nextChapterId, nextChapterTitle);
                    }
                }
            }
        });
    }

    /**
     * 是否处于第一章第一页
     */
    public boolean isFirstChapterStart() {
        // True only when the chapter's previous id is empty and readPage is exactly 1.
        try {
            ChapterBean nowBean = getChapterBean(chapterId);
            if (nowBean != null && ReadSettings.getInstance().isEmptyChapterId(nowBean.getPid()) && readPage == 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否最后一章
     *
     * @param isLastPage 是否还要求位于该章最后一页
     */
    public boolean isLastChapter(boolean isLastPage) {
        // A next id of "-1" marks the final chapter. Without isLastPage that alone decides. With
        // isLastPage, readPage must equal the chapter's page count, for example 12 of 12; failing
        // that, the pager's current item is checked for its page equalling its total. Any
        // exception gives false.
        boolean isLast = false;
        try {
            ChapterBean currentChapter = getChapterBean(chapterId);
            if (currentChapter != null && "-1".equals(currentChapter.getNid())) {
                if (isLastPage) {
                    int pageCount = chapterManager.getPageCount(currentChapter.getOid());
                    if (readPage == pageCount) {
                        isLast = true;
                    }
                } else {
                    isLast = true;
                }
            }
            if (!isLastPage || isLast) {
                return isLast;
            }
            BookChapter bookChapter = readPageFactory.getChapter(bookListPager.getCurrentPosition());
            ChapterBean chapterBean = getChapterBean(chapterId);
            if (bookChapter != null && chapterBean != null) {
                if ("-1".equals(chapterBean.getNid()) && bookChapter.getReadPage() == bookChapter.getAllPage()) {
                    isLast = true;
                } else {
                    isLast = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLast;
    }

    /**
     * 查看阅览结束
     */
    public synchronized void openReadEnd() {
        // The immersive flag is set before the end screen covers this one, so initSizeListener
        // ignores size changes meanwhile.
        ImmersiveHelper.immersive = true;
        startActivity(new Intent(BookReadActivity.this, BookReadEndActivity.class));
    }

    /**
     * 更新书签状态
     */
    public void updateBookmarkStatus() {
        try {
            if (ReadSettings.getInstance().isBookmarked(getBookId(), chapterId, readPage)) {
                readMenuView.setBookMarkStatus(true);
            } else {
                readMenuView.setBookMarkStatus(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions are zero-based. getPosition() + 1 is added as a number before it is joined to the
     * string, so position 4 of 120 chapters shows "5/120".
     */
    private void showChapterPosition() {
        if (ReadSettings.getInstance().hasChapters(getBookId())) {
            ChapterBean chapterBean = readMenuView.getChapter(chapterId);
            if (chapterBean != null) {
                // 显示章节名称和位置
                ChapterToast.show(this, chapterBean.getName(),
                        chapterBean.getPosition() + 1 + "/" + readMenuView.getChapterCount());
            }
        }
    }

    /**
     * 章节跳转和设定
     */
    public void onChapterSelected(boolean isSelect, ChapterBean chapterBean) {
        // true jumps to the chapter at page 0. false only shows its name and position as a toast.
        try {
            if (isSelect) {
                chapterId = chapterBean.getOid();
                readPageFactory.setChapter(getBookId(), chapterId);
                readPage = 0;
                readPageFactory.loadPage(readPage);
            } else {
                // 显示章节名称和位置
                ChapterToast.show(this, chapterBean.getName(),
                        chapterBean.getPosition() + 1 + "/" + readMenuView.getChapterCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadChapter() {
        ToastUtils.show(this, ResourceUtils.getString(R.string.bookread_reload_txt));
        readPage = 0;
        readPageFactory.loadPage(readPage);
        hideMenu();
    }

    /**
     * 获取书籍ID
     *
     * @return 书籍ID
     */
    public String getBookId() {
        // The empty string stands for "no book" in every ReadSettings, cache and database lookup
        // keyed by book id.
        return book != null ? book.getId() : "";
    }

    @Override
    public void onResume() {
        // Auto reading keeps the screen on and restarts its sweep; otherwise the dim timer
        // restarts. Brightness and immersive styling are applied again on every resume.
        super.onResume();
        if (!isAutoReading) {
            scheduleDimTimer();
        }
        if (brightnessController != null) {
            brightnessController.updateBrightness();
        }
        if (adBanner != null) {
            adBanner.resume();
        }
        if (hasImmersiveSupport && ImmersiveHelper.isImmersionEnabled()) {
            ImmersiveHelper.applyImmersive(this, false, false);
        }
        if (isAutoReading) {
            if (scrollPaintView != null) {
                scrollPaintView.start();
                readMenuView.hideAutoReadMenu();
            }
            brightnessController.setKeepScreenOn(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In landscape the immersive flag is set, so size changes while paused are ignored. System
        // brightness is restored, and auto reading pauses and stops holding the screen on.
        if (!ReadSettings.getInstance().isPortrait()) {
            ImmersiveHelper.immersive = true;
        }
        brightnessController.restoreBrightness();
        if (adBanner != null) {
            adBanner.pause();
        }
        if (isAutoReading) {
            if (scrollPaintView != null) {
                scrollPaintView.pause();
            }
            brightnessController.setKeepScreenOn(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart registers the brightness observer and onStop unregisters it, so it only hears
        // setting changes while the screen is visible.
        registerBrightnessObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBrightnessObserver();
    }

    private void stopSpeech() {
        // Stops the player, clears speech state in the menu and the factory, and gives up audio
        // focus. In mode 2 PageView is hidden and synced to the pager, then shown again 200 ms
        // later on the page speech reached.
        TtsPlayer.getInstance().stop();
        isSpeaking = false;
        readMenuView.hideSpeechMenu();
        readMenuView.resetSpeechState();
        readPageFactory.setSpeaking(false);
        abandonAudioFocus();
        if (ReadSettings.getInstance().getPageMode() == 2) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pageView.setVisibility(View.INVISIBLE);
                    readPageFactory.syncPage(bookListPager.getCurrentPosition());
                }
            });
            if (pageView != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageView.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus sets the immersive flag at once. Regaining focus clears it only after 1000
        // ms, so size changes during that second are ignored by initSizeListener.
        notifyFocusChanged();
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            ImmersiveHelper.immersive = true;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImmersiveHelper.immersive = false;
                }
            }, 1000);
        }
    }

    private void notifyFocusChanged() {
        // Posts only in landscape.
        if (!ReadSettings.getInstance().isPortrait()) {
            EventMessage eventMessage = new EventMessage<>();
            eventMessage.setAction(AppConstants.FOCUS_CHANGED_ACTION);
            EventBus.getDefault().post(eventMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // chapterManager is cleared only when no other reader's token arrived after this one's.
        // The factory and ReadSettings are released, and every queued handler callback is dropped
        // so no page load or timer runs after destroy.
        isDestroyed = true;
        if (openTime == closeToken) {
            chapterManager.clear();
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (adBanner != null) {
            adBanner.destroy();
        }
        // Speech started here ends with this screen, and its audio focus is given back.
        if (isSpeaking) {
            stopSpeech();
        }
        if (readPageFactory != null) {
            readPageFactory.release();
        }
        ReadSettings.getInstance().release();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Volume keys turn pages only while neither auto reading nor
        // speech is active. Key repeats are swallowed, so holding the key turns one page. With the
        // setting off they return false, so the system handles the key. Mode 2 uses the animated
        // turns.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        } else if (!isAutoReading && !isSpeaking && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getRepeatCount() != 0) {
                return true;
            }
            if (!ReadSettings.getInstance().isVolumeKeyEnabled()) {
                return false;
            }
            if (ReadSettings.getInstance().getPageMode() == 2) {
                readPageFactory.simulateNextPage();
            } else {
                readPageFactory.nextPage();
            }
            hideMenu();
        } else if (!isAutoReading && !isSpeaking && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getRepeatCount() != 0) {
                return true;
            }
            if (!ReadSettings.getInstance().isVolumeKeyEnabled()) {
                return false;
            }
            if (ReadSettings.getInstance().getPageMode() == 2) {
                readPageFactory.simulatePrevPage();
            } else {
                readPageFactory.prevPage();
            }
            hideMenu();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 处理小说朗读和自动阅读模式的屏蔽
        if (!isAutoReading && !isSpeaking && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (!isAutoReading && !isSpeaking && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Each press undoes one layer, in this order: bookmark edit mode, the start drawer, the end
     * drawer, the menu, speech, auto reading, then leaving the screen. Any exception falls through
     * to exitReader.
     */
    private void handleBack() {
        try {
            if (bookmarkListFragment != null && bookmarkListFragment.isEditMode()) {
                bookmarkListFragment.exitEditMode();
            } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                closeDrawer(GravityCompat.START);
            } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                closeDrawer(GravityCompat.END);
            } else if (readMenuView.isShowing()) {
                hideMenu();
            } else if (isSpeaking) {
                stopSpeech();
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_voice_is_exit_txt));
            } else if (isAutoReading) {
                stopAutoRead();
                ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(R.string.book_auto_read_is_exit_txt));
            } else {
                exitReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exitReader();
        }
    }

    private void exitReader() {
        try {
            // For a book not on the shelf, a dialog offers to add it first. Confirming adds it at
            // the current position and closes, unless checkShelfLimit returns true. Cancelling
            // closes without adding. For a shelved book, an open popup is dismissed instead of
            // closing.
            if (bookshelfManager != null && bookshelfManager.getCollectBook(getBookId()) == null) {
                showTipsDialog(BookReadActivity.this, ResourceUtils.getString(R.string.txt_is_add_bookshlef_txt), new DialogTips.DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (!bookshelfManager.checkShelfLimit(BookReadActivity.this, true)) {
                            try {
                                if (book != null) {
                                    bookshelfManager.addToShelf(BookReadActivity.this, book, chapterId, sourceName, readPage, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onBackPressed();
                        }
                    }
                }, new DialogTips.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        onBackPressed();
                    }
                }, true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (readMenuView.isPopShowing()) {
            readMenuView.dismissPop();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly. Only the reader whose own token was received last calls
        // ResourceUtils.onReaderClosed and clears the immersive flag.
        if (openTime == closeToken) {
            ResourceUtils.onReaderClosed();
            ImmersiveHelper.immersive = false;
        }
        finish();
    }

    /**
     * In the top and bottom strips, the left area is the left half of the width; in the middle
     * band it is the left third. Example at width 1080: x below 540 counts as left near the edges,
     * and x below 360 in the middle.
     */
    public boolean isLeftArea(float x, float y) {
        boolean isLeft = false;
        if (y < tapZoneHeight) {
            if (x < (viewWidth / 2)) {
                isLeft = true;
            }
        } else if (y > (readHeight - tapZoneHeight)) {
            if (x < (viewWidth / 2)) {
                isLeft = true;
            }
        } else {
            if (x < tapZoneWidth) {
                isLeft = true;
            }
        }
        return isLeft;
    }

    private boolean handleTouch(MotionEvent event) {
        boolean handled;
        // While speaking, each touch down toggles the speech menu and every event is consumed, so
        // the pager cannot scroll. Otherwise the gesture detector's result lets unhandled touches
        // reach the pager.
        if (isSpeaking) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (readMenuView.isSpeechMenuShowing()) {
                    readMenuView.hideSpeechMenu();
                } else {
                    readMenuView.showSpeechMenu();
                }
            }
            handled = true;
        } else {
            handled = gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    private boolean handleTapZone(MotionEvent event) {
        try {
            // While the menu is showing, a tap only closes it. A centre tap toggles the menu. With
            // the full-screen-next setting, every other tap goes forward. Example at 1080 by 1695:
            // (100, 100) goes back, (900, 1600) goes forward, and (200, 800) is in the middle
            // band's left third, so it goes back. Always returns false.
            if (readMenuView.isShowing()) {
                toggleMenu();
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            if (isInCenter((int) x, (int) y)) {
                toggleMenu();
                return false;
            }
            if (ReadSettings.getInstance().isFullscreenClickNext()) {
                readPageFactory.nextPage();
                return false;
            }
            // 左上角
            if (x < tapZoneWidth && y < tapZoneHeight) {
                readPageFactory.prevPage();
            } else if (x > viewWidth - tapZoneWidth && y < tapZoneHeight) {// 右上角
                readPageFactory.nextPage();
            } else if (y < tapZoneHeight) {// 中上
                readPageFactory.prevPage();
            } else if (x < tapZoneWidth && y > readHeight - tapZoneHeight) {// 左下角
                readPageFactory.prevPage();
            } else if (x > viewWidth - tapZoneWidth && y > readHeight - tapZoneHeight) {// 右下角
                readPageFactory.nextPage();
            } else if (y > readHeight - tapZoneHeight) {// 中下
                readPageFactory.nextPage();
            } else if (isLeftArea(x, y)) {// 中左
                readPageFactory.prevPage();
            } else {// 中右
                readPageFactory.nextPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isInCenter(int x, int y) {
        // The inequalities are strict, so a tap exactly on a zone boundary counts as a side zone,
        // not the centre.
        return x > tapZoneWidth && x < viewWidth - tapZoneWidth
                && y > tapZoneHeight && y < readHeight - tapZoneHeight;
    }

    private void toggleMenu() {
        if (readMenuView.isShowing()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Chapter info in the menu is refreshed only once chapters have been stored for this book.
     */
    private void showMenu() {
        readMenuView.show();
        if (ReadSettings.getInstance().hasChapters(getBookId())) {
            readMenuView.updateChapterInfo(getBookId(), chapterId);
        }
    }

    private void hideMenu() {
        if (readMenuView.isShowing()) {
            readMenuView.hide();
        }
    }

    private ContentObserver brightnessObserver;
    /**
     * The observer watches three Settings.System keys, so brightness changes made outside the app
     * are picked up.
     */
    private final Uri brightnessModeUri = Settings.System.getUriFor("screen_brightness_mode");
    private final Uri brightnessUri = Settings.System.getUriFor("screen_brightness");
    private final Uri autoBrightnessUri = Settings.System.getUriFor("screen_auto_brightness_adj");
    private boolean observerRegistered = false;

    private void registerBrightnessObserver() {
        try {
            // Nothing happens if the observer is already registered. Unregistering first means one
            // observer is never registered twice, and any failure is ignored.
            if (brightnessObserver == null || observerRegistered) {
                return;
            }
            ContentResolver resolver = getContentResolver();
            resolver.unregisterContentObserver(brightnessObserver);
            resolver.registerContentObserver(brightnessModeUri, false, brightnessObserver);
            resolver.registerContentObserver(brightnessUri, false, brightnessObserver);
            resolver.registerContentObserver(autoBrightnessUri, false, brightnessObserver);
            observerRegistered = true;
        } catch (Throwable ex) {
        }
    }

    private void unregisterBrightnessObserver() {
        try {
            if (brightnessObserver == null || !observerRegistered) {
                return;
            }
            ContentResolver resolver = getContentResolver();
            resolver.unregisterContentObserver(brightnessObserver);
            observerRegistered = false;
        } catch (Throwable ex) {
        }
    }

    {
        // The instance initializer runs at construction, so the observer exists before onStart
        // registers it. Changes this app makes itself are ignored; others update the brightness
        // controller.
        brightnessObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange);
                if (selfChange) {
                    return;
                }
                brightnessController.updateBrightness();
            }
        };
    }

    /**
     * touchSlop serves both as the minimum fling distance and as the minimum fling velocity.
     * onDown returns false, so the detector reports an unhandled down and the pager keeps its own
     * drag handling.
     */
    private class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {

        private int touchSlop;

        public ReaderGestureListener() {
            touchSlop = ViewConfiguration.get(BookReadActivity.this).getScaledTouchSlop();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return handleTapZone(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag that starts while the menu is showing, and the immersive flag is not set,
            // only hides the menu.
            if (!ImmersiveHelper.immersive && readMenuView.isShowing()) {
                hideMenu();
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only flings on the last page of the last chapter open the end screen: a leftward
            // fling in horizontal mode, an upward one in vertical mode. Example with a 24 px slop:
            // a swipe from x 800 to 500 at 2000 px/s on the final page opens the end screen.
            try {
                if (bookListPager.getViewPagerType() == RecyclerViewPager.ScrollType.horizontal) {
                    if (e1.getX() - e2.getX() > touchSlop && Math.abs(velocityX) > touchSlop) {
                        if (isLastChapter(true)) {
                            openReadEnd();
                            return true;
                        }
                    } else if (e2.getX() - e1.getX() > touchSlop && Math.abs(velocityX) > touchSlop) {
                    }
                } else {
                    if (!isLastChapter(true)) {
                        return false;
                    }
                    if (e1.getY() - e2.getY() > touchSlop && Math.abs(velocityY) > touchSlop) {
                        openReadEnd();
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
