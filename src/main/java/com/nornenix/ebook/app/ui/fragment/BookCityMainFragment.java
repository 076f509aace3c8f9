/*
 * Builds and drives the home bookstore screen: a pull-to-refresh scroll page with an image banner,
 * a paged three-column recommendation strip, a mixed book list and optional banner and native ad
 * views. A pull, and the automatic refresh started from initData, asks HomePresenter for home data
 * and banner ads; the results come back through the BookCityView callbacks, which do their view
 * work inside runnables posted to handler. dataReady is cleared when a refresh begins and set
 * again after showHome swaps in new items or after showError. Rank tabs, section "more" links,
 * banner slides and book items each open a rank list, a URL or a detail screen. onActivityCreated
 * must run initViews before initData, because initData attaches the adapter to the recycler view
 * and starts the first refresh.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBanner;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.BookCityMainAdapter;
import com.nornenix.ebook.app.adapter.NativeAdListAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.BannerImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.mvp.presenter.HomePresenter;
import com.nornenix.ebook.app.mvp.view.BookCityView;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.ColorUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.PageIndicatorView;
import com.nornenix.ebook.app.widget.WrapContentHeightViewPager;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页书城
 */

public class BookCityMainFragment extends BaseFragment implements BookCityView, OnBannerListener {

    private LoadingView loadingView;
    private NestedScrollView scrollView;
    private RecyclerView recyclerView;
    private PageIndicatorView pageIndicator;
    private WrapContentHeightViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private PageIndicatorView bannerIndicator;
    private Banner banner;
    private RelativeLayout bannerLayout;
    /**
     * Adapter for the main mixed list; the span lookup in initViews reads its items, so it must be
     * set before the grid lays out.
     */
    private BookCityMainAdapter adapter;
    /**
     * Cleared in onRefreshBegin; set true once showHome has posted the new items, or at once in
     * showError, so a failed load still counts as finished.
     */
    private boolean dataReady;
    private PtrClassicFrameLayout refreshLayout;
    private HomePresenter presenter;
    /**
     * Banner entries from the last onBannerAdsLoaded; OnBannerClick uses the clicked slide
     * position as an index into this list.
     */
    private List<AdItem> adItems;
    private TextView titleText;
    private AdBanner adBanner;
    private View adView;
    private RecyclerView nativeRecyclerView;
    private NativeAdListAdapter nativeAdapter;
    /**
     * Marker row for the in-list ad, created only when list ads are enabled; showHome inserts it,
     * and closing the ad sets it to null so later refreshes leave it out.
     */
    private Book adBook;

    // 点击这些标签，跳转到排行
    private SafeClickListener tabClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            // Defaults cover clicks from any view id not named below: recommend category text,
            // type "commend".
            String category = ResourceUtils.getString(R.string.book_recommend_txt);
            String gender = "man";
            // The gender parameter follows the reader's current channel setting: "man" for the
            // male channel, otherwise "lady".
            if (!ReadSettings.getInstance().isMaleChannel()) {
                gender = "lady";
            }
            String type = "commend";
            // Each tab id picks a rank category label and the matching type key sent to the rank
            // list, e.g. the grade tab sends type "vote".
            switch (v.getId()) {
                case R.id.item_simple_book_view_more:
                    category = ResourceUtils.getString(R.string.rank_category_recommend);
                    type = "commend";
                    break;
                case R.id.item_book_city_tab_hot_txt:
                    category = ResourceUtils.getString(R.string.rank_category_hot);
                    type = "hot";
                    break;
                case R.id.item_book_city_tab_grade_txt:
                    category = ResourceUtils.getString(R.string.rank_category_grade);
                    type = "vote";
                    break;
                case R.id.item_book_city_tab_collect_txt:
                    category = ResourceUtils.getString(R.string.rank_category_collect);
                    type = "collect";
                    break;
                case R.id.item_book_city_tab_over_txt:
                    category = ResourceUtils.getString(R.string.rank_category_finish);
                    type = "over";
                    break;
                case R.id.item_book_city_tab_recommend_txt:
                    category = ResourceUtils.getString(R.string.rank_category_recommend);
                    type = "commend";
                    break;
            }
            // Every click, whichever case matched, ends by opening the weekly rank list with the
            // chosen category, gender and type.
            AppHelper.openRankListWeek(getActivity(), category, gender, type);
        }
    };

    private AdManager.AdListener adEventListener = new AdManager.AdListener() {
        @Override
        public void onAdEvent(int id) {
            // Only the close event is handled; any other event id is ignored.
            switch (id) {
                case AdManager.EVENT_CLOSED:
                    adView.setVisibility(View.GONE);
                    // Records the close on the AdManager singleton and releases the banner ad; the
                    // view is hidden first so the empty slot disappears at once.
                    AdManager.getInstance().bannerClosed = true;
                    if (adBanner != null) {
                        adBanner.destroy();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_main, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initData uses recyclerView and refreshLayout from initViews, and the ad
        // setup inflates view stubs from the same layout.
        initViews();
        initData();
        initAdView();
        initNativeAds();
    }

    private void initViews() {
        refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.fragment_book_city_main_layout);
        refreshLayout.setLastUpdateTimeRelateObject(BookCityMainFragment.this);
        // Stops horizontal swipes on the banner or recommendation pager from being taken as a
        // pull-down.
        refreshLayout.disableWhenHorizontalMove(true);
        scrollView = (NestedScrollView) getView().findViewById(R.id.fragment_book_city_main_scrollview);

        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_city_main_recyclerview);
        // Three columns: items whose category type is 2 take one span, so three of them share a
        // row, while every other row type spans all three columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItem(position).getCategoryType() == 2)
                    return 1;
                else
                    return layoutManager.getSpanCount();
            }
        });
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Nested scrolling is off so the outer NestedScrollView does all the scrolling and the
        // list grows to its full height inside it.
        recyclerView.setNestedScrollingEnabled(false);

        bannerIndicator = (PageIndicatorView) getView().findViewById(R.id.fragment_city_banner_indicator);
        bannerIndicator.setGravity(Gravity.RIGHT);

        bannerLayout = (RelativeLayout) getView().findViewById(R.id.fragment_city_banner_layout);
        banner = (Banner) getView().findViewById(R.id.fragment_city_banner);
        banner.setBannerStyle(5);
        banner.setIndicatorGravity(7);
        banner.isAutoPlay(true);
        banner.setDelayTime(5000);
        banner.setOnBannerListener(this);

        pageIndicator = (PageIndicatorView) getView().findViewById(R.id.fragment_city_main_page_indicator);
        pageIndicator.setGravity(Gravity.CENTER);
        viewPager = (WrapContentHeightViewPager) getView().findViewById(R.id.fragment_city_main_page_viewPager);

        titleText = (TextView) getView().findViewById(R.id.item_simple_book_title_title_txt);

        // The section header's "more" link uses the shared tab listener; its id falls into the
        // recommend case of the switch.
        getView().findViewById(R.id.item_simple_book_view_more).setOnClickListener(tabClickListener);

        loadingView = (LoadingView) getView().findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // Retry after a failed load: shows the spinner, reloads home data and banner ads,
                // then runs the banner and native ad setup again; any exception is only printed.
                try {
                    loadingView.setType(LoadingView.LoadingState.loading);
                    presenter.loadHome();
                    presenter.loadAds();
                    // init ad
                    initAdView();
                    initNativeAds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshLayout.setPtrHandler(new com.chanven.lib.cptr.PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks against scrollView rather than the content view, so a pull starts only
                // when the outer scroll view is at its top.
                return com.chanven.lib.cptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 设置刷新未就绪
                dataReady = false;
                if (presenter != null) {
                    presenter.loadHome();
                    presenter.loadAds();
                }
            }
        });

        getView().findViewById(R.id.item_book_city_tab_recommend_txt).setOnClickListener(tabClickListener);
        getView().findViewById(R.id.item_book_city_tab_collect_txt).setOnClickListener(tabClickListener);
        getView().findViewById(R.id.item_book_city_tab_grade_txt).setOnClickListener(tabClickListener);
        getView().findViewById(R.id.item_book_city_tab_hot_txt).setOnClickListener(tabClickListener);
        getView().findViewById(R.id.item_book_city_tab_over_txt).setOnClickListener(tabClickListener);

        // The marker row is built once here; showHome adds it only while it is non-null.
        if (AdManager.getInstance().isListAdEnabled()) {
            adBook = new Book();
            adBook.setCategoryType(6);
        }
    }

    private void initData() {
        // The presenter must exist before refresh(), since the pull handler's begin callback calls
        // it.
        presenter = new HomePresenter(this);
        adapter = new BookCityMainAdapter(getContext());
        recyclerView.setAdapter(adapter);
        refresh();

        initAdapterListeners();
    }

    /**
     * True only when the data flag is set and the refresh layout's e() also returns true.
     */
    public boolean isDataReady() {
        return dataReady && refreshLayout.e();
    }

    public void refresh() {
        // Triggers the layout's refresh, which leads to onRefreshBegin and so to the presenter
        // loads.
        refreshLayout.autoRefresh();
    }

    private void initAdapterListeners() {
        // Section "more" links are routed by the section's displayed name: three names reuse the
        // tab listener, and the new-books name opens the "new" rank list directly; names that
        // match none do nothing.
        adapter.setOnInViewClickListener(R.id.item_simple_book_view_more, new BaseRecyclerAdapter.InViewClickListener() {
            @Override
            public void onInViewClick(View v, View childView, Integer position) {
                try {
                    Book book = adapter.getItem(position);
                    String name = book.getName();
                    if (ResourceUtils.getString(R.string.blockbuster_recommended_txt).equals(name)) {
                        if (tabClickListener != null) {
                            // Gives the clicked child the matching tab id so the tab listener's
                            // switch picks that rank; the id stays set on that view afterwards.
                            childView.setId(R.id.item_book_city_tab_recommend_txt);
                            tabClickListener.onClick(childView);
                        }
                    } else if (ResourceUtils.getString(R.string.hot_new_book_txt).equals(name)) {
                        String category = ResourceUtils.getString(R.string.rank_category_new);
                        boolean isMale = ReadSettings.getInstance().isMaleChannel();
                        String gender = "man";
                        if (!isMale) {
                            gender = "lady";
                        }
                        String type = "new";
                        AppHelper.openRankListWeek(getActivity(), category, gender, type);
                    } else if (ResourceUtils.getString(R.string.popular_serial_txt).equals(name)) {
                        if (tabClickListener != null) {
                            childView.setId(R.id.item_book_city_tab_hot_txt);
                            tabClickListener.onClick(childView);
                        }
                    } else if (ResourceUtils.getString(R.string.finish_good_book_txt).equals(name)) {
                        if (tabClickListener != null) {
                            childView.setId(R.id.item_book_city_tab_over_txt);
                            tabClickListener.onClick(childView);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Closing the in-list ad flags it closed on AdManager, removes the marker row from the
        // adapter's data and clears adBook so the next showHome does not re-add it.
        adapter.setOnInViewClickListener(R.id.adview_close_bt, new BaseRecyclerAdapter.InViewClickListener() {
            @Override
            public void onInViewClick(View v, View childView, Integer position) {
                try {
                    AdManager.getInstance().listAdClosed = true;
                    adapter.getData().remove(adBook);
                    adapter.notifyDataSetChanged();
                    adBook = null;
                    adapter.onListAdClosed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                try {
                    // Items whose category type is 1, and null items, open nothing; any other item
                    // opens the book detail screen with the Book passed as the "book" extra.
                    Book book = adapter.getItem(position);
                    if (book != null && book.getCategoryType() != 1) {
                        Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                        intent.putExtra("book", book);
                        AppNavigator.getInstance().startActivity(getActivity(), intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPageStateChanged(EventMessage msg) {
    }

    @Override
    public void showHome(final List<Book> pageBooks, List<Book> headBooks, List<Book> topCategories, List<Book> centerCategories, Book boy, final List<Book> footCategories) {
        // The recommendation pager is filled from pageBooks in its own posted runnable, separately
        // from the main list below.
        showRecommendPages(pageBooks);
        // Row order in the main list: head books, a category-type-4 row standing for the top
        // categories, the center categories, the ad row, the boy book, then the foot categories.
        final List<Book> items = new ArrayList<>();
        items.addAll(headBooks);
        // The top categories go to the adapter itself, and the list gets only a bare Book with
        // category type 4 at that position; an empty list adds neither.
        if (topCategories.size() > 0) {
            adapter.setTopBooks(topCategories);
            Book book = new Book();
            book.setCategoryType(4);
            items.add(book);
        }
        items.addAll(centerCategories);
        if (adBook != null) {
            items.add(adBook);
        }
        if (boy != null) {
            adapter.setBoyBook(boy);
            items.add(boy);
        }
        items.addAll(footCategories);
        // The list is built outside the runnable, and the adapter is cleared and refilled inside
        // it, so the swap and the ready flag happen together.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.clearItems();
                    adapter.addItems(items);
                    adapter.notifyDataSetChanged();
                    // refresh ready
                    dataReady = true;

                    // Ends the pull animation and switches the loading view to success.
                    showLoaded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initAdView() {
        // Runs only when the banner ad is enabled and AdManager has a config; without one nothing
        // is inflated.
        if (AdManager.getInstance().isBannerEnabled()) {
            try {
                JSONObject jsonObject = AdManager.getInstance().getBannerConfig();
                if (jsonObject != null) {
                    if (adBanner == null) {
                        adBanner = new AdBanner();
                    }
                    // Inflating replaces the ViewStub, so adView is the inflated banner container
                    // kept for the close handler.
                    adView = ((ViewStub) getView().findViewById(R.id.adview_layout)).inflate();
                    boolean isSucess = adBanner.show(adView, getActivity(), jsonObject, adEventListener);
                    // The size and visibility are set only when show reports success; on failure
                    // the inflated view is left as inflated.
                    if (isSucess) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, AdManager.getInstance().getBannerHeight());
                        // Full width, with the height taken from AdManager.
                        adView.setLayoutParams(params);
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initNativeAds() {
        // One marker Book is collected per enabled native provider, in the order Facebook, InMobi,
        // Google, each carrying that provider's list id.
        List<Book> books = new ArrayList<>();

        if (AdManager.getInstance().isFacebookNativeListEnabled()) {
            Book adBook = new Book();
            adBook.setId(AppConstants.NATIVE_AD_FACEBOOK_NATIVE_LIST_ID);
            books.add(adBook);
        }

        if (AdManager.getInstance().isInmobiNativeListEnabled()) {
            Book adBook = new Book();
            adBook.setId(AppConstants.NATIVE_AD_INMOBI_NATIVE_LIST_ID);
            books.add(adBook);
        }

        if (AdManager.getInstance().isGoogleNativeListEnabled()) {
            Book adBook = new Book();
            adBook.setId(AppConstants.NATIVE_AD_GOOGLE_NATIVE_LIST_ID);
            books.add(adBook);
        }

        // The native list stub is inflated only when at least one provider is enabled.
        if (books.size() > 0) {
            // kept apart from adView so closing the banner ad does not hide this list
            View nativeAdView = ((ViewStub) getView().findViewById(R.id.native_list_adview_layout)).inflate();
            nativeRecyclerView = (RecyclerView) nativeAdView.findViewById(R.id.book_detail_native_recyclerView);
            // FullyLinearLayoutManager with nested scrolling off lets this list sit inside the
            // outer scroll view at full height; the adapter is created once and reused.
            nativeRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
            nativeRecyclerView.setHasFixedSize(true);
            nativeRecyclerView.setNestedScrollingEnabled(false);
            if (nativeAdapter == null) {
                nativeAdapter = new NativeAdListAdapter(getActivity());
            }
            nativeRecyclerView.setAdapter(nativeAdapter);
            nativeAdView.setVisibility(View.VISIBLE);
        }
    }

    private void showRecommendPages(final List<Book> books) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first book supplies the section title and is then removed from the
                    // caller's list, so only the rest are paged; an empty list throws here and the
                    // exception is printed, leaving the pager unchanged.
                    final Book headBook = books.get(0);
                    titleText.setText(headBook.getCategoryTitle());
                    books.remove(0);
                    // Rounds up to whole pages of three: 10 remaining books give 10 / 3 = 3 plus 1
                    // for the remainder, so 4 pages; 9 books give exactly 3.
                    int pageCount = books.size() / 3 + (books.size() % 3 == 0 ? 0 : 1);
                    // Keeping every page offscreen matches BookPagerAdapter, which builds all page
                    // views up front.
                    viewPager.setOffscreenPageLimit(pageCount);
                    pageIndicator.setPageCount(pageCount);
                    // Old listeners are removed first so repeated refreshes do not stack several
                    // indicator listeners on the pager.
                    viewPager.clearOnPageChangeListeners();
                    viewPager.addOnPageChangeListener(new PageIndicatorListener(pageIndicator));
                    // Splits the remaining books into pageCount lists, one per page.
                    pagerAdapter = new BookPagerAdapter(ColorUtils.splitList(books, pageCount));
                    viewPager.setAdapter(pagerAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pager whose pages are all built in the constructor, each a three-column grid with its own
     * BookCityMainAdapter; instantiateItem and destroyItem only attach and detach these prebuilt
     * views.
     */
    private class BookPagerAdapter extends PagerAdapter {

        private List<View> views = new ArrayList<>();
        private List<List<Book>> pages;

        public BookPagerAdapter(List<List<Book>> pages) {
            this.pages = pages;
            int count = pages.size();
            // One view per page; if building a page throws, its slot still gets added so positions
            // in views stay aligned with pages.
            for (int i = 0; i < count; i++) {
                View view = null;
                try {
                    view = View.inflate(getActivity(), R.layout.item_recyclerview_view, null);
                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_recyclerview);
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setNestedScrollingEnabled(false);
                    final BookCityMainAdapter adapter = new BookCityMainAdapter(getActivity());
                    adapter.addItems(this.pages.get(i));
                    recyclerView.setAdapter(adapter);

                    adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {

                        @Override
                        public void onItemClick(View v, int position) {
                            try {
                                Book book = adapter.getItem(position);
                                // Same rule as the main list: items with category type 1, and null
                                // items, are not opened.
                                if (book != null && book.getCategoryType() != 1) {
                                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                                    intent.putExtra("book", book);
                                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                views.add(view);
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void showError() {
        // pull to refresh result
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.refreshComplete();
                }
                // A failed load switches the loading view to its failed state, whose reload
                // listener retries.
                if (loadingView != null) {
                    loadingView.setType(LoadingView.LoadingState.failed);
                }
            }
        });
        // Set outside the runnable, so the flag changes before the posted UI updates run.
        dataReady = true;
    }

    @Override
    public void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setType(LoadingView.LoadingState.loading);
                }
            }
        });
    }

    public void showLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout != null) {
                    refreshLayout.refreshComplete();
                }
                if (loadingView != null) {
                    loadingView.setType(LoadingView.LoadingState.success);
                }
            }
        });
    }

    @Override
    public void onBannerAdsLoaded(List<AdItem> adItems) {
        // The list is stored even when null or empty; the banner is only shown and rebuilt when it
        // has at least one item, otherwise it stays as it was.
        this.adItems = adItems;
        if (this.adItems != null && this.adItems.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (bannerLayout.getVisibility() != View.VISIBLE) {
                        bannerLayout.setVisibility(View.VISIBLE);
                    }
                    initBanner();
                }
            });
        }
    }

    private void initBanner() {
        try {
            // Titles are empty strings, one per image, so the title list has the same length as
            // the image list.
            List<String> bannerTitles = new ArrayList<>();
            List<String> bannerUrls = new ArrayList<>();
            for (AdItem adItem : adItems) {
                bannerTitles.add("");
                bannerUrls.add(adItem.getImageUrl());
            }
            //设置图片加载器
            banner.setImageLoader(new BannerImageLoader());
            //设置图片集合
            banner.setImages(bannerUrls);
            //设置标题集合（当banner样式有显示title时）
            banner.setBannerTitles(bannerTitles);
            banner.start();
            // The indicator gets one page per banner image and follows the banner's page changes
            // through PageIndicatorListener.
            bannerIndicator.setPageCount(bannerUrls.size());
            banner.setOnPageChangeListener(new PageIndicatorListener(bannerIndicator));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Banner auto-play and the banner ad are resumed here and paused in onStop, so both run
        // only while the fragment is started.
        setBannerPlaying(true);
        if (adBanner != null) {
            adBanner.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setBannerPlaying(false);
        if (adBanner != null) {
            adBanner.pause();
        }
    }

    /**
     * banner 开始播放或者停止播放
     */
    public void setBannerPlaying(boolean playing) {
        // No-op before initViews has found the banner.
        if (null != banner) {
            if (playing) {
                banner.startAutoPlay();
            } else {
                banner.stopAutoPlay();
            }
        }
    }

    @Override
    public void OnBannerClick(int position) {
        try {
            // The slide position indexes adItems; the type decides the action: "ad" opens the
            // target as a URL, "book" opens book detail for a Book holding only the target id,
            // "booklist" opens the list detail with a BookElement holding the target list id; any
            // other type does nothing.
            AdItem adItem = adItems.get(position);
            if (adItem != null) {
                String adType = adItem.getType();
                if ("ad".equals(adType)) {
                    ColorUtils.openUrl(getActivity(), adItem.getTarget());
                } else if ("book".equals(adType)) {
                    Book book = new Book();
                    book.setId(adItem.getTarget());
                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                    intent.putExtra("book", book);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                } else if ("booklist".equals(adType)) {
                    Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
                    BookElement bookElement = new BookElement();
                    bookElement.setListId(adItem.getTarget());
                    intent.putExtra("bookElement", bookElement);
                    AppNavigator.getInstance().startActivity(getActivity(), intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the selected page to a PageIndicatorView; used by both the recommendation pager and
     * the banner.
     */
    private class PageIndicatorListener implements ViewPager.OnPageChangeListener {

        private PageIndicatorView indicator;

        public PageIndicatorListener(PageIndicatorView indicator) {
            this.indicator = indicator;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (indicator != null) {
                indicator.setSelectedPage(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner ad when the fragment is destroyed.
        if (adBanner != null) {
            adBanner.destroy();
        }
    }
}
