/*
 * Exercises ChangeSourceActivity, both opened from the reader's menu and built directly from a
 * chapter intent. The helpers work in turn: tick advances the main looper by 100 ms, rows reaches
 * the inner RecyclerView, open waits for four laid-out sources, and pick taps a row and waits
 * until the screen finishes or a toast appears. Outcomes are read from ChapterFileCache and from
 * the reader's first page, which is fetched by reflection. The last test sets the shared
 * ReadSettings to landscape and restores portrait at its end.
 */
package com.nornenix.ebook.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.nornenix.ebook.app.adapter.ChapterSourceAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing a chapter's source, from the reader's menu button. */
public class ChangeSourceTest extends AppTest {

    /**
     * Idling the main looper for 100 ms runs posted and delayed tasks that fall due in that time.
     * Callers put it inside waitFor conditions so each poll also moves the clock.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView rows(ChangeSourceActivity activity) {
        return ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    private static ChangeSourceActivity open(Intent intent) throws Exception {
        final ChangeSourceActivity activity = Robolectric.buildActivity(ChangeSourceActivity.class, intent).setup().get();
        // The screen holds four sources: the current one, the recommended one and two sites.
        // Requiring four children as well means the rows are laid out, so getChildAt(row) in pick
        // finds a view.
        waitFor(() -> rows(activity).getAdapter().getItemCount() == 4 && rows(activity).getChildCount() == 4);
        return activity;
    }

    private static void pick(final ChangeSourceActivity activity, int row) throws Exception {
        // The toast record is cleared first so that a toast from an earlier pick cannot end this
        // wait at once.
        ShadowToast.reset();
        rows(activity).getChildAt(row).performClick();
        waitFor(() -> {
            tick();
            // Success finishes the screen and a failing page shows a toast, so either outcome ends
            // the wait and the caller tells them apart.
            return activity.isFinishing() || ShadowToast.getLatestToast() != null;
        });
    }

    private static String pageText(BookReadActivity reader, String chapterId) throws Exception {
        // readPageFactory is private, so it is read by reflection and its getPageContent(String,
        // int) is called for page 0. Renaming either member makes this throw instead of returning
        // text.
        Field f = BookReadActivity.class.getDeclaredField("readPageFactory");
        f.setAccessible(true);
        Object pages = f.get(reader);
        return (String) pages.getClass().getMethod("getPageContent", String.class, int.class).invoke(pages, chapterId, 0);
    }

    @Test
    public void readerChangesSourceToGbkPage() throws Exception {
        Book book = new Book();
        book.setId("1001");
        book.setName("青锋录");
        book.setAuthor("林北川");
        book.setFirstChapterId("10011");
        final BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class).putExtra("book", book)).setup().get();
        waitFor(() -> {
            tick();
            // The reader must have both the chapter bean and its first page text from the default
            // source before the menu is used.
            return reader.getChapterBean("10011") != null && pageText(reader, "10011").contains("山风吹过石阶");
        });
        reader.findViewById(R.id.read_menu_chang_source).performClick();
        // 300 ms of looper time lets the menu button's posted start of the change-source screen
        // take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ChangeSourceActivity.class.getName(), intent.getComponent().getClassName());

        ChangeSourceActivity activity = open(intent);
        // the current url first, then the recommended zip source, then the sites in the server's order
        assertEquals(Arrays.asList("1.当前源", "2.推荐源", "3.墨香书阁", "4.云阅文学"), texts(rows(activity)));

        // Row 2 is the first site. Its chapter is stored with eight-space indents and CRLF line
        // ends, with the site's name as the last paragraph.
        pick(activity, 2);
        assertTrue(activity.isFinishing());
        assertEquals("        山风吹过石阶，陆青在溪边捡到半截锈剑。\r\n        剑身上刻着两个字：青锋。\r\n"
                        + "        那一夜，他梦见有人在云端舞剑。\r\n        墨香书阁",
                ChapterFileCache.readChapter("1001", "10011"));
        // The reader must rebuild the open chapter's page from the new content; the site's name
        // appearing on it shows that it did.
        waitFor(() -> {
            tick();
            return pageText(reader, "10011").contains("墨香书阁");
        });
    }

    /** Picks from a fresh screen each time, as the reader opens it for chapter 10012. */
    @Test
    public void eachKindOfSourceAndAFailingPage() throws Exception {
        ChapterBean chapter = new ChapterBean("10012", "10011", "10013", "第二章 入山",
                server.baseUrl() + "/api/chapter?bookid=1001&chapterid=10012", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeSourceActivity.class).putExtra("bookId", "1001")
                .putExtra("bookName", "青锋录").putExtra("author", "林北川").putExtra("chapterBean", chapter);

        // a tap before the list has loaded does nothing
        ChangeSourceActivity early = Robolectric.buildActivity(ChangeSourceActivity.class, intent).create().get();
        assertEquals(1, rows(early).getAdapter().getItemCount());
        early.onItemClick(0);
        // Waiting for the load and one more tick gives a late reaction to the early tap time to
        // happen before isFinishing is checked.
        waitFor(() -> rows(early).getAdapter().getItemCount() == 4);
        tick();
        assertFalse(early.isFinishing());

        // A fresh screen is opened for every pick, and row 3 is the second site.
        pick(open(intent), 3);
        assertTrue(ChapterFileCache.readChapter("1001", "10012").startsWith("        清晨，陆青背着断剑走进山门。\r\n"));
        assertTrue(ChapterFileCache.readChapter("1001", "10012").endsWith("\r\n        云阅文学"));

        pick(open(intent), 1);
        assertTrue(ChapterFileCache.readChapter("1001", "10012").endsWith("\r\n        推荐源"));

        // a source whose page fails: a toast, the screen stays, the chapter is kept
        ChangeSourceActivity failing = open(intent);
        ((ChapterSourceAdapter) rows(failing).getAdapter()).getItem(2)
                .setUrl(server.baseUrl() + "/site/gbk/1001/99999.html");
        pick(failing, 2);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(failing.isFinishing());
        // After the failure the cache still holds what row 1 stored earlier, so a failed load
        // writes nothing.
        assertTrue(ChapterFileCache.readChapter("1001", "10012").endsWith("推荐源"));

        // the default source resets the chapter
        pick(open(intent), 0);
        assertNull(ChapterFileCache.readChapter("1001", "10012"));
    }

    @Test
    public void landscapeReadingKeepsLandscapeWithoutSwipeBack() throws Exception {
        // ReadSettings is a shared instance, so the flag is set before the screen is built, and
        // the screen reads it to request landscape.
        ReadSettings.getInstance().setPortrait(false);
        ChangeSourceActivity activity = Robolectric.buildActivity(ChangeSourceActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        long now = SystemClock.uptimeMillis();
        // In landscape the swipe-back layout must not take a down touch, which shows swipe-back is
        // off.
        assertFalse(activity.getSwipeBackLayout().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 100, 0)));
        // Portrait is put back so that later tests, which share the instance, start upright.
        ReadSettings.getInstance().setPortrait(true);
    }
}
