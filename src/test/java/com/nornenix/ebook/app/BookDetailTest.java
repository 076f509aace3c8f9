/*
 * Tests BookDetailActivity opened the way a user reaches it. fromCity launches MainActivity, opens
 * the book-city tab, scrolls its list to the row whose item is the Book with the given id and
 * clicks it, returning the intent the app started. open() builds the detail activity from that
 * intent and waits for its loading view to go. The static block adds three native ads to the
 * server data, plus three books by one author with a chapter each and a comment on book 1001 for
 * each of them. The field main keeps the MainActivity controller so tests can switch tabs, read
 * the shelf fragment and deliver new intents.
 */
package com.nornenix.ebook.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookNovelDirActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.ui.fragment.ShelfFragment;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.widget.StarBar;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book detail screen, opened from the book city. */
public class BookDetailTest extends AppTest {

    static {
        // 1001's author gets three more books and 1001 two more comments, so the "more" rows have work; native ads on.
        String extra = "\nad|native1|true|72|原生一|/discover\nad|native2|true|72|原生二|/discover\nad|native3|true|72|原生三|/discover";
        // Pass i adds book 110i, its chapter 110i1, and comment 60i on book 1001; for i = 2 that
        // is book 1102, chapter 11021 and comment 602.
        for (int i = 1; i <= 3; i++) {
            extra += "\nbook|110" + i + "|剑谱" + i + "|林北川|c1|t1|连载|man|#2E7D32|1700000000|1,1,1|0|6.0|1|剑谱第" + i + "卷"
                    + "\nch|110" + i + "|110" + i + "1|第一章|正文" + "\ncomment|1001|60" + i + "|1735620000000|1|读者" + i + "|评论" + i;
        }
        serveWith(extra);
    }

    private ActivityController<MainActivity> main;

    /** Launches the app, opens the book city tab and clicks the book's row: the intent the app builds. */
    private Intent fromCity(String id) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The controller is kept in main so a test can later reach the same MainActivity.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main.get().findViewById(R.id.main_book_city_bt).performClick();
        // position() returns -1 until the home list and its adapter exist and hold the book.
        waitFor(() -> position(id) >= 0);
        RecyclerView list = main.get().findViewById(R.id.fragment_city_main_recyclerview);
        // Only positions that are laid out have a view holder, so the list is scrolled there first
        // and the test waits for the holder.
        list.scrollToPosition(position(id));
        waitFor(() -> list.findViewHolderForAdapterPosition(position(id)) != null);
        list.findViewHolderForAdapterPosition(position(id)).itemView.performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private int position(String id) {
        RecyclerView list = main.get().findViewById(R.id.fragment_city_main_recyclerview);
        // The list is null before the fragment's view exists. Items that are not a Book, such as
        // section rows, are skipped, and the first Book with the id wins.
        BaseRecyclerAdapter<?> adapter = list == null ? null : (BaseRecyclerAdapter<?>) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Book && id.equals(((Book) adapter.getItem(i)).getId())) {
                return i;
            }
        }
        return -1;
    }

    /** Builds the detail screen the intent names and waits until it has loaded its book. */
    private static BookDetailActivity open(Intent intent) throws Exception {
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        // A loaded book hides the loading view; a failed load would leave it shown and make
        // waitFor time out.
        waitFor(() -> d.findViewById(R.id.view_loadingview).getVisibility() == View.GONE);
        return d;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView.Adapter<?> adapter(android.app.Activity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter();
    }

    /** Clicks after the screen's double-click guard (SafeClickListener, 500 ms) has passed. */
    private static Intent click(BookDetailActivity d, int id) throws Exception {
        // 600 ms is past the 500 ms guard; the returned next started intent is null when the click
        // started no activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        d.findViewById(id).performClick();
        waitFor(() -> true);
        return shadowOf(d).getNextStartedActivity();
    }

    private static void clickRow(BookDetailActivity d, int listId, int position) throws Exception {
        RecyclerView list = d.findViewById(listId);
        // No scrolling happens here, so the position must already be inside the laid-out range.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static RecyclerView find(View v) {
        // Depth-first, without descending into a RecyclerView; returns the first RecyclerView in
        // child order, or null.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof RecyclerView) && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return v instanceof RecyclerView ? (RecyclerView) v : null;
    }

    private static int icon(BookDetailActivity d) {
        ImageView icon = (ImageView) ((ViewGroup) d.findViewById(R.id.activity_book_detail_add_shelf_bt)).getChildAt(0);
        // The shelf button's first child is its icon, and the shadow reports which drawable
        // resource built it, so the state can be compared with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheBookAndCountsOneViewADay() throws Exception {
        Intent intent = fromCity("1006");
        BookDetailActivity d = open(intent);
        List<String> shown = texts(d.getWindow().getDecorView());
        for (String s : new String[]{"春日来信", "作者：苏晚", "类别：言情", "状态：完结", "9.0分", "第三章 重逢",
                "一封迟到十年的信，让两个陌生人在春天重逢。"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // A 9.0 score shows as a mark of 4 stars, checked within half a star.
        assertEquals(4f, ((StarBar) d.findViewById(R.id.activity_book_detail_starbar)).getStarMark(), 0.5f);
        // The blurred cover is set asynchronously, after the text.
        waitFor(() -> ((ImageView) d.findViewById(R.id.book_detail_content_bulr_layout)).getDrawable() != null);
        waitFor(() -> server.hits("1006") == 1);
        // Opening the same book a second time in the day adds no hit; a real second of sleep plus
        // an idle lets any request finish before the count is checked again.
        open(intent);
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(1, server.hits("1006"));
    }

    @Test
    public void failedLoadShowsRetryAndRetryLoads() throws Exception {
        Intent intent = fromCity("1003");
        // Set after fromCity, so the home list still loads but the detail request cannot connect
        // to port 1.
        PreferenceUtils.getInstance().putString("server_address", "http://127.0.0.1:1");
        BookDetailActivity d = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        View loading = d.findViewById(R.id.view_loadingview);
        waitFor(() -> texts(loading).toString().contains("加载失败"));
        // With the address restored, clicking the loading view retries and loads the book.
        PreferenceUtils.getInstance().putString("server_address", server.baseUrl());
        loading.performClick();
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals("霓虹街角", text(d, R.id.activity_book_detail_name_txt));
    }

    @Test
    public void shelfButtonReadAndGoToShelf() throws Exception {
        // Clears the shelf so book 1001 starts off it and the button shows the add icon.
        DataSupport.deleteAll(CollectBook.class);
        BookDetailActivity d = open(fromCity("1001"));
        View shelfTab = main.get().findViewById(R.id.main_book_shelf_bt);
        // The shelf fragment is found by its class name used as the tag.
        View shelf = main.get().getSupportFragmentManager().findFragmentByTag(ShelfFragment.class.getName()).getView();
        assertEquals(R.drawable.bd_addbs, icon(d));
        click(d, R.id.activity_book_detail_add_shelf_bt);
        assertTrue(texts(d.findViewById(R.id.activity_book_detail_add_shelf_bt)).contains("移出书架"));
        assertEquals(R.drawable.bd_removebs, icon(d));
        shelfTab.performClick();
        // After the tab switch the shelf fragment lists the added book.
        waitFor(() -> texts(shelf).contains("青锋录"));
        click(d, R.id.activity_book_detail_add_shelf_bt);
        assertTrue(texts(d.findViewById(R.id.activity_book_detail_add_shelf_bt)).contains("加入书架"));
        // Removing the book deletes its CollectBook row.
        assertNull(new BookShelfManager().getCollectBook("1001"));
        waitFor(() -> !texts(shelf).contains("青锋录"));

        Intent read = click(d, R.id.activity_book_detail_read_bt);
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", ((Book) read.getSerializableExtra("book")).getId());

        // Switches main back to the book city first, so selecting the shelf tab afterwards is a
        // change the test can see.
        main.get().findViewById(R.id.main_book_city_bt).performClick();
        Intent toShelf = click(d, R.id.book_detail_to_shelf_view);
        assertTrue(d.isFinishing());
        // The to-shelf button finishes the detail screen; delivering its intent to MainActivity as
        // a new intent selects the shelf tab.
        main.newIntent(toShelf);
        waitFor(() -> shelfTab.isSelected());
    }

    @Test
    public void recommendWhileLoggedOutAsksToLogIn() throws Exception {
        BookDetailActivity d = open(fromCity("1007"));
        // Logged out after loading, the recommend click opens LoginActivity and sends nothing to
        // the server.
        UserManager.getInstance().logout(d);
        Intent login = click(d, R.id.activity_book_detail_recommend_bt);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, server.recommends("1007"));
    }

    @Test
    public void recommendSpendsATicketUntilNoneIsLeft() throws Exception {
        BookDetailActivity d = open(fromCity("1005"));
        // Logs this account in through UserManager while the detail screen is open. The first
        // recommend starts no activity and spends the account's ticket, leaving zero; the second
        // gets the shortage toast and the book keeps one recommend.
        UserManager.getInstance().login("bookworm", "worm8888");
        waitFor(() -> UserManager.getInstance().isLogin());
        assertNull(click(d, R.id.activity_book_detail_recommend_bt));
        waitFor(() -> "推荐成功，本书已获1张推荐票".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.tickets("bookworm"));

        click(d, R.id.activity_book_detail_recommend_bt);
        waitFor(() -> "推荐票不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.recommends("1005"));
    }

    @Test
    public void ratesByStars() throws Exception {
        BookDetailActivity d = open(fromCity("1008"));
        // The score dialog opens with no stars set, and submitting it then keeps the dialog
        // showing.
        click(d, R.id.activity_book_detail_starbar_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.widget_score_submit_bt).performClick();
        assertTrue("no stars, nothing sent", dialog.isShowing());
        ((StarBar) dialog.findViewById(R.id.widget_score_starbar)).setStarMark(4);
        // With 4 stars set, submit closes the dialog and thanks the user with a toast.
        dialog.findViewById(R.id.widget_score_submit_bt).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("感谢您的评分", ShadowToast.getTextOfLatestToast());
        // Reopening the dialog shows the 4 stars given before.
        click(d, R.id.activity_book_detail_starbar_layout);
        assertEquals(4f, ((StarBar) ShadowDialog.getLatestDialog().findViewById(R.id.widget_score_starbar)).getStarMark(), 0f);
    }

    @Test
    public void showsThreeCommentsAndTheFullList() throws Exception {
        BookDetailActivity d = open(fromCity("1001"));
        // The comment adapter may still be null while loading; the detail page shows three
        // comments.
        waitFor(() -> adapter(d, R.id.book_detail_comment_recyclerview) != null
                && adapter(d, R.id.book_detail_comment_recyclerview).getItemCount() == 3);
        waitFor(() -> texts(d.findViewById(R.id.book_detail_comment_recyclerview)).contains("断剑的设定很有味道，期待后续。"));
        // The more row opens a dialog whose RecyclerView holds the full list of five.
        click(d, R.id.comment_more_layout);
        RecyclerView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertTrue(texts(list).contains("扫落叶那段写得真好。"));
    }

    @Test
    public void otherBooksAndChapterDirectory() throws Exception {
        BookDetailActivity d = open(fromCity("1001"));
        // The author's other books show three rows collapsed and four expanded; the more text
        // flips each time.
        RecyclerView.Adapter<?> authors = adapter(d, R.id.book_detail_author_recyclerView);
        assertEquals(3, authors.getItemCount());
        click(d, R.id.book_detail_author_book_more_layout);
        assertEquals(4, authors.getItemCount());
        assertEquals("收起", text(d, R.id.book_detail_author_book_more_txt));
        click(d, R.id.book_detail_author_book_more_layout);
        assertEquals(3, authors.getItemCount());
        clickRow(d, R.id.book_detail_author_recyclerView, 0);
        assertEquals("星河彼岸", text(open(shadowOf(d).getNextStartedActivity()), R.id.activity_book_detail_name_txt));

        // The recommend list's texts form a set of four distinct values.
        Set<String> first = new HashSet<>(texts(d.findViewById(R.id.book_detail_recommend_recyclerView)));
        assertEquals(4, first.size());
        Set<String> next = first;
        // Refreshes up to twenty times and stops at the first set that differs; the asserts below
        // fail if all twenty showed the same four.
        for (int i = 0; i < 20 && next.equals(first); i++) {
            click(d, R.id.book_detail_other_refresh);
            next = new HashSet<>(texts(d.findViewById(R.id.book_detail_recommend_recyclerView)));
        }
        assertEquals(4, next.size());
        assertFalse(next.equals(first));
        clickRow(d, R.id.book_detail_recommend_recyclerView, 0);
        // The name is read after the click, from the first text of the recommend list, and the
        // opened page must show it.
        String name = texts(d.findViewById(R.id.book_detail_recommend_recyclerView)).get(0);
        assertEquals(name, text(open(shadowOf(d).getNextStartedActivity()), R.id.activity_book_detail_name_txt));

        // The newest-chapter row opens the chapter directory with the same Book.
        Intent dir = click(d, R.id.book_detail_new_chapter_layout);
        assertEquals(BookNovelDirActivity.class.getName(), dir.getComponent().getClassName());
        assertEquals("1001", ((Book) dir.getSerializableExtra("book")).getId());
    }

    @Test
    public void cachesTheBookUnlessTheShelfIsFull() throws Exception {
        DataSupport.deleteAll(CollectBook.class);
        // Fills the shelf to MAX_SHELF_BOOKS with rows that only carry an id, so caching must
        // refuse.
        for (int i = 0; i < BookShelfManager.MAX_SHELF_BOOKS; i++) {
            CollectBook b = new CollectBook();
            b.setCollectId("x" + i);
            b.save();
        }
        BookDetailActivity d = open(fromCity("1004"));
        click(d, R.id.activity_book_detail_cache_bt);
        assertEquals("书架已满，最多只能收藏100本书", ShadowToast.getTextOfLatestToast());
        // Half a second of real time plus an idle gives any started download the chance to run
        // before the test checks that no chapter was stored.
        Thread.sleep(500);
        waitFor(() -> true);
        assertFalse(ChapterFileCache.hasChapter("1004", "10041"));

        // Deleting one row frees a slot. Caching then adds the book to the shelf, stores chapters
        // 10041 and 10043 and flips the shelf button.
        DataSupport.deleteAll(CollectBook.class, "collectId = ?", "x0");
        click(d, R.id.activity_book_detail_cache_bt);
        waitFor(() -> new BookShelfManager().getCollectBook("1004") != null);
        assertTrue(ChapterFileCache.hasChapter("1004", "10041") && ChapterFileCache.hasChapter("1004", "10043"));
        assertTrue(texts(d.findViewById(R.id.activity_book_detail_add_shelf_bt)).contains("移出书架"));
        // Empties the shelf so later tests do not start with a full one.
        DataSupport.deleteAll(CollectBook.class);
    }

    @Test
    public void nativeAdListShowsAndFollowsTheScreen() throws Exception {
        // The controller is kept to drive the detail screen's lifecycle.
        ActivityController<BookDetailActivity> c = Robolectric.buildActivity(BookDetailActivity.class, fromCity("1003")).setup();
        RecyclerView list = c.get().findViewById(R.id.book_detail_native_recyclerView);
        // Three child views mean the three native ads are shown.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.book_detail_adlist_layout).getVisibility());
        assertTrue(texts(list).containsAll(Arrays.asList("原生一", "原生二", "原生三")));
        View ad = list.getChildAt(2);
        // Pausing disables the ad view, resuming enables it again, and destroying the screen hides
        // it.
        c.pause();
        assertFalse(ad.isEnabled());
        c.resume();
        assertTrue(ad.isEnabled() && ad.getVisibility() == View.VISIBLE);
        c.pause().stop().destroy();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void shareAndFeedback() throws Exception {
        BookDetailActivity d = open(fromCity("1002"));
        Intent share = click(d, R.id.activity_book_detail_share_bt);
        // Share starts a chooser whose wrapped intent carries the book's title in EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("我正在读《星河彼岸》，推荐给你",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Uri feedback = click(d, R.id.activity_book_detail_error_bt).getData();
        // The feedback intent's data is the server's base URL plus /feedback before the query,
        // with the book's title in the content parameter.
        assertEquals(server.baseUrl() + "/feedback", feedback.toString().split("\\?")[0]);
        assertEquals("《星河彼岸》问题反馈", feedback.getQueryParameter("content"));
    }
}
