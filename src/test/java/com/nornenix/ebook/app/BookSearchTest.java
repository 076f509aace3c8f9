/*
 * Robolectric tests cover the book search screen. They search from the rank tab's toolbar, check
 * the three entry modes chosen by the sourceType extra, and check the switch to the web search
 * part when a keyword finds nothing. They also cover back-key and lifecycle handling, blank
 * keywords, search history and paged results. Each test builds BookSearchActivity through
 * Robolectric, types into the local search field and presses search through the local click
 * helper. That helper first advances the main looper so the click guard lets the press through.
 * Rows are compared as their texts joined by '|', and waits go through waitFor because searches
 * and ad loading finish later.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.SearchResultAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book search: the in-app tab, the entry modes and the hand-over to the web tab. */
public class BookSearchTest extends AppTest {

    static {
        // 白夜 has four books: its search has a second page.
        String extra = "";
        // Adds four served books, ids 1301 to 1304, all matching the keyword 白夜, so a search for
        // it fills more than one result page. The rest of each record is the same for all four.
        for (int i = 1; i <= 4; i++) {
            extra += "\nbook|130" + i + "|白夜" + i + "|白夜|c2|t2|连载|man|#455A64|1600000000|1,1,1|0|6.0|1|夜" + i;
        }
        serveWith(extra);
    }

    private static Intent searchIntent(String sourceType) {
        // A null sourceType gives the plain mode with the bottom tabs; createElement and
        // externalSearch are the other modes checked in entryModes.
        return new Intent(RuntimeEnvironment.getApplication(), BookSearchActivity.class).putExtra("sourceType", sourceType);
    }

    /** Clicks after the click guard's interval. */
    private static void click(View view) {
        // Advancing the paused main looper by 600 ms also runs any tasks posted within that time,
        // before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child's texts are joined with '|', so a row can be matched by its first text
            // (the name) or its last text (a mark).
            rows.add(String.join("|", texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static void search(final Activity activity, String keyword) throws Exception {
        ((EditText) activity.findViewById(R.id.local_search_edit)).setText(keyword);
        click(activity.findViewById(R.id.local_search_bt));
        // The wait needs the result list to be visible and to hold at least one row, so a keyword
        // that finds nothing never satisfies it.
        waitFor(() -> list(activity, R.id.local_search_result_list).getVisibility() == View.VISIBLE
                && list(activity, R.id.local_search_result_list).getChildCount() > 0);
    }

    @Test
    public void searchFromTheRankTabToolbar() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Built from the launch intent, so MainActivity starts as it does from the launcher.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.main_book_list_bt).performClick();
        // The rank tab's toolbar exists only after the tab has been shown.
        waitFor(() -> main.findViewById(R.id.fragment_rank_list_toolbar) != null);
        ((Toolbar) main.findViewById(R.id.fragment_rank_list_toolbar)).getMenu()
                .performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        // The toolbar search action starts the search screen, and that intent is then built as its
        // own activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BookSearchActivity.class.getName(), intent.getComponent().getClassName());

        final BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_search_bottom_tab_layout).getVisibility());
        // The search list ad must be enabled before searching, because its row is expected after
        // the second result.
        waitFor(() -> list(activity, R.id.local_search_hot_list).getChildCount() == 6
                && AdManager.getInstance().isEnabled(AdManager.getInstance().getSearchListAd()));
        assertEquals(Arrays.asList("星河彼岸"), texts(list(activity, R.id.local_search_hot_list).getChildAt(0)));

        Book onShelf = new Book();
        onShelf.setId("1002");
        onShelf.setName("星河彼岸");
        onShelf.setAuthor("林北川");
        // The author's second book is put on the shelf before the search, so its row must carry
        // the on-shelf mark.
        new BookShelfManager().addToShelf(activity, onShelf, false);
        search(activity, "林北川");
        // both books of the author, the shelf's one marked, the ad row after the second
        List<String> rows = rowTexts(list(activity, R.id.local_search_result_list));
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("青锋录|"));
        assertFalse(rows.get(0), rows.get(0).contains("已在书架"));
        assertTrue(rows.get(1), rows.get(1).startsWith("星河彼岸|") && rows.get(1).endsWith("已在书架"));
        assertTrue(rows.get(2), rows.get(2).contains("发现好书"));

        // the plus puts the first book on the shelf
        click(list(activity, R.id.local_search_result_list).getChildAt(0).findViewById(R.id.item_book_shelf_edit_image));
        waitFor(() -> rowTexts(list(activity, R.id.local_search_result_list)).get(0).endsWith("已在书架"));
        // The plus stored 1001, the first result, on the shelf.
        assertTrue(new BookShelfManager().getCollectBook("1001") != null);

        click(list(activity, R.id.local_search_result_list).getChildAt(0));
        // Tapping a result row starts the detail for a result and passes the book in the 'book'
        // extra.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", ((Book) detail.getSerializableExtra("book")).getId());
    }

    @Test
    public void entryModes() throws Exception {
        Book inList = new Book();
        inList.setId("1001");
        // Book 1001 is passed as already in the list being built, so its result row is marked as
        // added and shows no choose box.
        ArrayList<Book> books = new ArrayList<>(Arrays.asList(inList));
        final BookSearchActivity picker = Robolectric.buildActivity(BookSearchActivity.class,
                searchIntent("createElement").putExtra("books", books)).setup().get();
        assertEquals(View.GONE, picker.findViewById(R.id.activity_search_bottom_tab_layout).getVisibility());
        search(picker, "林北川");
        RecyclerView results = list(picker, R.id.local_search_result_list);
        assertEquals(2, results.getChildCount());
        assertEquals(View.GONE, results.getChildAt(0).findViewById(R.id.cb_choose).getVisibility());
        assertTrue(rowTexts(results).get(0).endsWith("已添加"));
        // Tapping the added row selects nothing, and tapping the second row selects it. Done then
        // returns only 1002 with RESULT_OK and finishes the picker.
        click(results.getChildAt(0));
        click(results.getChildAt(1));
        waitFor(() -> results.getChildAt(1).findViewById(R.id.cb_choose).isSelected());
        click(picker.findViewById(R.id.local_search_done_bt));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List picked = (List) shadowOf(picker).getResultIntent().getSerializableExtra("books");
        assertEquals(1, picked.size());
        assertEquals("1002", ((Book) picked.get(0)).getId());
        assertTrue(picker.isFinishing());

        BookSearchActivity external = Robolectric.buildActivity(BookSearchActivity.class, searchIntent("externalSearch")).setup().get();
        assertEquals(View.GONE, external.findViewById(R.id.activity_search_bottom_tab_layout).getVisibility());
        // The external mode opens on the web search part, whose input is shown and whose tab is
        // selected.
        assertTrue(external.findViewById(R.id.search_input_et).isShown());
        assertTrue(external.findViewById(R.id.activity_search_external_txt).isSelected());

        BookSearchActivity plain = Robolectric.buildActivity(BookSearchActivity.class, searchIntent(null)).setup().get();
        assertEquals(View.VISIBLE, plain.findViewById(R.id.activity_search_bottom_tab_layout).getVisibility());
        assertTrue(plain.findViewById(R.id.local_search_edit).isShown());
        // In plain mode the web part's input has not been inflated, so it cannot be found yet.
        assertEquals(null, plain.findViewById(R.id.search_input_et));
    }

    @Test
    public void keywordWithoutResultsGoesToTheWebTabAndClearsTheBadge() throws Exception {
        // With this preference false, the badge on the external tab is visible at start.
        PreferenceUtils.getInstance().putBoolean("SP_IS_VISIBLE_SEARCH_TAG_VIEW_KEY", false);
        final BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, searchIntent(null)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_search_external_read_tagview).getVisibility());
        ((EditText) activity.findViewById(R.id.local_search_edit)).setText("无此书");
        click(activity.findViewById(R.id.local_search_bt));
        // A keyword with no results switches to the web part, whose input appears then and holds
        // the same keyword.
        waitFor(() -> activity.findViewById(R.id.search_input_et) != null
                && activity.findViewById(R.id.search_input_et).isShown());
        assertEquals("无此书", ((EditText) activity.findViewById(R.id.search_input_et)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_search_external_read_tagview).getVisibility());
        BookSearchActivity again = Robolectric.buildActivity(BookSearchActivity.class, searchIntent(null)).setup().get();
        // A newly built screen also hides the badge, so the hidden state outlasts the screen that
        // switched.
        assertEquals(View.GONE, again.findViewById(R.id.activity_search_external_read_tagview).getVisibility());
    }

    @Test
    public void backResultsAndLifecycleReachTheInAppSearch() throws Exception {
        ActivityController<BookSearchActivity> controller = Robolectric.buildActivity(BookSearchActivity.class, searchIntent(null)).setup();
        final BookSearchActivity activity = controller.get();
        waitFor(() -> AdManager.getInstance().isEnabled(AdManager.getInstance().getSearchListAd()));
        search(activity, "林北川");
        final RecyclerView results = list(activity, R.id.local_search_result_list);
        // Two books then the ad row, so child 2 is the ad view kept for the lifecycle checks.
        View ad = results.getChildAt(2);
        controller.pause();
        // Pausing the screen disables the ad row, and resuming enables it again.
        assertFalse(ad.isEnabled());
        controller.resume();
        assertTrue(ad.isEnabled());

        // the detail puts the book on the shelf: its row is marked when the result comes back
        click(results.getChildAt(0));
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        new BookShelfManager().addToShelf(activity, (Book) detail.getSerializableExtra("book"), false);
        // Delivering the detail's result makes the screen check shelf state again, which marks the
        // first row.
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, null);
        waitFor(() -> rowTexts(results).get(0).endsWith("已在书架"));

        // With results shown, back is consumed: it returns to the hot list and the screen stays
        // open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, results.getVisibility());
        assertTrue(activity.findViewById(R.id.local_search_hot_list).isShown());
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        // Destroying the screen hides the ad row.
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void emptyKeywordSearchesNothing() throws Exception {
        final BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, searchIntent(null)).setup().get();
        ((EditText) activity.findViewById(R.id.local_search_edit)).setText("   ");
        click(activity.findViewById(R.id.local_search_bt));
        waitFor(() -> true);
        // The sleep between two waits gives any background search time to post its results, so the
        // checks below see a settled screen.
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(activity.findViewById(R.id.local_search_hot_list).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.local_search_result_list).getVisibility());
        assertEquals(null, activity.findViewById(R.id.search_input_et));
    }

    private static void back(Activity activity) {
        // The return value is ignored, because here back only closes the results view.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void historyIsKeptAndResultsPage() throws Exception {
        // History is cleared so that only this test's two keywords appear.
        new BookDetailModel().clearHistoryKeys();
        final BookSearchActivity activity = Robolectric.buildActivity(BookSearchActivity.class, searchIntent(null)).setup().get();
        waitFor(() -> AdManager.getInstance().isEnabled(AdManager.getInstance().getSearchListAd()));
        search(activity, "林北川");
        // Back between the two searches returns from the results, so the second search starts from
        // the history state.
        back(activity);
        search(activity, "白夜");
        final RecyclerView results = list(activity, R.id.local_search_result_list);
        // three books and the ad row; the end of the list brings the fourth book
        assertEquals(4, results.getAdapter().getItemCount());
        // Scrolling to the last item, the ad row, loads the next page; 白夜4 is appended as item 4,
        // after the ad row.
        results.scrollToPosition(3);
        waitFor(() -> results.getAdapter().getItemCount() == 5);
        assertEquals("白夜4", ((SearchResultAdapter) results.getAdapter()).getItem(4).getName());

        back(activity);
        final RecyclerView history = list(activity, R.id.local_search_history_list);
        waitFor(() -> history.getChildCount() == 2);
        // The newest keyword comes first.
        assertEquals(Arrays.asList("白夜", "林北川"), rowTexts(history));
        // Tapping the older entry runs its search again and moves it to the top of the history.
        click(history.getChildAt(1));
        waitFor(() -> results.isShown() && rowTexts(results).get(0).startsWith("青锋录|"));
        back(activity);
        waitFor(() -> rowTexts(history).get(0).equals("林北川"));

        click(activity.findViewById(R.id.local_search_clear_history));
        waitFor(() -> history.getChildCount() == 0);
        // Clearing empties both the shown history and the stored keywords.
        assertTrue(new BookDetailModel().getHistoryKeys().isEmpty());
    }
}
