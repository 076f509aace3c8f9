/*
 * Drives the shelf tab of MainActivity under Robolectric against the local book server, whose data
 * gains two shelf ad records before any test in the class runs. Each test first puts books on the
 * shelf with addFromDetail, which presses the detail screen's add button and checks that a
 * CollectBook row was stored. It then starts MainActivity on the shelf tab and waits in shelf
 * until the expected rows are laid out. pass advances the main looper clock so delayed work runs,
 * and longPress relies on it to turn a touch into a long press.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.adapter.BookGridAdapter;
import com.nornenix.ebook.app.adapter.CollectBookAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shelf tab: list and grid rows with the shelf ads on, the update check, opening a book, edit mode. */
public class ShelfTest extends AppTest {

    /**
     * Each record starts with a newline, so it begins its own line after the file's last line;
     * with one ad row on the shelf, two books give three rows and three books give four.
     */
    private static final String ADS = "\nad|shelfList|true|80|书架推荐|/discover\nad|shelfGrid|true|80|书架推荐|/discover";

    /** A copy of the stand-in's data with the lines added. */
    private static String data(String extra) throws Exception {
        // A fresh temporary directory per call leaves the source file under stubs untouched, so
        // each call starts from the same data.
        File dir = Files.createTempDirectory("books").toFile();
        // Reads the whole file as UTF-8, appends the extra text as it stands and writes the result
        // back as UTF-8.
        Files.write(new File(dir, "books.txt").toPath(), (new String(Files.readAllBytes(
                Paths.get("stubs/server/data/books.txt")), "UTF-8") + extra).getBytes("UTF-8"));
        return dir.getPath();
    }

    @BeforeClass
    public static void shelfAdsOn() throws Exception {
        // Runs once before the class, so whatever reads bookserver.data during these tests sees
        // the ad records.
        System.setProperty("bookserver.data", data(ADS));
    }

    @After
    public void listStyleAgain() {
        // Style 2 is the grid; without this reset, a test that leaves the grid on would make the
        // next test's list-adapter assertions fail.
        ReadSettings.getInstance().setShelfStyle(0);
    }

    static MainActivity startMain() throws Exception {
        return start().get();
    }

    private static ActivityController<MainActivity> start() {
        // The launch intent comes from the package manager, so MainActivity gets the same intent a
        // launcher start would give it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Shelf content is only asserted after this tab button has been clicked.
        main.get().findViewById(R.id.main_book_shelf_bt).performClick();
        return main;
    }

    /** Puts a server book on the shelf with the detail screen's add button. */
    private static void addFromDetail(final String id) throws Exception {
        // Only the id is set; the detail screen fills in the rest itself.
        Book book = new Book();
        book.setId(id);
        final BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("book", book)).setup().get();
        // The add button is pressed only once the loaded book name is on screen.
        waitFor(() -> ((TextView) detail.findViewById(R.id.activity_book_detail_name_txt)).getText().length() > 0);
        detail.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        assertTrue(DataSupport.where("collectId = ?", id).findFirst(CollectBook.class) != null);
    }

    static RecyclerView shelf(Activity main, final int rows) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.shelf_recyclerview);
        // Both the adapter count and the laid-out child count must reach rows, because the tests
        // read rows with getChildAt and a child index past the laid-out views returns null.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    static void pass(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void longPress(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        // The point lies 5 px inside the child's top-left corner, in the list's coordinates, so
        // the touch lands on that row.
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // The DOWN event is followed by a 1000 ms wait before the UP event, so the long-press
        // timeout fires in between; the UP's event time of t + 1000 matches that wait.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pass(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listShowsBooksAndOpensAtSavedPlace() throws Exception {
        addFromDetail("1001");
        addFromDetail("1002");
        // The server gains a chapter of 1002; the reader's saved place.
        System.setProperty("bookserver.data", data(ADS + "\nch|1002|10024|第四章 新生|灯塔又亮了。"));
        // Only a server started after the property change serves the added chapter 10024; its base
        // URL becomes the app's server address.
        PreferenceUtils.getInstance().putString("server_address", BookServer.start(0).baseUrl());
        ContentValues values = new ContentValues();
        values.put("readChapterId", "10022");
        // Sets readChapterId directly in the database for collectId 1002 only.
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", "1002");

        MainActivity main = startMain();
        // Two books and the ad give three rows.
        final RecyclerView list = shelf(main, 3);
        assertTrue(list.getAdapter() instanceof CollectBookAdapter);
        // The latest chapter text appears only after the shelf's update check, so the asserts
        // below wait for it.
        waitFor(() -> texts(list.getChildAt(0)).contains("最新：第四章 新生"));
        View row = list.getChildAt(0);
        assertEquals("星河彼岸", texts(row).get(0));
        // Only the book that gained a chapter shows the new flag.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        View other = list.getChildAt(1);
        assertEquals("青锋录", texts(other).get(0));
        assertEquals(View.GONE, other.findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        assertEquals("广告 书架推荐", texts(list.getChildAt(2)).get(0));

        row.performClick();
        // Robolectric does not start the activity on click; the test takes the recorded intent and
        // builds the reader from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BookReadActivity.class.getName(), open.getComponent().getClassName());
        final BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, open).setup().get();
        // The 1002 row must report isNew false before the page text is checked.
        waitFor(() -> !DataSupport.where("collectId = ?", "1002").findFirst(CollectBook.class).isNew());
        // The reader shows the page after a short delay, so the clock moves on while waiting.
        waitFor(() -> { pass(100); return texts(reader.getWindow().getDecorView()).contains("第二章 灯塔"); });
    }

    @Test
    public void gridEditModeSelectsAndDeletes() throws Exception {
        addFromDetail("1001");
        addFromDetail("1003");
        addFromDetail("1004");
        // Style 2 gives the grid adapter.
        ReadSettings.getInstance().setShelfStyle(2);
        MainActivity main = startMain();
        // Three books and the ad give four cells, with the ad in position 2.
        RecyclerView list = shelf(main, 4);
        assertTrue(list.getAdapter() instanceof BookGridAdapter);
        assertEquals("长安旧梦", texts(list.getChildAt(0)).get(0));
        assertEquals("广告 书架推荐", texts(list.getChildAt(2)).get(0));
        View edit = main.findViewById(R.id.shelf_edit_layout);
        TextView delete = (TextView) main.findViewById(R.id.shelf_delete_txt);
        View all = main.findViewById(R.id.shelf_select_all_txt);

        // Delete with nothing selected asks nothing and removes nothing.
        longPress(list, 0);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Edit mode swaps in the list adapter, so the rows are looked up again.
        list = shelf(main, 4);
        assertTrue(list.getAdapter() instanceof CollectBookAdapter);
        assertEquals("广告 书架推荐", texts(list.getChildAt(2)).get(0));
        assertTrue(delete.getText().toString(), delete.getText().toString().contains("1"));
        // Tapping the one selected row unticks it, dropping the count to 0.
        list.getChildAt(0).performClick();
        assertTrue(delete.getText().toString().contains("0"));
        // An unchanged latest dialog after the delete tap proves that no confirmation was opened.
        Dialog shown = ShadowDialog.getLatestDialog();
        delete.performClick();
        assertSame(shown, ShadowDialog.getLatestDialog());

        // Each pass(600) runs any work posted by the previous tap before the next one.
        pass(600);
        all.performClick();
        // Select all ticks four cells, the ad included; the second tap clears them all again.
        assertTrue(delete.getText().toString().contains("4"));
        pass(600);
        all.performClick();
        assertTrue(delete.getText().toString().contains("0"));
        pass(600);
        // The ad cell is ticked along with two books; deleting removes the books only.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        list.getChildAt(3).performClick();
        // Cells 1, 2 and 3 give a count of 3, where cell 2 is the ad.
        assertTrue(delete.getText().toString().contains("3"));
        pass(600);
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        // Two cells are left, the remaining book and the ad, and the table holds a single
        // CollectBook, so the ad was never stored.
        list = shelf(main, 2);
        assertEquals(View.GONE, edit.getVisibility());
        assertTrue(list.getAdapter() instanceof BookGridAdapter);
        assertEquals("长安旧梦", texts(list.getChildAt(0)).get(0));
        assertEquals("广告 书架推荐", texts(list.getChildAt(1)).get(0));
        assertEquals(1, DataSupport.count(CollectBook.class));

        longPress(list, 0);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Back leaves edit mode instead of finishing the activity.
        main.onBackPressed();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(main.isFinishing());
    }

    /** The style picked in the drawer's settings shows when the shelf comes back. */
    @Test
    public void settingsPickTheGrid() throws Exception {
        addFromDetail("1001");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // One book and the ad give two rows.
        assertTrue(shelf(main, 2).getAdapter() instanceof CollectBookAdapter);
        pass(600);
        main.findViewById(R.id.function_navigation_set).performClick();
        // The settings screen is built from the intent recorded by the drawer click.
        SetActivity set = Robolectric.buildActivity(SetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) set.findViewById(R.id.screen_listview)).performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // The pause and resume cycle is what makes the shelf show the style picked in the
        // settings.
        controller.pause().resume();
        assertTrue(shelf(main, 2).getAdapter() instanceof BookGridAdapter);
    }

    /** Edit mode pins the picked book, first on the shelf with its mark; pinning it again unpins it. */
    @Test
    public void editModePinsAndUnpins() throws Exception {
        addFromDetail("1001");
        addFromDetail("1002");
        MainActivity main = startMain();
        RecyclerView list = shelf(main, 3);
        assertEquals("星河彼岸", texts(list.getChildAt(0)).get(0));
        // Expected first title after each pass through the loop: the pinned book after pinning,
        // then the original order after unpinning.
        String[] firsts = {"青锋录", "星河彼岸"};
        for (int i = 0; i < 2; i++) {
            String first = firsts[i];
            longPress(list, 1 - i); // pins 青锋录 (second row), then unpins it (first row)
            pass(600);
            main.findViewById(R.id.shelf_stick_txt).performClick();
            waitFor(() -> first.equals(texts(list.getChildAt(0)).get(0)));
            // The pin mark shows on the first row only while it holds the pinned book, and the
            // second row never shows it.
            assertEquals(first.equals("青锋录") ? View.VISIBLE : View.GONE,
                    list.getChildAt(0).findViewById(R.id.item_book_shelf_stick_view).getVisibility());
            assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_book_shelf_stick_view).getVisibility());
        }
    }
}
