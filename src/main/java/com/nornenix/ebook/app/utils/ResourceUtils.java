package com.nornenix.ebook.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.mvp.presenter.CommentPresenter;
import com.nornenix.ebook.app.mvp.view.BookDetailView;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Resources without a Context, shared UI helpers, and the two flags that survive the day/night
 * restart of MainActivity.
 */
public class ResourceUtils {

    /** EventMessage action posted after the shelf changed; the shelf list reloads on it. */
    public static final String BOOKSHELF_CHANGED_ACTION = "BOOKSHELF_CHANGED_ACTION";

    public static boolean themeChanging = false;
    public static int lastTabIndex = 0;

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static Context appContext() {
        return context != null ? context : AppContext.getContext();
    }

    public static String getString(int resId) {
        return appContext().getString(resId);
    }

    public static String getFormatString(int resId, Object... args) {
        return appContext().getString(resId, args);
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(appContext(), colorRes);
    }

    public static void notifyBookShelfChanged() {
        EventMessage<Object> message = new EventMessage<>();
        message.setAction(BOOKSHELF_CHANGED_ACTION);
        EventBus.getDefault().post(message);
    }

    /**
     * Shows the book's comment list in a dialog, filled when CommentPresenter answers.
     */
    public static void startCommentList(final Context ctx, final String bookId, String bookName) {
        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        final CommentAdapter adapter = new CommentAdapter(ctx);
        list.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(bookName).setView(list).create();
        new CommentPresenter(new BookDetailView() {
            @Override
            public Context getContext() {
                return ctx;
            }

            @Override
            public void showLoadFailed() {
                ToastUtils.show(ctx, R.string.util_comment_load_failed_txt);
            }

            @Override
            public void showBookDetail(Book book) {
                // not used by the comment loader
            }

            @Override
            public String getBookId() {
                return bookId;
            }

            @Override
            public void showComments(List<CommentItem> items) {
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
            }
        }).loadComments(bookId, bookName);
        dialog.show();
    }

    /**
     * The reader closed: its reading position and new-chapter flag changed, so the shelf reloads.
     */
    public static void onReaderClosed() {
        notifyBookShelfChanged();
    }

    /**
     * Gives every tab a side margin of dp on both sides, which narrows the tab and its indicator.
     * Runs after the caller has added the tabs.
     */
    public static void adjustTabLayout(final TabLayout tabLayout, final int dp) {
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
                int margin = DensityUtils.dp2px(dp);
                for (int i = 0; i < strip.getChildCount(); i++) {
                    View tab = strip.getChildAt(i);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                    params.leftMargin = margin;
                    params.rightMargin = margin;
                    tab.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Adds "http://" to an address without a scheme.
     */
    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        url = url.trim();
        // "host:port/path" parses with the host as its scheme, so a scheme needs "://" too.
        return Uri.parse(url).getScheme() == null || !url.contains("://") ? "http://" + url : url;
    }

    /**
     * URL-like input as an address, any other text as a search on the book server (
     * R.string.util_search_url).
     */
    public static String buildSearchUrl(String input) {
        if (isUrl(input)) {
            return formatUrl(input);
        }
        try {
            return ApiUrls.getBaseUrl() + getFormatString(R.string.util_search_url, URLEncoder.encode(input.trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isUrl(String input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        String text = input.trim().toLowerCase(Locale.ROOT);
        return text.startsWith("http://") || text.startsWith("https://") || Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * The URL's path names a .txt file.
     */
    public static boolean isTxtUrl(String url) {
        String path = TextUtils.isEmpty(url) ? null : Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".txt");
    }

    /**
     * A download link that names a .txt file elsewhere, e.g. in a query such as "?file=a.txt".
     */
    public static boolean isTxtDownloadUrl(String url) {
        return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.ROOT).contains(".txt");
    }
}
