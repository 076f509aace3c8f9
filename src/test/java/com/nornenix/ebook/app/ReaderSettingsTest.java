/*
 * Tests the reader's menu settings, using ReaderTest helpers to open books, tap screen fractions,
 * click views, press keys and poll with until. Positions are compared as the strings that at
 * returns. page returns a BookChapter that is compared by identity, so a new object shows that the
 * chapter was laid out again. The tests cover page modes, colours, night and eye shield, font size
 * and face, spacing, the separate settings screen, caching to the shelf, orientation and leaving
 * an unshelved book. ThemeManager, ReadSettings and the database are read directly to check what a
 * click changed.
 */
package com.nornenix.ebook.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.net.manager.DownloadDirManager;
import com.nornenix.ebook.app.ui.book.BookMoreSetActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterFileCache;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.ui.book.ThemeManager;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static com.nornenix.ebook.app.ReaderTest.at;
import static com.nornenix.ebook.app.ReaderTest.click;
import static com.nornenix.ebook.app.ReaderTest.key;
import static com.nornenix.ebook.app.ReaderTest.open;
import static com.nornenix.ebook.app.ReaderTest.page;
import static com.nornenix.ebook.app.ReaderTest.tap;
import static com.nornenix.ebook.app.ReaderTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's modes, looks, settings screen, caching and leaving. */
public class ReaderSettingsTest extends AppTest {

    /**
     * Relies on findViewById's generic return type; a view of another type fails with a cast error
     * at the call.
     */
    static ViewGroup group(BookReadActivity reader, int id) {
        return reader.findViewById(id);
    }

    /**
     * Depth-first search that checks view itself first, then each child in order, and returns the
     * first instance of cls; it returns null when there is none.
     */
    static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop before any
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Horizontal pager, vertical scroll with chapter header, page curl. */
    @Test
    public void pageModes() throws Exception {
        BookReadActivity reader = open("1005", "边城烽火");
        RecyclerViewPager pager = reader.findViewById(R.id.book_read_listview);
        assertEquals(RecyclerViewPager.ScrollType.horizontal, pager.getViewPagerType());
        tap(reader, 0.5f, 0.5f);
        // In the mode group, child 1 switches to vertical scrolling and child 2, used below,
        // switches to the page curl.
        click(group(reader, R.id.read_menu_mode_group).getChildAt(1));
        until(() -> pager.getVisibility() == View.VISIBLE && page(reader) != null);
        assertEquals(RecyclerViewPager.ScrollType.vertical, pager.getViewPagerType());
        // Vertical mode puts the chapter title into the page text.
        assertTrue(texts(reader.getWindow().getDecorView()).contains("第一章 残图"));
        tap(reader, 0.5f, 0.5f);
        click(group(reader, R.id.read_menu_mode_group).getChildAt(2));
        until(() -> pager.getVisibility() == View.VISIBLE && page(reader) != null);
        View curl = find(reader.getWindow().getDecorView(), PageView.class);
        assertEquals(View.VISIBLE, curl.getVisibility());
        // The expected position depends on the page count. With more than one page, volume down
        // moves to "10051/2"; otherwise it moves to "10052/1".
        String next = page(reader).getAllPage() > 1 ? "10051/2" : "10052/1";
        key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        until(() -> next.equals(at(reader)));
    }

    /** Background, night mode and font size change the page. */
    @Test
    public void themesAndFontSize() throws Exception {
        BookReadActivity reader = open("1006", "春日来信");
        View layout = reader.findViewById(R.id.read_book_layout);
        tap(reader, 0.5f, 0.5f);
        ViewGroup colours = group(reader, R.id.read_menu_bg_group);
        click(colours.getChildAt(1));
        // The layout background takes the exact colour of the chosen swatch.
        assertEquals(((ColorDrawable) colours.getChildAt(1).getBackground()).getColor(),
                ((ColorDrawable) layout.getBackground()).getColor());
        click(reader.findViewById(R.id.read_menu_day_night_switch_bt));
        // Turning night on replaces the chosen colour with 0xFF333333.
        assertEquals(0xFF333333, ((ColorDrawable) layout.getBackground()).getColor());

        until(() -> page(reader) != null);
        BookChapter before = page(reader);
        float size = ThemeManager.getInstance().getTextPaint().getTextSize();
        click(reader.findViewById(R.id.book_read_menu_font_add_bt));
        assertTrue(ThemeManager.getInstance().getTextPaint().getTextSize() > size);
        // Larger text lays the chapter out again: a new chapter object must appear while the
        // position returns to "10061/1".
        until(() -> page(reader) != null && page(reader) != before && "10061/1".equals(at(reader)));
    }

    /** The menu's font picker downloads a server font, then uses it, then the default one. */
    @Test
    public void fontFace() throws Exception {
        BookReadActivity reader = open("1002", "星河彼岸");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.read_menu_font));
        // The font list is the first RecyclerView found in the latest dialog.
        RecyclerView list = (RecyclerView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        until(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        TextView action = row.findViewById(R.id.item_font_download_txt);
        assertEquals(reader.getString(R.string.download_txt), action.getText().toString());
        // Clicking a row that shows the download text downloads the font; the row's text then
        // changes to the start text.
        click(row);
        until(() -> reader.getString(R.string.read_set_font_begin_start_txt).equals(action.getText().toString()));
        File font = new File(DownloadDirManager.getInstance().getFontDir(), "NotoSansLydian-Regular.ttf");
        assertTrue(font.length() > 0);
        Typeface before = ThemeManager.getInstance().getTextPaint().getTypeface();
        // A second click on the downloaded row applies it: the paint's typeface changes and the
        // file path is saved.
        click(list.getChildAt(1));
        assertTrue(ThemeManager.getInstance().getTextPaint().getTypeface() != before);
        assertEquals(font.getPath(), ReadSettings.getInstance().getFontPath());
        until(() -> list.getChildAt(1).findViewById(R.id.item_font_use_image).getVisibility() == View.VISIBLE);
        // The default row goes back to the built-in font.
        click(list.getChildAt(0));
        // Row 0 resets the saved font path to the empty string.
        assertEquals("", ReadSettings.getInstance().getFontPath());
    }

    /** What the settings screen writes, the open reader reads. */
    @Test
    public void moreSettings() throws Exception {
        BookReadActivity reader = open("1007", "雨夜谜案");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.read_menu_more_set));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        ActivityController<BookMoreSetActivity> set = Robolectric.buildActivity(BookMoreSetActivity.class, intent).setup();
        // Each click toggles one option on the settings screen: volume page turn, tap to next in
        // fullscreen, keep screen on, and fullscreen.
        click(set.get().findViewById(R.id.activity_volume_flip_page_layout));
        click(set.get().findViewById(R.id.activity_fullscreen_click_next_layout));
        click(set.get().findViewById(R.id.activity_screen_close_mode_keep));
        click(set.get().findViewById(R.id.activity_fullscreen_layout));
        // Fullscreen reaches the reader's window once the settings screen is destroyed; keep
        // screen on is only checked after the reader has been paused and resumed.
        set.pause().stop().destroy();
        until(() -> (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
        until(() -> (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Fullscreen lays the chapter out again; a tap during that load is dropped.
        until(() -> reader.findViewById(R.id.loading_layout).getVisibility() != View.VISIBLE);

        String first = at(reader);
        // After the toggle, the reader does not consume volume down (it returns false) and the
        // position stays the same.
        assertEquals(false, reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(first, at(reader));
        // A tap near the top-left corner now moves the position.
        tap(reader, 0.1f, 0.05f);
        until(() -> !first.equals(at(reader)));
    }

    /** Caching from the first chapter puts the book on the shelf; leaving an unshelved book asks; one reader at a time. */
    @Test
    public void cacheAndLeave() throws Exception {
        BookReadActivity reader = open("1008", "花开半夏");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.book_read_menu_cache_bt));
        // The cache button shows a popup window whose content view holds the cache options.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(pop.findViewById(R.id.pop_book_cache_all_txt));
        // Caching every chapter adds the book to the shelf, and chapter 10083 is then cached.
        until(() -> new BookShelfManager().getCollectBook("1008") != null);
        assertTrue(ChapterFileCache.hasChapter("1008", "10083"));

        BookReadActivity other = open("1004", "长安旧梦");
        // Opening a second reader finishes the first one.
        assertTrue(reader.isFinishing());
        assertNull(new BookShelfManager().getCollectBook("1004"));
        key(other, KeyEvent.KEYCODE_BACK);
        // Back on a book that is not on the shelf opens a dialog asking to add it. Confirming it
        // shelves the book at the chapter last read, "10041", and finishes the reader.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(reader.getString(R.string.txt_is_add_bookshlef_txt)));
        click(ask.findViewById(R.id.dialog_tips_confirm));
        until(() -> other.isFinishing());
        assertEquals("10041", new BookShelfManager().getCollectBook("1004").getReadChapterId());
    }

    /** The orientation button turns the screen and back; the book re-paginates at its place. */
    @Test
    public void orientation() throws Exception {
        BookReadActivity reader = open("1001", "青锋录");
        tap(reader, 0.5f, 0.5f);
        click(reader.findViewById(R.id.read_menu_read_orientation));
        // The button toggles between landscape and portrait requests.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        click(reader.findViewById(R.id.read_menu_read_orientation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        // After turning back, the reader comes back to "10011/1".
        until(() -> "10011/1".equals(at(reader)));
    }

    /** Eye shield ends night mode; line spacing; immersive reading. */
    @Test
    public void eyeShieldSpacingImmersive() throws Exception {
        // The property is overridden before the reader opens, so it is already in place when the
        // reader starts.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        BookReadActivity reader = open("1002", "星河彼岸");
        tap(reader, 0.5f, 0.5f);
        // Night is turned on first, so the eye shield can be seen replacing it.
        click(reader, R.id.read_menu_day_night_switch_bt);
        click(reader, R.id.read_menu_eyeshield_bt);
        assertEquals(0xFF00793F, ((ColorDrawable) reader.findViewById(R.id.read_book_layout).getBackground()).getColor());
        BookChapter before = page(reader);
        float line = ThemeManager.getInstance().getLineHeight();
        // Spacing child 2 raises the line height; the chapter is then laid out again at "10021/1".
        click(group(reader, R.id.read_menu_spacing_group).getChildAt(2));
        assertTrue(ThemeManager.getInstance().getLineHeight() > line);
        until(() -> page(reader) != before && "10021/1".equals(at(reader)));

        click(reader, R.id.read_menu_more_set);
        View row = Robolectric.buildActivity(BookMoreSetActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get()
                .findViewById(R.id.activity_immersion_read_layout);
        // Clicking the immersive row turns it on. The reader applies it on resume, which is
        // checked through the exact system UI value and a top padding on the layout.
        click(row);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
        assertEquals(7938, reader.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(reader.findViewById(R.id.read_book_layout).getPaddingTop() > 0);
        // A second click toggles the option again.
        click(row);
    }

    /** Cache refused (local book, full shelf); from the current chapter. */
    @Test
    public void cacheRules() throws Exception {
        // Writes a one-chapter UTF-8 text file that serves as the local book's source.
        File txt = File.createTempFile("txt", ".txt");
        Files.write(txt.toPath(), "第一章 始\n文。".getBytes("UTF-8"));
        CollectBook local = new CollectBook();
        local.setCollectId("local");
        local.setName("本地");
        // The file path is stored with setIcon, since that field is what this record carries to
        // the reader.
        local.setIcon(txt.getPath());
        local.setFirstChapterId("0");
        local.setFileType(1);
        local.save();
        // The reader is started straight from the CollectBook extra rather than through
        // ReaderTest.open.
        BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BookReadActivity.class).putExtra("collectBook", local)).setup().get();
        until(() -> page(reader) != null);
        tap(reader, 0.5f, 0.5f);
        click(reader, R.id.book_read_menu_cache_bt);
        assertEquals("本地导入的书籍无需缓存", ShadowToast.getTextOfLatestToast());

        // Saves MAX_SHELF_BOOKS - 1 empty books, which together with the local book fill the
        // shelf: 99 + 1 = 100 for the limit the toast names.
        for (int i = 1; i < BookShelfManager.MAX_SHELF_BOOKS; i++) {
            new CollectBook().save();
        }
        BookReadActivity online = open("1003", "霓虹街角");
        tap(online, 0.5f, 0.5f);
        click(online, R.id.book_read_menu_cache_bt);
        assertEquals("书架已满，最多只能收藏100本书", ShadowToast.getTextOfLatestToast());
        // Clearing the shelf lets the next cache request go through.
        DataSupport.deleteAll(CollectBook.class);
        click(online, R.id.book_read_menu_next_chapter);
        until(() -> "10032/1".equals(at(online)));
        // Chapter 10031 is removed from the cache, so the check below shows whether caching from
        // the current chapter, 10032, reaches back to it.
        ChapterFileCache.deleteChapter("1003", "10031");
        click(online, R.id.book_read_menu_cache_bt);
        click(ReaderTest.pop(R.id.pop_book_cache_at_txt));
        until(() -> new BookShelfManager().getCollectBook("1003") != null);
        // It does not, because only the current chapter onward is cached.
        assertFalse(ChapterFileCache.hasChapter("1003", "10031"));
    }
}
