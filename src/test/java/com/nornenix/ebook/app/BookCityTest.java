/*
 * Checks the book-city tab of MainActivity against BookServer. The static block asks the server to
 * serve one more list ad line. Each test starts MainActivity, clicks the tab and waits on the main
 * looper until the fragment's views show the served sections, banner and ads. Helpers find a shown
 * TextView by its text, climb to its RecyclerView row, then click or touch it; openedBook reads
 * the Book the app hands to BookDetailActivity. The failure test stops and restarts the shared
 * server on the same port and deletes the app's "api" cache directory, so no kept response can
 * stand in for a load.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book-city tab against the server stand-in. */
public class BookCityTest extends AppTest {

    static {
        // The ad text is what the list-ad test looks for, and /discover is the path that test
        // expects the ad to open under the server's base URL.
        serveWith("\nad|list|true|72|书城广告|/discover");
    }

    static Activity startMain(int tabButton) throws Exception {
        // A plain launcher intent is enough to start MainActivity; after setup() one idle lets the
        // tab's fragment start its load.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(tabButton).performClick();
        waitFor(() -> true);
        return main;
    }

    /** The shown TextView with the text, or null. */
    static View find(View root, String text) {
        // A hidden view's whole subtree is skipped, so a matching TextView under a GONE parent is
        // not found; the search is depth-first and returns the first match in child order.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows the text. */
    static View row(View root, String text) {
        View v = find(root, text);
        // Climbs until the direct parent is a RecyclerView, giving its item view; if no shown
        // TextView has the text, v is null and the call fails.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    static void tapRow(View root, String text) {
        row(root, text).performClick();
    }

    /** A finger's tap at the middle of the view: the innermost clickable view under it takes it. */
    static void touch(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, which makes them one gesture, and the 50 ms gap keeps
        // it a tap; coordinates are relative to v.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        waitFor(() -> true);
    }

    /** The book the next started activity opens; it must be the detail page. */
    static Book openedBook(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail page receives the whole Book as the Serializable extra "book".
        return (Book) next.getSerializableExtra("book");
    }

    static boolean shows(Activity a, String... texts) {
        // containsAll ignores order and repeats; order is checked separately with indexOf where it
        // matters.
        return texts(a.getWindow().getDecorView()).containsAll(Arrays.asList(texts));
    }

    @Test
    public void homeShowsServerSectionsBannerAndOpensBooks() throws Exception {
        final Activity main = startMain(R.id.main_book_city_bt);
        waitFor(() -> main.findViewById(R.id.view_loadingview).getVisibility() == View.GONE
                && main.findViewById(R.id.fragment_city_banner_layout).getVisibility() == View.VISIBLE);
        View root = main.getWindow().getDecorView();
        List<String> shown = texts(root);
        // Hot new (five latest), categories (first four), serial and finished sections, the pick list.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("热门新书", "霓虹街角", "雨夜谜案", "花开半夏", "边城烽火",
                "玄幻", "都市", "历史", "言情", "热门连载", "完本好书", "编辑精选", "编辑部每月推荐的好书")));
        // The first index of each section title gives the order: hot new above serial, and serial
        // above finished.
        assertTrue(shown.indexOf("热门新书") < shown.indexOf("热门连载") && shown.indexOf("热门连载") < shown.indexOf("完本好书"));

        // Recommended: all eight books by commends, three a page, a dot per page.
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_city_main_page_viewPager);
        // Eight recommended books at three a page make three pages (3 + 3 + 2), with one indicator
        // dot per page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.fragment_city_main_page_indicator)).getChildCount());
        assertEquals(Arrays.asList("星河彼岸", "长安旧梦", "春日来信"), texts(pager.getChildAt(0)));
        tapRow(pager, "长安旧梦");
        // openedBook consumes the intent, so the next tap's intent is checked next.
        assertEquals("1004", openedBook(main).getId());
        tapRow(main.findViewById(R.id.fragment_city_main_recyclerview), "霓虹街角");
        assertEquals("1003", openedBook(main).getId());

        // The banner shows the server's three ads; the first opens book 1002, known by id only.
        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.fragment_city_banner)).getChildAt(0);
        assertEquals(3, banner.getAdapter().getCount());
        banner.getChildAt(0).performClick();
        // peek leaves the intent queued so openedBook can still take it. The same intent then
        // builds the detail page, which has to fetch the title from the server because the ad
        // knows only the book id.
        Intent detail = shadowOf(main).peekNextStartedActivity();
        assertEquals("1002", openedBook(main).getId());
        final Activity page = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
        waitFor(() -> shows(page, "星河彼岸"));
    }

    @Test
    public void failedLoadShowsRetryAndPullRefreshesFromServer() throws Exception {
        // The port is kept so the restarted server has the same base URL, which the stored
        // server_address preference still points at.
        int port = server.port();
        server.stop();
        deleteAll(new File(RuntimeEnvironment.getApplication().getCacheDir(), "api"));
        final Activity main = startMain(R.id.main_book_city_bt);
        final View loading = main.findViewById(R.id.view_loadingview);
        // The loading view shows both resource strings joined by a newline in one TextView, so the
        // test matches the joined text.
        final String failed = main.getString(R.string.tips_load_faild_txt) + "\n" + main.getString(R.string.tips_reload_txt);
        waitFor(() -> shows(main, failed));

        server = BookServer.start(port);
        // Clicking the loading view retries the load.
        loading.performClick();
        waitFor(() -> loading.getVisibility() == View.GONE && shows(main, "热门连载", "霓虹街角"));

        // A pull down loads the home again from the server: with it gone and no copy kept, the load fails.
        server.stop();
        deleteAll(new File(main.getCacheDir(), "api"));
        pull(main.findViewById(R.id.fragment_book_city_main_layout));
        waitFor(() -> shows(main, failed));
        // Restarted so the static server is running again for the tests after this one.
        server = BookServer.start(port);
    }

    @Test
    public void listAdRowOpensTheAdAndStaysClosed() throws Exception {
        final Activity main = startMain(R.id.main_book_city_bt);
        waitFor(() -> shows(main, "书城广告", "编辑精选"));
        List<String> shown = texts(main.getWindow().getDecorView());
        // The list ad sits between the serial section and the pick list.
        assertTrue(shown.indexOf("热门连载") < shown.indexOf("书城广告") && shown.indexOf("书城广告") < shown.indexOf("编辑精选"));
        View ad = row(main.findViewById(R.id.fragment_city_main_recyclerview), "书城广告");
        // A touch rather than performClick lets the ad's own clickable child take it.
        touch(ad);
        // The ad opens its address, the server's base URL plus /discover, as the intent data.
        assertEquals(server.baseUrl() + "/discover", shadowOf(main).getNextStartedActivity().getDataString());
        ad.findViewById(R.id.adview_close_bt).performClick();
        waitFor(() -> !shows(main, "书城广告"));
        // A freshly built MainActivity does not show the closed ad again, so the closing outlives
        // the activity.
        final Activity again = startMain(R.id.main_book_city_bt);
        waitFor(() -> shows(again, "编辑精选"));
        assertFalse(shows(again, "书城广告"));
    }

    /**
     * One gesture: down at y 10, twenty moves 60 px apart down to y 1200, then up there, with
     * event times following y so the drag lasts 1.3 s.
     */
    static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
    }

    /**
     * Deletes depth-first; listFiles returns null for a plain file or a missing path, which ends
     * the recursion, and each delete's result is ignored.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }
}
