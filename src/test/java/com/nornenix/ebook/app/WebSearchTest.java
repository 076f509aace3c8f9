/*
 * Drives the app under Robolectric to check the web TXT search page, which each test reaches from
 * the launcher through openWebSearch. Tests act on views, then check the intent the page starts
 * (read by extraUrl, which requires WebSiteActivity), the keywords BookDetailModel keeps and the
 * CacheBean rows in the LitePal store. Much of the app's work ends later, on the main looper or a
 * background thread, so the helpers move the looper's clock: click idles before clicking, until
 * polls a condition and settle idles for a fixed span. Every expected URL starts with
 * server.baseUrl(), which comes from AppTest.
 */
package com.nornenix.ebook.app;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.DownloadTxtListActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web TXT search page, its search tab and its saved-sites tab. */
public class WebSearchTest extends AppTest {

    /**
     * Moves the looper 600 ms first so delayed posts from earlier steps run before this click;
     * performClick returns false when the view has no click listener, and that fails the test.
     */
    static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(v.performClick());
    }

    /** Like waitFor, but the main looper's clock moves on too, so delayed posts run. */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each round gives 100 ms of looper time and 50 ms of real sleep for background threads;
        // the check runs at most 201 times, so a condition still false after 200 rounds fails.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out waiting", i < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Lets background work and its delayed posts finish. */
    static void settle() throws Exception {
        // The array lets the lambda count its calls: the condition holds only on the eleventh
        // call, when the old value is 10, so until idles ten rounds, about 1 s of looper time and
        // 0.5 s of sleep.
        int[] n = {0};
        until(() -> n[0]++ == 10);
    }

    /**
     * Fails unless the intent starts WebSiteActivity, then gives the URL that activity was asked
     * to open.
     */
    static String extraUrl(Intent intent) {
        assertEquals(WebSiteActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("WEBVIEW_URL_KEY");
    }

    /** From the launcher: ranking tab, toolbar search, a local search that finds nothing, the web page. */
    static BookSearchActivity openWebSearch(String keyword) throws Exception {
        // Built with a launcher intent, as if started from the home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The ranking tab's fragment is added later, so its toolbar is awaited before its search
        // item is used.
        click(main.findViewById(R.id.main_book_list_bt));
        until(() -> main.findViewById(R.id.fragment_rank_list_toolbar) != null);
        ((Toolbar) main.findViewById(R.id.fragment_rank_list_toolbar)).getMenu()
                .performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        // Robolectric records started activities without running them, so the search screen is
        // built from the intent MainActivity sent.
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.local_search_edit)).setText(keyword);
        click(search.findViewById(R.id.local_search_bt));
        // The web page is ready once its input exists and holds the keyword carried over from the
        // local search.
        until(() -> search.findViewById(R.id.search_input_et) != null
                && keyword.equals(((EditText) search.findViewById(R.id.search_input_et)).getText().toString()));
        return search;
    }

    /**
     * Only children laid out now are searched, so a row must be on screen; until fails if none
     * shows the text in time.
     */
    static View row(RecyclerView list, String text) throws Exception {
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return true;
                }
            }
            return false;
        });
        // No bound is needed here, because the poll above has just found a matching child.
        for (int i = 0; ; i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
    }

    @Test
    public void keywordOpensTheBrowserAndIsKept() throws Exception {
        // "无此书" is a keyword that no local book matches, so the local search leads on to the web
        // page.
        BookSearchActivity search = openWebSearch("无此书");
        EditText input = (EditText) search.findViewById(R.id.search_input_et);
        input.setText("林北川");
        // The keyboard's search action starts the search; a plain keyword becomes a search URL
        // with the keyword UTF-8 percent-encoded.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(server.baseUrl() + "/search?wd=" + URLEncoder.encode("林北川", "UTF-8"),
                extraUrl(shadowOf(search).getNextStartedActivity()));
        // The keyword is saved off the main thread, so it is polled for, then awaited as a row in
        // the history list.
        until(() -> new BookDetailModel().getHistoryKeys().contains("林北川"));
        row((RecyclerView) search.findViewById(R.id.fragment_txt_search_recyclerview), "林北川");

        // Text that is itself a URL is opened as typed, with no search path added.
        input.setText(server.baseUrl() + "/web");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(server.baseUrl() + "/web", extraUrl(shadowOf(search).getNextStartedActivity()));
        // The close button empties the input and hides itself.
        click(search.findViewById(R.id.search_close_btn));
        assertEquals("", input.getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.search_close_btn).getVisibility());
        // After pending work ends, 林北川 is still the first key, so the URL search did not take that
        // place.
        settle();
        assertEquals("林北川", new BookDetailModel().getHistoryKeys().get(0));

        // The download-list button opens DownloadTxtListActivity; the back button then finishes
        // the page.
        click(search.findViewById(R.id.txt_download_list_view));
        assertEquals(DownloadTxtListActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        click(search.findViewById(R.id.txt_download_back_view));
        assertTrue(search.isFinishing());
    }

    @Test
    public void emptyKeywordStartsNoSearch() throws Exception {
        BookSearchActivity search = openWebSearch("无此书");
        EditText input = (EditText) search.findViewById(R.id.search_input_et);
        // Keys before the search, to show that a blank keyword adds nothing.
        java.util.List<String> keys = new BookDetailModel().getHistoryKeys();
        // Whitespace only counts as empty: no page starts, and the history is unchanged once
        // background work ends.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(keys, new BookDetailModel().getHistoryKeys());
    }

    @Test
    public void siteTagsAndHistoryKeywords() throws Exception {
        // Stored before the page opens, so it is listed when the page loads.
        new BookDetailModel().insertSearchHistory("星河");
        BookSearchActivity search = openWebSearch("无此书");
        ViewGroup tags = (ViewGroup) search.findViewById(R.id.fragment_txt_search_flexbox_layout);
        until(() -> tags.getChildCount() == 2);
        assertEquals(Arrays.asList("全部TXT", "完本小说"), texts(tags));
        // Each tag's child holds the name view; clicking the second tag's name opens that site's
        // URL.
        click(((ViewGroup) tags.getChildAt(1)).getChildAt(0).findViewById(R.id.item_search_recommend_name_txt));
        assertEquals(server.baseUrl() + "/web?finished=1", extraUrl(shadowOf(search).getNextStartedActivity()));

        RecyclerView history = (RecyclerView) search.findViewById(R.id.fragment_txt_search_recyclerview);
        // A history row runs its keyword's search again.
        click(row(history, "星河"));
        assertEquals(server.baseUrl() + "/search?wd=" + URLEncoder.encode("星河", "UTF-8"),
                extraUrl(shadowOf(search).getNextStartedActivity()));
        // Lets the history write from that search end before the clear, so the emptied list is
        // what gets checked.
        settle();
        click(search.findViewById(R.id.fragment_txt_search_clear_history));
        until(() -> history.getAdapter().getItemCount() == 0);
        assertTrue(new BookDetailModel().getHistoryKeys().isEmpty());
    }

    @Test
    public void savedSitesAndBrowsingHistory() throws Exception {
        // Five pages are opened and each is saved with the collect button; every visit also counts
        // in browsing history, which ends with five entries.
        for (int i = 1; i <= 5; i++) {
            WebSiteActivity web = Robolectric.buildActivity(WebSiteActivity.class, new Intent()
                    .putExtra("WEBVIEW_TITLE_KEY", "站" + i).putExtra("WEBVIEW_URL_KEY", server.baseUrl() + "/web?p=" + i))
                    .setup().get();
            // Lets the page's pending work finish before its collect button is clicked.
            settle();
            click(web.findViewById(R.id.website_webview_collect_view));
        }
        BookSearchActivity search = openWebSearch("无此书");
        RecyclerView saved = (RecyclerView) search.findViewById(R.id.fragment_txt_collect_recyclerview);
        RecyclerView visited = (RecyclerView) search.findViewById(R.id.fragment_txt_collect_history_recyclerview);
        // The saved list shows three of the five sites at first, while the browsing list shows all
        // five.
        until(() -> saved.getAdapter().getItemCount() == 3 && visited.getAdapter().getItemCount() == 5);
        row(saved, server.baseUrl() + "/web?p=5");
        // The more button expands the saved list to all five and then hides itself.
        click(search.findViewById(R.id.fragment_txt_collect_more_layout));
        until(() -> saved.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, search.findViewById(R.id.fragment_txt_collect_more_layout).getVisibility());

        click(row(visited, "站2"));
        assertEquals(server.baseUrl() + "/web?p=2", extraUrl(shadowOf(search).getNextStartedActivity()));
        // Deleting a saved site removes its row and the CacheBean row whose url column holds the
        // collect key and whose data holds the site URL, yet leaves browsing history at five.
        click(row(saved, server.baseUrl() + "/web?p=4").findViewById(R.id.item_txt_download_history_delete));
        assertEquals(4, saved.getAdapter().getItemCount());
        assertEquals(0, DataSupport.where("url = ? and data = ?", "SP_WEBVIEW_WEBSITE_COLLECT_KEY",
                server.baseUrl() + "/web?p=4").count(CacheBean.class));
        assertEquals(5, visited.getAdapter().getItemCount());

        // After both clears the CacheBean count must equal the number of search-history keys, so
        // rows for saved and browsed sites are expected gone while search keywords stay.
        click(search.findViewById(R.id.fragment_txt_collect_clear));
        click(search.findViewById(R.id.fragment_txt_history_clear));
        assertEquals(0, saved.getAdapter().getItemCount() + visited.getAdapter().getItemCount());
        assertEquals(0, DataSupport.count(CacheBean.class) - new BookDetailModel().getHistoryKeys().size());
    }
}
