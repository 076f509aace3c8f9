/*
 * Shows the detail screen for one book. The book in the Intent extra "book" drives a detail
 * request, a comment request and a hit count through the presenters, and the presenters call back
 * into showBookDetail, showComments and showLoadFailed. The book field starts as the Intent's
 * partial copy and is replaced by the fetched copy in showBookDetail, so handlers read whichever
 * copy is current. Shelf membership is held in inShelf and re-read from BookShelfManager by
 * refreshShelfState after each change, on resume and when the reader returns. Banner and
 * native-list ads are set up after the views, paused and resumed with the activity, and released
 * in onDestroy.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBanner;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.AuthorAdapter;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.adapter.NativeAdListAdapter;
import com.nornenix.ebook.app.adapter.RecommendAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.app.ImageLoader;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.config.CacheDownloader;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.mvp.view.BookDetailView;
import com.nornenix.ebook.app.mvp.presenter.BookDetailPresenter;
import com.nornenix.ebook.app.mvp.presenter.CommentPresenter;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.ObservableScrollView;
import com.nornenix.ebook.app.widget.ScoreDialog;
import com.nornenix.ebook.app.widget.StarBar;
import com.nornenix.ebook.app.widget.blurry.Blurry;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookDetailActivity extends BaseActivity implements BookDetailView {

    private ImageView blurBackground;// 模糊图片的layout
    private LinearLayout contentLayout;
    /**
     * Scroll distance over which the toolbar fades from clear to opaque. It is the content layout
     * height minus the toolbar height, measured once after the first layout, and stays 0 until
     * then.
     */
    private int contentHeight;

    private ImageView coverImage;
    private TextView nameText;
    private TextView authorText;
    private ExpandableTextView introText;

    private TextView authorBooksText;
    private TextView sourceText;
    private TextView typeText;
    private TextView newChapterTimeText;
    private TextView newChapterTitleText;

    private RecyclerView recommendRecyclerView;
    private RecommendAdapter recommendAdapter;
    private RecyclerView authorRecyclerView;
    private AuthorAdapter authorAdapter;
    private TextView authorMoreText;

    private RecyclerView nativeAdRecyclerView;
    /**
     * Created anew on each showBookDetail call and null before the first one, so the lifecycle
     * methods check it before use.
     */
    private NativeAdListAdapter nativeAdAdapter;

    private StarBar starBar;
    private TextView scoreText;

    private FancyButton addShelfButton;

    private BookShelfManager bookShelfManager;
    /**
     * Mirrors whether a stored collect record exists for the book. Only refreshShelfState sets it,
     * and the shelf and cache buttons read it to choose between add and remove.
     */
    private boolean inShelf = false;

    private BookDetailPresenter bookDetailPresenter;
    private CommentPresenter commentPresenter;

    /**
     * Starts as the Intent extra and is replaced by the fetched detail in showBookDetail. Most
     * click handlers check it for null before using it.
     */
    private Book book;
    private LoadingView loadingView;

    private RecyclerView commentRecyclerView;
    private CommentAdapter commentAdapter;

    private LinearLayout commentMoreLayout;

    private List<Book.SameCategoryBooksNameBean> sameCategoryBooks;//同类别作品
    /**
     * The author's full list of other books. It is kept so that the collapsed three-item view can
     * be expanded back to every entry.
     */
    private List<Book.SameUserBooksNameBean> sameUserBooks;

    /**
     * Banner controller, created lazily in loadAd and reused. It is destroyed when the banner is
     * closed and again in onDestroy.
     */
    private AdBanner adController;
    /**
     * Assigned only in loadAd when a banner config exists. The close handler hides it.
     */
    private View adLayout;

    /**
     * Both tappable parts of a comment row, the time text and the praise area, open the full
     * comment list. The row position is not used.
     */
    private BaseRecyclerAdapter.InViewClickListener commentClickListener = new BaseRecyclerAdapter.InViewClickListener() {
        @Override
        public void onInViewClick(View parent, View view, Integer position) {
            switch (view.getId()) {
                case R.id.item_comment_time_txt:
                    openCommentList();
                    break;
                case R.id.item_comment_praise_layout:
                    openCommentList();
                    break;
            }
        }
    };

    /**
     * One listener is shared by every button on the screen and dispatches by view id. Buttons that
     * need the book do nothing while it is null.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.book_detail_back_view:
                    finish();
                    break;
                case R.id.activity_book_detail_read_bt:
                    if (book != null) {
                        Intent intent = new Intent(BookDetailActivity.this, BookReadActivity.class);
                        intent.putExtra("book", book);
                        // onActivityResult checks request code 5 and re-reads the shelf button
                        // state when the reader returns.
                        AppNavigator.getInstance().startActivityForResult(BookDetailActivity.this, intent, 5);
                    }
                    break;
                case R.id.book_detail_to_shelf_view:
                    // Opens MainActivity with extra type 1001 and then closes this screen.
                    Intent intent = new Intent(BookDetailActivity.this, MainActivity.class);
                    intent.putExtra("type", 1001);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.activity_book_detail_add_shelf_bt:
                    if (book != null) {
                        // inShelf picks add or remove. refreshShelfState(true) then re-reads the
                        // stored record instead of flipping the flag, and broadcasts the shelf
                        // change.
                        if (inShelf) {
                            bookShelfManager.removeFromShelf(BookDetailActivity.this, book.getId());
                        } else {
                            bookShelfManager.addToShelf(BookDetailActivity.this, book, true);
                        }
                        refreshShelfState(true);
                    }
                    break;
                case R.id.activity_book_detail_recommend_bt:
                    if (book != null) {
                        // A user who is not logged in is sent to the login screen. Otherwise the
                        // recommendation request is sent with the book id as a string.
                        if (!UserManager.getInstance().isLogin()) {
                            Intent loginIntent = new Intent(BookDetailActivity.this, LoginActivity.class);
                            AppNavigator.getInstance().startActivity(BookDetailActivity.this, loginIntent);
                        } else {
                            bookDetailPresenter.addComment(String.valueOf(book.getId()), new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    int result = 0;
                                    try {
                                        JSONObject data = response.optJSONObject("data");
                                        // The result arrives as a string inside the data object. A
                                        // non-numeric value lands in the NumberFormatException
                                        // branch and shows the generic failure text.
                                        result = Integer.parseInt(data.optString("result"));
                                        String content = ResourceUtils.getString(R.string.recommend_faild_txt);
                                        // -1 and 0 map to specific failure texts, and a positive
                                        // value is the book's recommendation count shown in the message. Any
                                        // other value keeps the generic failure text.
                                        if (result == -1) {
                                            content = ResourceUtils.getString(R.string.recommend_faild_not_login_txt);
                                        } else if (result == 0) {
                                            content = ResourceUtils.getString(R.string.recommend_faild_no_ticket_txt);
                                        } else if (result > 0) {
                                            content = ResourceUtils.getFormatString(R.string.recommend_ticket_txt, String.valueOf(result));
                                        }
                                        ToastUtils.show(BookDetailActivity.this, content);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        ToastUtils.show(BookDetailActivity.this, ResourceUtils.getString(R.string.recommend_faild_txt));
                                    }
                                }

                                @Override
                                public void onFailure(String error) {
                                    // Request failures show the error text exactly as the callback
                                    // passes it.
                                    ToastUtils.show(BookDetailActivity.this, error);
                                }
                            });
                        }
                    }
                    break;
                case R.id.activity_book_detail_error_bt:
                    if (book != null) {
                        // The feedback text is a string resource with the book name filled in. The
                        // second argument to sendFeedback is empty.
                        String url = ResourceUtils.getFormatString(R.string.problem_feedback_txt, book.getName());
                        AppHelper.sendFeedback(BookDetailActivity.this, url, "");
                    }
                    break;
                case R.id.activity_book_detail_cache_bt:
                    if (book != null) {
                        boolean showMsg = true;
                        // Caching starts only when the book is already on the shelf or
                        // checkShelfLimit returns false. Otherwise this handler starts nothing.
                        // showMsg is always true here.
                        if (inShelf || !bookShelfManager.checkShelfLimit(BookDetailActivity.this, false)) {
                            CacheDownloader.getInstance().startCache(BookDetailActivity.this, String.valueOf(book.getId()), book.getName(), showMsg, new CacheDownloader.CacheListener() {
                                @Override
                                public void onCacheResult(boolean isCacheSuccess) {
                                    //缓存成功且未在书架时自动添加到书架
                                    if (isCacheSuccess && !inShelf) {
                                        bookShelfManager.addToShelf(BookDetailActivity.this, book, true);
                                    }
                                    // This runs for success and failure alike, so the button
                                    // reflects the stored state either way and shelf listeners are
                                    // notified.
                                    refreshShelfState(true);
                                }
                            });
                        }
                    }
                    break;
                case R.id.activity_book_detail_share_bt:
                    if (book != null) {
                        AppHelper.share(BookDetailActivity.this, book.getName(), 2);
                    }
                    break;
                case R.id.comment_more_layout:
                case R.id.book_detail_comment_more_layout:
                    if (book != null) {
                        openCommentList();
                    }
                    break;
                case R.id.book_detail_author_book_more_layout:
                    try {
                        int imageRes = R.drawable.sjxq_up_arrow;
                        // The label text holds the toggle state. When it reads the "more" string,
                        // the list expands to all of sameUserBooks and the arrow points up.
                        // Otherwise it collapses to the first three rows and the arrow points
                        // down. Example: with 7 books, expanding shows 7 rows and collapsing keeps
                        // rows 0, 1 and 2.
                        if (ResourceUtils.getString(R.string.tips_more_txt).equals(authorMoreText.getText())) {
                            authorAdapter.clearItems();
                            authorAdapter.addItems(sameUserBooks);
                            authorAdapter.notifyDataSetChanged();
                            authorMoreText.setText(ResourceUtils.getString(R.string.tips_pack_up_txt));
                            imageRes = R.drawable.sjxq_up_arrow;
                        } else {
                            List<Book.SameUserBooksNameBean> books = new ArrayList<Book.SameUserBooksNameBean>();
                            // Collapsing reads the first three rows from the adapter. Any
                            // exception from this step is caught below and only printed.
                            books.add(authorAdapter.getItem(0));
                            books.add(authorAdapter.getItem(1));
                            books.add(authorAdapter.getItem(2));
                            authorAdapter.clearItems();
                            authorAdapter.addItems(books);
                            authorAdapter.notifyDataSetChanged();
                            authorMoreText.setText(ResourceUtils.getString(R.string.tips_more_txt));
                            imageRes = R.drawable.sjxq_down_arrow;
                        }
                        Drawable drawable = getResources().getDrawable(imageRes);
                        // setCompoundDrawables needs explicit bounds, so the drawable is sized to
                        // its minimum width and height before it is placed at the right of the
                        // label.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        authorMoreText.setCompoundDrawables(null, null, drawable, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.book_detail_other_refresh:
                    try {
                        // Reshuffles the four-book grid from the same-category list. With four or
                        // fewer books the same books come back, so the grid looks unchanged.
                        if (sameCategoryBooks != null && sameCategoryBooks.size() > 0) {
                            recommendAdapter.clearItems();
                            recommendAdapter.addItems(randomRecommendBooks());
                            recommendAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.book_detail_new_chapter_layout:
                    try {
                        if (book != null) {
                            // Opens the chapter directory with the current book copy.
                            Intent dirIntent = new Intent(BookDetailActivity.this, BookNovelDirActivity.class);
                            dirIntent.putExtra("book", book);
                            startActivity(dirIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    /**
     * Only the banner close event is handled. It shows the placeholder tag view, hides the banner
     * area, sets AdManager's bannerClosed flag and destroys the controller. Other event codes are
     * ignored.
     */
    private AdManager.AdListener adListener = new AdManager.AdListener() {
        @Override
        public void onAdEvent(int eventCode) {
            switch (eventCode) {
                case AdManager.EVENT_CLOSED:
                    try {
                        findViewById(R.id.adview_tag_siew).setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.GONE);
                        AdManager.getInstance().bannerClosed = true;
                        if (adController != null) {
                            adController.destroy();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters. Views must exist before loadData because refreshShelfState writes to
        // addShelfButton, and loadAd looks up the ad layout in the content view.
        super.onCreate(savedInstanceState);
        setStatusTransparent();
        setContentView(R.layout.activity_book_detail);
        initViews();
        loadData();
        loadAd();
    }

    private void loadData() {
        // The presenters and the shelf manager are created before any request because the reload
        // listener and the click handlers call them.
        bookShelfManager = new BookShelfManager();
        bookDetailPresenter = new BookDetailPresenter(this);
        commentPresenter = new CommentPresenter(this);
        // A missing extra leaves book null. Each call below then throws inside its own try.
        book = (Book) getIntent().getSerializableExtra("book");
        // Each request has its own try, so a failure stops only that step and the initial shelf
        // state is still computed at the end.
        try {
            bookDetailPresenter.loadBookDetail(String.valueOf(book.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            commentPresenter.loadComments(book.getId(), book.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            bookDetailPresenter.addHit(book.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // false means this first read does not broadcast a shelf change.
        refreshShelfState(false);
    }

    /**
     * Sets the add/remove button from whether getCollectBook finds a record for the current book
     * id, and keeps inShelf in step. With refresh true it also notifies shelf listeners through
     * notifyBookShelfChanged. If book is null the call throws, the exception is printed, and the
     * button and flag keep their previous values.
     */
    private void refreshShelfState(boolean refresh) {
        try {
            if (bookShelfManager != null && bookShelfManager.getCollectBook(book.getId()) != null) {
                addShelfButton.setText(ResourceUtils.getString(R.string.txt_remove_bookshlef_txt));
                addShelfButton.setIconResource(R.drawable.bd_removebs);
                inShelf = true;
            } else {
                addShelfButton.setText(ResourceUtils.getString(R.string.txt_add_bookshlef_txt));
                addShelfButton.setIconResource(R.drawable.bd_addbs);
                inShelf = false;
            }
            if (refresh) {
                ResourceUtils.notifyBookShelfChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        nameText = (TextView) findViewById(R.id.activity_book_detail_name_txt);
        authorText = (TextView) findViewById(R.id.activity_book_detail_author_txt);
        introText = (ExpandableTextView) findViewById(R.id.book_detail_intro_text);
        coverImage = (ImageView) findViewById(R.id.activity_book_detail_icon);
        authorBooksText = (TextView) findViewById(R.id.book_detail_author_othder_books_txt);
        sourceText = (TextView) findViewById(R.id.activity_book_detail_source_txt);
        typeText = (TextView) findViewById(R.id.activity_book_detail_type_txt);
        newChapterTimeText = (TextView) findViewById(R.id.activity_book_detail_newchapter_time_txt);
        newChapterTitleText = (TextView) findViewById(R.id.activity_book_detail_newchapter_title_txt);

        // The loading state stays until showBookDetail sets success or showLoadFailed sets failed.
        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setType(LoadingView.LoadingState.loading);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // A reload always fetches the detail again. Comments are fetched again only when
                // none have been shown yet, so existing comments are kept.
                try {
                    loadingView.setType(LoadingView.LoadingState.loading);
                    bookDetailPresenter.loadBookDetail(book.getId());
                    if (commentAdapter == null || commentAdapter.getCount() == 0) {
                        commentPresenter.loadComments(book.getId(), book.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        scoreText = (TextView) findViewById(R.id.activity_book_detail_starbar_txt);
        starBar = (StarBar) findViewById(R.id.activity_book_detail_starbar);
        starBar.setOpenStar(false);
        // Tapping the star area opens the rating dialog for the current book copy.
        findViewById(R.id.activity_book_detail_starbar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScoreDialog dialog = new ScoreDialog(BookDetailActivity.this, book);
                dialog.show();
            }
        });

        authorRecyclerView = (RecyclerView) findViewById(R.id.book_detail_author_recyclerView);
        // Each embedded list has nested scrolling turned off, so scroll gestures are left to the
        // outer ObservableScrollView.
        RecyclerView.LayoutManager authorLayoutManager = new FullyLinearLayoutManager(this);
        authorRecyclerView.setLayoutManager(authorLayoutManager);
        authorRecyclerView.setHasFixedSize(true);
        authorRecyclerView.setNestedScrollingEnabled(false);

        recommendRecyclerView = (RecyclerView) findViewById(R.id.book_detail_recommend_recyclerView);
        // Same-category books show in a four-column grid, which matches the four books picked by
        // randomRecommendBooks.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recommendRecyclerView.setLayoutManager(layoutManager);
        recommendRecyclerView.setHasFixedSize(true);
        recommendRecyclerView.setNestedScrollingEnabled(false);

        commentRecyclerView = (RecyclerView) findViewById(R.id.book_detail_comment_recyclerview);
        RecyclerView.LayoutManager commentLayoutManager = new FullyLinearLayoutManager(this);
        commentRecyclerView.setLayoutManager(commentLayoutManager);
        commentRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        commentRecyclerView.setHasFixedSize(true);
        commentRecyclerView.setNestedScrollingEnabled(false);

        findViewById(R.id.book_detail_comment_more_layout).setOnClickListener(clickListener);
        commentMoreLayout = (LinearLayout) findViewById(R.id.comment_more_layout);
        commentMoreLayout.setOnClickListener(clickListener);
        // The shared "more" row gets the comment-specific label and colour here.
        TextView commentMoreText = (TextView) commentMoreLayout.findViewById(R.id.item_more_bt);
        commentMoreText.setText(getResources().getString(R.string.comment_more_txt));
        commentMoreText.setTextColor(ResourceUtils.getColor(R.color.color_3498DB));

        findViewById(R.id.book_detail_back_view).setOnClickListener(clickListener);
        findViewById(R.id.book_detail_to_shelf_view).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_read_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_recommend_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_share_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_error_bt).setOnClickListener(clickListener);
        addShelfButton = (FancyButton) findViewById(R.id.activity_book_detail_add_shelf_bt);
        addShelfButton.setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_cache_bt).setOnClickListener(clickListener);
        findViewById(R.id.book_detail_author_book_more_layout).setOnClickListener(clickListener);
        authorMoreText = (TextView) findViewById(R.id.book_detail_author_book_more_txt);
        findViewById(R.id.book_detail_other_refresh).setOnClickListener(clickListener);
        findViewById(R.id.book_detail_new_chapter_layout).setOnClickListener(clickListener);

        nativeAdRecyclerView = (RecyclerView) findViewById(R.id.book_detail_native_recyclerView);
        nativeAdRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        nativeAdRecyclerView.setHasFixedSize(true);
        nativeAdRecyclerView.setNestedScrollingEnabled(false);

        ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.book_detail_scrollview);
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();

        blurBackground = (ImageView) findViewById(R.id.book_detail_content_bulr_layout);
        contentLayout = (LinearLayout) findViewById(R.id.book_detail_content_layout);
        final RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.book_detail_tollbar_layout);
        final TextView titleText = (TextView) findViewById(R.id.book_detail_tile_txt);
        titleText.setAlpha(0f);
        // On API 21 and above the toolbar is 65dp tall with 20dp top padding; below that it is
        // 50dp with 5dp. Both leave 45dp under the padding.
        if (Build.VERSION.SDK_INT >= 21) {
            toolbarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DensityUtils.dp2px(65f)));
            toolbarLayout.setPadding(0, DensityUtils.dp2px(20f), 0, 0);
        } else {
            toolbarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DensityUtils.dp2px(50f)));
            toolbarLayout.setPadding(0, DensityUtils.dp2px(5f), 0, 0);
        }
        // Waits for the first layout so that the heights are real. The listener removes itself, so
        // the measurement and the scroll listener setup happen only once.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                contentHeight = contentLayout.getHeight();
                contentHeight -= toolbarLayout.getHeight();
                scrollView.setOnObservableScrollViewListener(new ObservableScrollView.ScrollListener() {
                    @Override
                    public void onScrollChanged(int x, int y, int oldx, int oldy) {
                        // At or above the top the toolbar is fully clear, past contentHeight it is
                        // fully opaque, and in between its alpha grows linearly. Example:
                        // contentHeight 600 and y 150 give scale 0.25, background alpha 63 and
                        // title alpha 0.25. If contentHeight is 0 or negative, the middle branch
                        // is never taken and any positive scroll is fully opaque.
                        if (y <= 0) {
                            toolbarLayout.setBackgroundColor(getColorWithAlpha(0));
                            titleText.setAlpha(0);
                        } else if (y > 0 && y < contentHeight) {
                            float scale = (float) y / contentHeight;
                            toolbarLayout.setBackgroundColor(getColorWithAlpha((int) (255 * scale)));
                            titleText.setAlpha(scale);
                        } else {
                            toolbarLayout.setBackgroundColor(getColorWithAlpha(255));
                            titleText.setAlpha(1f);
                        }
                    }
                });
            }
        });
    }

    /**
     * Event messages are ignored on this screen.
     */
    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem menuItem) {
    }

    /**
     * Keeps the RGB of colorPrimary and replaces its alpha byte with the given value, 0 to 255.
     * Example: 0xFF112233 with alpha 128 yields red 17, green 34 and blue 51, giving 0x80112233.
     */
    public int getColorWithAlpha(int alpha) {
        int color = ResourceUtils.getColor(R.color.colorPrimary);
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0x00ff00) >> 8;
        int blue = (color & 0x0000ff);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoadFailed() {
        // Presenter callback for a failed detail request. Only the loading view changes; other
        // sections keep their state.
        if (loadingView != null) {
            loadingView.setType(LoadingView.LoadingState.failed);
        }
    }

    @Override
    public void showBookDetail(Book book) {
        try {
            if (TextUtils.isEmpty(this.book.getFirstChapterId())) {//有可能没有第一章ID，动态更新
                // The check reads the Intent copy in this.book, before it is replaced below. When
                // that copy lacked a first chapter id, the stored row whose collectId matches gets
                // the fetched first and last chapter fields. lastUpdateTime falls back to
                // getUpdateTime when getLastTime is empty. Shelf listeners are then notified.
                ContentValues values = new ContentValues();
                values.put("firstChapterId", book.getFirstChapterId());
                values.put("lastCapterId", book.getLastChapterId());
                values.put("lastCapterName", book.getLastChapter());
                String updateTime = book.getLastTime();
                values.put("lastUpdateTime", TextUtils.isEmpty(updateTime) ? book.getUpdateTime() : updateTime);
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                ResourceUtils.notifyBookShelfChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From here on this.book is the fetched copy, so later clicks, the shelf check and
        // getBookId use its data.
        this.book = book;
        try {
            // When a cover bitmap arrives, the cover view is captured and blurred into the
            // background image. A null bitmap leaves the background untouched.
            ImageLoader.displayImage(book.getImg(), coverImage, R.drawable.default_cover, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null) {
                        try {
                            Blurry.with(BookDetailActivity.this)
                                    .capture(coverImage)
                                    .into(blurBackground);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
        // Each field is set in its own try, so a missing value leaves that view unchanged while
        // the rest still fill in.
        try {
            nameText.setText(book.getName());
        } catch (Exception e) {
        }
        try {
            authorText.setText(ResourceUtils.getString(R.string.book_detail_author_txt) + book.getAuthor());
        } catch (Exception e) {
        }
        try {
            // The score is halved for the star bar, so 8.4 shows 4.2 marks. The text shows the raw
            // score followed by the score suffix.
            starBar.setStarMark(this.book.getBookVote().getScore() / 2.0f);
            scoreText.setText(this.book.getBookVote().getScore() + ResourceUtils.getString(R.string.book_detail_score_txt));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            authorBooksText.setText(ResourceUtils.getFormatString(R.string.book_detail_author_book_txt, book.getAuthor()));
        } catch (Exception e) {
        }
        try {
            sourceText.setText(ResourceUtils.getString(R.string.book_detail_category_txt) + book.getCName());
        } catch (Exception e) {
        }
        try {
            typeText.setText(ResourceUtils.getString(R.string.book_detail_type_txt) + book.getBookStatus());
        } catch (Exception e) {
        }
        try {
            newChapterTimeText.setText(ResourceUtils.getFormatString(R.string.book_detail_new_chapter_time_txt, book.getLastTime()));
        } catch (Exception e) {
        }
        try {
            newChapterTitleText.setText(book.getLastChapter());
        } catch (Exception e) {
        }
        try {
            introText.setText(book.getDesc());
        } catch (Exception e) {
        }
        try {
            // A null list throws inside the show method and is caught there, so that section stays
            // as laid out.
            showSameCategoryBooks(book.getSameCategoryBooks());
        } catch (Exception e) {
        }
        try {
            showAuthorBooks(book.getSameUserBooks());
        } catch (Exception e) {
        }
        try {
            // ReadSettings receives the fetched copy, not the Intent copy.
            ReadSettings.getInstance().prepareBook(this.book);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The native ad list is rebuilt on every successful detail load.
        showNativeAds();

        // The success state and the bottom action bar appear only after every field has been
        // attempted.
        if (loadingView != null) {
            loadingView.setType(LoadingView.LoadingState.success);
            findViewById(R.id.book_detail_bottom_layout).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adds one placeholder Book per enabled native-list network, each carrying that network's id
     * constant, in the order the three checks run. The adapter is attached and its section shown
     * only when at least one is enabled, so zero to three rows appear.
     */
    private void showNativeAds() {
        try {
            nativeAdAdapter = new NativeAdListAdapter(this);
            if (AdManager.getInstance().isFacebookNativeListEnabled()) {
                Book facebookBook = new Book();
                facebookBook.setId(AppConstants.NATIVE_AD_FACEBOOK_NATIVE_LIST_ID);
                nativeAdAdapter.add(facebookBook);
            }
            if (AdManager.getInstance().isInmobiNativeListEnabled()) {
                Book inmobiBook = new Book();
                inmobiBook.setId(AppConstants.NATIVE_AD_INMOBI_NATIVE_LIST_ID);
                nativeAdAdapter.add(inmobiBook);
            }
            if (AdManager.getInstance().isGoogleNativeListEnabled()) {
                Book googleBook = new Book();
                googleBook.setId(AppConstants.NATIVE_AD_GOOGLE_NATIVE_LIST_ID);
                nativeAdAdapter.add(googleBook);
            }

            if (nativeAdAdapter.getCount() > 0) {
                findViewById(R.id.book_detail_adlist_layout).setVisibility(View.VISIBLE);
                nativeAdRecyclerView.setAdapter(nativeAdAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the full list in sameUserBooks and shows at most three rows. With more than three
     * books the "more" toggle becomes visible. Example: 5 books show rows 0 to 2 and enable the
     * toggle, while 3 books show all three without it. A null list throws and is caught.
     */
    public void showAuthorBooks(List<Book.SameUserBooksNameBean> books) {
        try {
            if (books.size() > 0) {
                findViewById(R.id.book_detail_author_layout).setVisibility(View.VISIBLE);
            }
            sameUserBooks = books;
            authorAdapter = new AuthorAdapter(this);
            if (books.size() > 3) {
                List<Book.SameUserBooksNameBean> userBooksNameBeans = new ArrayList<Book.SameUserBooksNameBean>();
                userBooksNameBeans.add(books.get(0));
                userBooksNameBeans.add(books.get(1));
                userBooksNameBeans.add(books.get(2));
                authorAdapter.addItems(userBooksNameBeans);
                findViewById(R.id.book_detail_author_book_more_layout).setVisibility(View.VISIBLE);
            } else {
                authorAdapter.addItems(books);
            }
            authorRecyclerView.setAdapter(authorAdapter);
            authorAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    try {
                        // Opens another detail screen with only the id, name and cover set. That
                        // screen requests the full detail by id.
                        Book.SameUserBooksNameBean userBooksNameBean = authorAdapter.getItem(position);
                        Book book = new Book();
                        book.setId(userBooksNameBean.getId());
                        book.setName(userBooksNameBean.getName());
                        book.setImg(userBooksNameBean.getImg());
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("book", book);
                        AppNavigator.getInstance().startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the list for later reshuffles and fills the grid with a random pick from it. The
     * section is made visible only when the list is non-empty.
     */
    public void showSameCategoryBooks(List<Book.SameCategoryBooksNameBean> books) {
        try {
            if (books.size() > 0) {
                findViewById(R.id.book_detail_same_layout).setVisibility(View.VISIBLE);
            }
            sameCategoryBooks = books;
            recommendAdapter = new RecommendAdapter(this);
            recommendAdapter.addItems(randomRecommendBooks());
            recommendRecyclerView.setAdapter(recommendAdapter);
            recommendAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    try {
                        // As with the author list, the new screen gets only the id, name and
                        // cover, and loads the rest itself.
                        Book.SameCategoryBooksNameBean categoryBooksNameBean = recommendAdapter.getItem(position);
                        Book book = new Book();
                        book.setId(categoryBooksNameBean.getId());
                        book.setName(categoryBooksNameBean.getName());
                        book.setImg(categoryBooksNameBean.getImg());
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("book", book);
                        AppNavigator.getInstance().startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showComments(List<CommentItem> items) {
        try {
            List<CommentItem> commentItems = new ArrayList<CommentItem>();
            if (items.size() > 0) {
                if (items.size() > 3) {
                    commentItems.add(items.get(0));
                    commentItems.add(items.get(1));
                    commentItems.add(items.get(2));
                } else {
                    commentItems.addAll(items);
                }
                commentRecyclerView.setVisibility(View.VISIBLE);
                commentMoreLayout.setVisibility(View.VISIBLE);
            }
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, 3);
                commentAdapter.addAll(commentItems);
                commentRecyclerView.setAdapter(commentAdapter);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_praise_layout, commentClickListener);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_time_txt, commentClickListener);
            } else {
                commentAdapter.clear();
                commentAdapter.addAll(commentItems);
                commentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从同类作品中随机取 4 本不重复的，不足 4 本时全部返回
    private List<Book.SameCategoryBooksNameBean> randomRecommendBooks() {
        // With more than four books it draws random indices until four distinct ones are marked in
        // picked, which always ends because count > 4. With 6 books, for instance, repeated draws
        // are simply retried. With four or fewer it returns sameCategoryBooks itself, not a copy.
        // If the list is null, the exception is printed and an empty list is returned.
        List<Book.SameCategoryBooksNameBean> categoryBooksNameBeans = new ArrayList<Book.SameCategoryBooksNameBean>();
        try {
            int count = sameCategoryBooks.size();
            if (count > 4) {
                Random random = new Random();
                boolean[] picked = new boolean[count];
                int ran = 0;
                for (int i = 0; i < 4; ) {
                    ran = random.nextInt(count);
                    if (!picked[ran]) {
                        picked[ran] = true;
                        categoryBooksNameBeans.add(sameCategoryBooks.get(ran));
                        i++;
                    }
                }
            } else {
                categoryBooksNameBeans = sameCategoryBooks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categoryBooksNameBeans;
    }

    private void openCommentList() {
        // Opens the full comment list for the current book's id and name.
        ResourceUtils.startCommentList(this, book.getId(), book.getName());
    }

    /**
     * The banner appears only when AdManager enables it and supplies a config, and an existing
     * controller is reused. On a successful show, the layout takes AdManager's banner height and
     * the placeholder tag view is hidden, the reverse of the close handler.
     */
    private void loadAd() {
        try {
            if (AdManager.getInstance().isBannerEnabled()) {
                JSONObject adData = AdManager.getInstance().getBannerConfig();
                if (adData != null) {
                    adLayout = findViewById(R.id.adview_layout);
                    if (adController == null) {
                        adController = new AdBanner();
                    }
                    if (adController.show(adLayout, this, adData, adListener)) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AdManager.getInstance().getBannerHeight());
                        adLayout.setLayoutParams(params);
                        findViewById(R.id.adview_tag_siew).setVisibility(View.GONE);
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 5 matches the reader launch in the click listener. Other results are ignored here.
        if (requestCode == 5) {
            refreshShelfState(false);
        }
    }

    @Override
    public void onResume() {
        // Resumes both ad types and re-reads the shelf state, without broadcasting, each time the
        // screen returns to the foreground.
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.resumeAds();
        }
        refreshShelfState(false);
    }

    @Override
    public void onPause() {
        // Pauses both ad types. Either may be null when the banner is disabled or the detail never
        // loaded.
        super.onPause();
        if (adController != null) {
            adController.pause();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.pauseAds();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both ad types. The banner may already have been destroyed by the close handler.
        super.onDestroy();
        if (adController != null) {
            adController.destroy();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.releaseAds();
        }
    }

    @Override
    public String getBookId() {
        // The presenters read the id through this method. An empty string is returned while book
        // is null.
        return book != null ? book.getId() : "";
    }
}
