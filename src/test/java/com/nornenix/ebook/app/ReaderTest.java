/*
 * These Robolectric tests drive the book reader end to end. Each test opens a book through the
 * detail screen's read button, then feeds volume keys, taps at fractions of the pager, swipes and
 * menu clicks, and checks where the reader stands as a "chapterId/page" string. The until helpers
 * poll on the main looper's clock. untilLoaded also waits for the two background executors on each
 * poll. Tests share process-wide state: ReadSettings, the server address preference and the speech
 * setup. A few tests set that state back, and one copes with the speech state an earlier test
 * left.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.baidu.tts.client.SpeechError;
import com.nornenix.ebook.app.adapter.BookChapterAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookReadEndActivity;
import com.nornenix.ebook.app.ui.book.BookReadMenuView;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.ui.book.ChapterLoadExecutor;
import com.nornenix.ebook.app.ui.book.ChapterManager;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.speech.TtsPlayer;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.widget.BookPageTextView;
import com.nornenix.ebook.app.widget.ScrollPaintView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader, opened from a book's "read" button against the book-server stand-in. */
public class ReaderTest extends AppTest {

    static {
        // Book 1099: one chapter whose first page is spoken in two chunks (over 1024 bytes).
        StringBuilder text = new StringBuilder();
        // Each sentence has 15 CJK characters plus the counter. In UTF-8 that is 46 bytes for i up
        // to 9 and 47 bytes from 10 on, so the chapter text totals 9×46 + 51×47 = 2811 bytes.
        for (int i = 1; i <= 60; i++) {
            text.append("夜色沉沉，城头的火把亮起第").append(i).append("盏。");
        }
        // Passes pipe-separated lines to serveWith: one for book 1099 and one for its chapter
        // 10991, whose body is the text built above.
        serveWith("\nbook|1099|长夜|沈砚|c3|t1|连载|man|#C62828|1735000000|1,1,1|0|6.0|1|长夜\nch|1099|10991|第一章 长夜|" + text);
    }

    /** Idles the main looper, 100 ms of its clock a step, until the condition holds (10 s). */
    static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, while each step moves the looper 100 ms. With the 20 ms
        // sleep, 10 s allows up to about 500 steps, which is roughly 50 s of looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads time to post their results to the main
            // looper before the next check.
            Thread.sleep(20);
        }
    }

    /** Like until, but each step first lets the reader's background chapter loads finish, as a page takes far longer than a load. */
    static void untilLoaded(Callable<Boolean> condition) throws Exception {
        // The two countdowns run only when each executor reaches them, so the await holds this
        // step until both have. The await's result is ignored, so after 10 s the check runs
        // anyway.
        until(() -> {
            CountDownLatch done = new CountDownLatch(2);
            ChapterLoadExecutor.getInstance().execute(done::countDown);
            BookTaskExecutor.getInstance().execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            return condition.call();
        });
    }

    /**
     * Opens a book as a user would. It builds a Book with only an id and a name, clicks the detail
     * screen's read button, and builds the reader from the intent that click started. It returns
     * once a page is current and the loading layout is gone.
     */
    static BookReadActivity open(String bookId, String name) throws Exception {
        Book book = new Book();
        book.setId(bookId);
        book.setName(name);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class).putExtra("book", book)).setup().get();
        waitFor(() -> true);
        detail.findViewById(R.id.activity_book_detail_read_bt).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, read).setup().get();
        // Checked right after setup, this shows that the first page is not ready synchronously in
        // onCreate; the chapter arrives later.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.loading_layout).getVisibility());
        until(() -> page(reader) != null && reader.findViewById(R.id.loading_layout).getVisibility() != View.VISIBLE);
        return reader;
    }

    /** Drives the drawer's slide (Robolectric draws nothing, so no frame does it). */
    static boolean settled(DrawerLayout drawer) {
        // Each poll calls this, so the drawer's slide moves one step per poll until it reports
        // open.
        drawer.computeScroll();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    static BookChapter page(BookReadActivity reader) {
        RecyclerViewPager pager = reader.findViewById(R.id.book_read_listview);
        // A negative position means the pager has no current item yet, which the code maps to
        // null.
        int pos = pager.getCurrentPosition();
        return pos < 0 ? null : ((BookChapterAdapter) pager.getAdapter()).getItem(pos);
    }

    static String at(BookReadActivity reader) {
        BookChapter p = page(reader);
        // For example "10011/1" is page 1 of chapter 10011. Every position assertion in the tests
        // compares against this form.
        return p == null ? null : p.getChapterId() + "/" + p.getReadPage();
    }

    static void click(View view) {
        // Every click first lets 600 ms of looper time pass, so two clicks in a row are at least
        // that far apart. performClick returns true only when a click listener ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
    }

    static void tap(BookReadActivity reader, float fx, float fy) {
        tap(reader.findViewById(R.id.book_read_listview), fx, fy);
    }

    static void tap(View pager, float fx, float fy) {
        // The fractions scale to the pager's size. 0.5/0.5 is the centre, which toggles the menu.
        // 0.1 across is the left side, which turns back. 0.9/0.95 is bottom right, which turns
        // forward.
        float x = pager.getWidth() * fx, y = pager.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        // Down and up fall at the same point 40 ms apart with no move in between, so the gesture
        // reads as a tap, not a swipe.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void key(BookReadActivity reader, int code) {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** First chapter, text from the server, preload, tap zones, keys, chapters, end. */
    @Test
    public void readsAndTurnsPages() throws Exception {
        BookReadActivity reader = open("1001", "青锋录");
        BookChapter first = page(reader);
        assertEquals("10011/1", at(reader));
        assertEquals("第一章 断剑", first.getChapterName());
        assertTrue(first.getValues().get(0).toString().contains("山风吹过石阶"));
        assertTrue(texts(reader.findViewById(R.id.book_read_listview)).contains("第一章 断剑"));
        // A fresh ChapterManager sees the next chapter's pages, so the preload must have stored
        // them somewhere any instance can read.
        until(() -> new ChapterManager().getPages("10012") != null);
        // If chapter one has more than one page, the next turn stays in it at "10011/2". If it has
        // a single page, the next turn goes to "10012/1".
        String second = first.getAllPage() > 1 ? "10011/2" : "10012/1";

        // Volume down turns forward and volume up turns back.
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        until(() -> second.equals(at(reader)));
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        until(() -> "10011/1".equals(at(reader)));
        tap(reader, 0.9f, 0.95f);
        until(() -> second.equals(at(reader)));
        tap(reader, 0.1f, 0.5f);
        until(() -> "10011/1".equals(at(reader)));

        BookReadMenuView menu = reader.findViewById(R.id.read_book_menu_view);
        // A centre tap opens the menu. The chapter buttons below are clicked while it stays open.
        tap(reader, 0.5f, 0.5f);
        assertTrue(menu.isShowing());
        click(reader.findViewById(R.id.book_read_menu_next_chapter));
        until(() -> "10012/1".equals(at(reader)));
        click(reader.findViewById(R.id.book_read_menu_last_chapter));
        until(() -> "10011/1".equals(at(reader)));
        click(reader.findViewById(R.id.book_read_menu_next_chapter));
        until(() -> "10012/1".equals(at(reader)));
        click(reader.findViewById(R.id.book_read_menu_next_chapter));
        until(() -> "10013/1".equals(at(reader)));
        tap(reader, 0.5f, 0.5f);
        assertFalse(menu.isShowing());
        // This starts on page 1 of the last chapter and presses once per page. With 2 pages, the
        // first press reaches page 2 and the second goes past the end, which starts the end
        // screen.
        for (int i = page(reader).getAllPage(); i > 0; i--) {
            key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(BookReadEndActivity.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    /** A chapter that fails to load shows the failed panel; reload then shows it. */
    @Test
    public void failedChapterReloads() throws Exception {
        // The current address is kept so it can be restored before the reload.
        String address = PreferenceUtils.getInstance().getString("server_address", "");
        Book book = new Book();
        book.setId("1002");
        book.setName("星河彼岸");
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class).putExtra("book", book)).setup().get();
        waitFor(() -> true);
        detail.findViewById(R.id.activity_book_detail_read_bt).performClick();
        // The address is switched after the read click but before the reader is built, so only the
        // reader's chapter fetch goes to the unreachable local address.
        PreferenceUtils.getInstance().putString("server_address", "http://127.0.0.1:9");
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The pager still gets a current item for the chapter that failed, so page() is not null
        // here.
        until(() -> page(reader) != null);
        View failed = reader.findViewById(R.id.item_read_error_layout);
        assertEquals(View.VISIBLE, failed.getVisibility());
        // Restoring the address before the reload click lets the reload reach the server.
        PreferenceUtils.getInstance().putString("server_address", address);
        click(reader.findViewById(R.id.item_read_error_reload_bt));
        until(() -> page(reader).getValues().toString().contains("警报声"));
        assertEquals("10021/1", at(reader));
    }

    /** Reload drops the chapter's cache; a broken chapter is reported once, at most once each 30 s. */
    @Test
    public void reloadAndReport() throws Exception {
        BookReadActivity reader = open("1003", "霓虹街角");
        // Writes bad text into the file cache for the open chapter. The reload must then show the
        // server's text, not this cached text.
        ChapterFileCache.saveChapter("1003", "10031", "坏掉的缓存");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.read_menu_reload_chapter));
        until(() -> page(reader) != null && page(reader).getValues().get(0).toString().contains("凌晨两点"));

        // The count is taken after the reload, so it includes only the reports this test makes.
        int before = server.reports().size();
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.read_menu_report_failed));
        // A report for the current chapter reaches the server as "error|1003|10031".
        until(() -> server.reports().contains("error|1003|10031"));
        click(reader.findViewById(R.id.book_read_menu_next_chapter));
        until(() -> "10032/1".equals(at(reader)));
        tap(reader, 0.5f, 0.5f);
        // These two clicks on chapter 10032 are only 600 ms apart. The latest toast must be the
        // too-soon message.
        click(reader.findViewById(R.id.read_menu_report_failed));
        click(reader.findViewById(R.id.read_menu_report_failed));
        assertEquals("refused as too soon, not taken as reported", reader.getString(R.string.tips_couple_back_txt),
                ShadowToast.getTextOfLatestToast());
        // A real second between two passes gives any late report request time to arrive. The count
        // must then be before + 1, the single report for 10031, so neither click on 10032 was
        // sent.
        waitFor(() -> true);
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(before + 1, server.reports().size());
    }

    /** The drawer's chapter list (sorted either way) and bookmarks jump; a bookmark marks the page. */
    @Test
    public void drawerAndBookmarks() throws Exception {
        BookReadActivity reader = open("1004", "长安旧梦");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.read_menu_more));
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Adds a bookmark on page 10041/1, which later marks that page as bookmarked.
        click(pop.findViewById(R.id.view_readmenu_popview_add_bookmark));
        click(reader.findViewById(R.id.book_read_menu_novel_list_bt));
        DrawerLayout drawer = reader.findViewById(R.id.drawer_layout);
        until(() -> settled(drawer));
        ViewGroup box = reader.findViewById(R.id.novel_dirs_fragment_container);
        // The container's first child is the chapter list, and this book has three chapters.
        until(() -> box.getChildCount() > 0 && ((ListView) box.getChildAt(0)).getCount() == 3);
        // This reverses the list order. The check accepts the reversal through either the
        // adapter's first item or the first text shown.
        click(reader.findViewById(R.id.novel_dirs_actionbar_collection));
        ListView chapters = (ListView) box.getChildAt(0);
        until(() -> "第三章 长安".equals(chapters.getItemAtPosition(0).toString())
                || texts(chapters).indexOf("第三章 长安") == 0);
        // After reversal, position 0 is the last chapter, so the reader jumps to 10043/1.
        chapters.performItemClick(null, 0, 0);
        until(() -> "10043/1".equals(at(reader)));

        click(reader.findViewById(R.id.book_read_menu_novel_list_bt));
        until(() -> settled(drawer));
        click(reader.findViewById(R.id.novel_dirs_tab_bookmark_layout));
        // Opening the bookmark tab adds a second list, holding the one bookmark.
        until(() -> box.getChildCount() > 1 && ((ListView) box.getChildAt(1)).getCount() == 1);
        ((ListView) box.getChildAt(1)).performItemClick(null, 0, 0);
        until(() -> "10041/1".equals(at(reader)));
        // Back on the bookmarked page, the popup's add-bookmark view shows as selected.
        assertTrue(pop.findViewById(R.id.view_readmenu_popview_add_bookmark).isSelected());
    }

    /** Auto reading pages on at the stored speed, stops at the end and is refused there. */
    @Test
    public void autoRead() throws Exception {
        // A frame every 16 ms of looper time lets the scroll overlay advance once per frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ReadSettings.getInstance().setAutoReadSpeed(20);
        BookReadActivity reader = open("1005", "边城烽火");
        // Waits until the preload of 10052 is done, including the executors' work, before auto
        // read starts.
        untilLoaded(() -> new ChapterManager().getPages("10052") != null);
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.book_read_menu_auto_read_bt));
        // This time is measured on the looper clock that until advances, not on wall time.
        long start = SystemClock.uptimeMillis();
        View scroll = ReaderSettingsTest.find(reader.getWindow().getDecorView(), ScrollPaintView.class);
        assertEquals(View.VISIBLE, scroll.getVisibility());
        // Auto reading keeps the screen on.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        untilLoaded(() -> scroll.getVisibility() == View.GONE);
        // Two page turns, each after a whole scroll of the 470 px overlay at 20 px a 16 ms frame (about 380 ms).
        long took = SystemClock.uptimeMillis() - start;
        // 470 / 20 rounds up to 24 frames, and 24 × 16 = 384 ms per page. Two pages take 768 ms,
        // which is above the 700 floor.
        assertTrue("took " + took, took >= 700 && took < 2000);
        // Two turns from 10051/1 land on 10053/1, where auto read stops and the overlay hides.
        assertEquals("10053/1", at(reader));
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clearing toasts first makes the refusal below the latest toast.
        ShadowToast.reset();
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.book_read_menu_auto_read_bt));
        assertEquals(reader.getString(R.string.book_auto_read_stop_last_page_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, scroll.getVisibility());
    }

    /** Read aloud speaks the page and turns it; speed, focus pause and resume, voice, exit. */
    @Test
    public void readAloud() throws Exception {
        BookReadActivity reader = open("1006", "春日来信");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.book_read_menu_read_aloud_bt));
        waitFor(() -> true);
        // While reading aloud, a centre tap shows the speech menu.
        tap(reader, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_menu_speech_layout).getVisibility());
        SeekBar speed = reader.findViewById(R.id.read_menu_speech_speed_seek);
        speed.setProgress(9);
        // setProgress does not call onStopTrackingTouch, so the test calls it so the reader acts
        // on the new speed.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // The listener the reader gave with its focus request is taken out and fed focus changes
        // directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) reader.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Seven real seconds with the page unchanged show that speaking stayed paused after the
        // transient loss.
        Thread.sleep(7000);
        waitFor(() -> true);
        assertEquals("10061/1", at(reader));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus resumes speech, and finishing the page turns it.
        until(() -> "10062/1".equals(at(reader)));
        click(reader.findViewById(R.id.book_read_menu_readaloud_women));
        until(() -> "10063/1".equals(at(reader)));
        // Exiting read aloud shows its message. Volume keys then turn pages again.
        click(reader.findViewById(R.id.book_read_menu_readaloud_logout));
        assertEquals(reader.getString(R.string.book_voice_is_exit_txt), ShadowToast.getTextOfLatestToast());
        key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        until(() -> "10062/1".equals(at(reader)));
    }

    /** Read aloud: after a speed change or an engine error the rest of a long page is spoken, its last chunk too. */
    @Test
    @SuppressWarnings("unchecked")
    public void speedChangeKeepsALongPagesLastChunk() throws Exception {
        BookReadActivity reader = open("1099", "长夜");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.book_read_menu_read_aloud_bt));
        waitFor(() -> true);
        // The confirm dialog is answered only if it is showing. This lets the test pass whether or
        // not speech was set up earlier.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // Speech was set up by an earlier test: the reader asks before it speaks.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        }
        // speechChunks is private, so reflection is used. The list is read once, so the later
        // checks see changes only while the reader keeps this same list object.
        Field field = BookReadActivity.class.getDeclaredField("speechChunks");
        field.setAccessible(true);
        List<String> chunks = (List<String>) field.get(reader);
        waitFor(() -> chunks.size() == 2);
        // The last 20 characters of the second chunk mark the end of the long page.
        String end = chunks.get(1).substring(chunks.get(1).length() - 20);
        tap(reader, 0.5f, 0.5f);
        SeekBar speed = reader.findViewById(R.id.read_menu_speech_speed_seek);
        speed.setProgress(9);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // After the text is split again for the new speed, the last chunk must still end with the
        // page's tail.
        assertTrue(!chunks.isEmpty() && chunks.get(chunks.size() - 1).endsWith(end));
        // An engine error is sent to the player directly. The remaining chunks must again keep the
        // tail.
        TtsPlayer.getInstance().onError("0", new SpeechError(-2, "engine busy"));
        waitFor(() -> true);
        assertTrue(!chunks.isEmpty() && chunks.get(chunks.size() - 1).endsWith(end));
        // Leaves read aloud so later tests start without it.
        click(reader.findViewById(R.id.book_read_menu_readaloud_logout));
    }

    /** Read aloud: a voice picked while nothing waits to be spoken ends read aloud with a message. */
    @Test
    public void voiceWithNothingToSpeakStops() throws Exception {
        BookReadActivity reader = open("1006", "春日来信");
        // performClick ignores visibility, so the voice button is clicked without opening the menu
        // or starting read aloud.
        click(reader.findViewById(R.id.book_read_menu_readaloud_women));
        until(() -> reader.getString(R.string.book_recode_tts_failed_stop_txt).equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static View pop(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Swipes turn pages; on the last page, the end screen. */
    @Test
    public void swipes() throws Exception {
        BookReadActivity reader = open("1007", "雨夜谜案");
        View pager = reader.findViewById(R.id.book_read_listview);
        // Targets for five successive swipes. The empty string is the swipe past the last page,
        // which leads to the end screen.
        for (String to : new String[]{"10072/1", "10071/1", "10072/1", "10073/1", ""}) {
            // A positive step moves the finger rightward, which turns back. Only the swipe to
            // 10071/1 uses it.
            float step = to.equals("10071/1") ? 0.1f : -0.1f;
            for (int i = 0; i < 7; i++) {
                // Seven events 10 ms apart, down first and up last. With step -0.1, x runs from
                // 0.8 to 0.2 of the width, a swipe across 60% of the pager at y 99.
                pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, pager.getWidth() * (0.5f + step * (i - 3)), 99, 0));
            }
            // No wait is needed for the final swipe; the end screen is checked afterwards.
            until(() -> to.isEmpty() || to.equals(at(reader)));
        }
        assertEquals(BookReadEndActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    /** Bookmark edit mode; comments, share, feedback. */
    @Test
    public void bookmarkEditCommentsShareFeedback() throws Exception {
        BookReadActivity reader = open("1001", "青锋录");
        tap(reader, 0.5f, 0.5f);
        click(reader, R.id.read_menu_more);
        click(pop(R.id.view_readmenu_popview_add_bookmark));
        click(reader, R.id.book_read_menu_novel_list_bt);
        until(() -> settled(reader.findViewById(R.id.drawer_layout)));
        click(reader, R.id.novel_dirs_tab_bookmark_layout);
        ViewGroup box = reader.findViewById(R.id.novel_dirs_fragment_container);
        until(() -> box.getChildCount() > 1 && ((ListView) box.getChildAt(1)).getCount() == 1);
        // On the bookmark tab, this button switches to edit mode. Clicking the only bookmark then
        // removes it, so the list count drops to 0.
        click(reader, R.id.novel_dirs_actionbar_collection);
        ((ListView) box.getChildAt(1)).performItemClick(null, 0, 0);
        until(() -> ((ListView) box.getChildAt(1)).getCount() == 0);

        tap(reader, 0.5f, 0.5f);
        click(reader, R.id.read_menu_comment_bt);
        // The comments dialog must show text served for this book.
        until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("断剑的设定"));
        click(reader, R.id.read_menu_more);
        click(pop(R.id.view_readmenu_popview_share));
        // The started intent carries the share intent inside EXTRA_INTENT, as a chooser intent
        // does.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我正在读《青锋录》，推荐给你", share.getStringExtra(Intent.EXTRA_TEXT));
        click(reader, R.id.read_menu_more);
        click(pop(R.id.view_readmenu_popview_back_error));
        Uri url = shadowOf(reader).getNextStartedActivity().getData();
        // The feedback page opens under the server's base URL. Its content parameter names the
        // book and chapter 10011, with any text in the brackets.
        assertTrue(url.toString().startsWith(server.baseUrl() + "/feedback")
                && url.getQueryParameter("content").matches("《青锋录》（.+）章节10011内容有误"));
    }

    /** Screen on 3 min from the last touch; brightness; battery. */
    @Test
    public void screenBrightnessBattery() throws Exception {
        ReadSettings.getInstance().setScreenCloseMode(1);
        BookReadActivity reader = open("1002", "星河彼岸");
        WindowManager.LayoutParams window = reader.getWindow().getAttributes();
        // Two minutes pass before the touch, then two more. That is four minutes since opening but
        // two since the touch, so the screen is still kept on. One more minute makes three since
        // the touch, and the flag clears.
        ShelfTest.pass(120000);
        // The touch goes to the activity itself at 1,1. It only resets the screen timer and is not
        // a pager tap.
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShelfTest.pass(120000);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShelfTest.pass(60000);
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tap(reader, 0.5f, 0.5f);
        SeekBar bar = reader.findViewById(R.id.read_menu_brightness_seek);
        // Progress 153 out of 255 is 153 / 255 = 0.6 brightness.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 153, true);
        assertEquals(0.6f, window.screenBrightness, 0.01f);

        View footer = ReaderSettingsTest.find(reader.findViewById(R.id.book_read_listview), BookPageTextView.class);
        // The flag is cleared first, so only a redraw after the battery broadcast satisfies the
        // wait.
        shadowOf(footer).clearWasInvalidated();
        reader.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        waitFor(() -> shadowOf(footer).wasInvalidated());
    }

    /** Smooth-paging auto read turns the pager to the end, then gives the page mode back. */
    @Test
    public void autoReadSmoothPaging() throws Exception {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ReadSettings.getInstance().setAutoReadSpeed(20);
        // Auto read type 1 and page mode 1 are set before opening, so this run takes the
        // smooth-paging path.
        ReadSettings.getInstance().setAutoReadType(1);
        ReadSettings.getInstance().setPageMode(1);
        BookReadActivity reader = open("1008", "花开半夏");
        untilLoaded(() -> new ChapterManager().getPages("10082") != null);
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.book_read_menu_auto_read_bt));
        View scroll = ReaderSettingsTest.find(reader.getWindow().getDecorView(), ScrollPaintView.class);
        until(() -> scroll.getVisibility() == View.VISIBLE);
        // While auto reading, page mode is 0.
        assertEquals(0, ReadSettings.getInstance().getPageMode());
        untilLoaded(() -> scroll.getVisibility() == View.GONE);
        assertEquals("10083/1", at(reader));
        // At the end, auto read gives page mode 1 back.
        assertEquals(1, ReadSettings.getInstance().getPageMode());
        // Page mode and auto read type are reset for later tests. The speed of 20 stays set.
        ReadSettings.getInstance().setPageMode(0);
        ReadSettings.getInstance().setAutoReadType(0);
    }
}
