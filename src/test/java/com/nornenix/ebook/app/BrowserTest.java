/*
 * Drives the in-app browser under Robolectric, starting from the web search screen, whose next
 * started intent is used to build WebSiteActivity. The static block hands the shared test server
 * an ad row before either test builds an activity. One test checks that closing the banner ad
 * carries over to a second screen built from the same intent. The other walks the page through
 * ShadowWebView: link following, back and forward, refresh, typed input, collecting, history
 * trimming, the JavaScript switch and a .txt download that ends as a finished DownloadService
 * task. ShadowWebView loads nothing, so page loads are played by pushing history entries and
 * calling the clients' callbacks directly.
 */
package com.nornenix.ebook.app;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.nornenix.ebook.app.WebSearchTest.click;
import static com.nornenix.ebook.app.WebSearchTest.settle;
import static com.nornenix.ebook.app.WebSearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The built-in browser, from a web search to a started .txt download. */
public class BrowserTest extends AppTest {

    /**
     * This key sits in the url column of CacheBean rows that hold browser history, with each
     * visited address in the data column. The history queries below select by it.
     */
    private static final String HISTORY = "SP_WEBVIEW_WEBSITE_HISTORY_KEY";

    static {
        // The static block runs once, when the class loads, so the ad row is in place before any
        // activity in either test asks the server for ads.
        serveWith("\nad|banner|true|50|浏览器广告|/discover");
    }

    /** The browser's intent the web search builds for the word. */
    private static Intent search(String word) throws Exception {
        // The search screen is opened with one word, and the box is then set to the word being
        // searched. The returned intent therefore carries the new word, not the opening one.
        BookSearchActivity search = WebSearchTest.openWebSearch("无此书");
        EditText box = (EditText) search.findViewById(R.id.search_input_et);
        box.setText(word);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action submits the box. The browser is not launched here; the intent is
        // only taken from the shadow's started-activity queue, so each caller builds its own
        // WebSiteActivity from it.
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void closedBannerAdStaysClosed() throws Exception {
        Intent intent = search("星河");
        // setup() takes the activity through create and resume, so the ad layout has already been
        // filled by the time its visibility is read.
        View ad = Robolectric.buildActivity(WebSiteActivity.class, intent).setup().get().findViewById(R.id.adview_layout);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(texts(ad).toString().contains("浏览器广告"));
        // The close control is found by its text inside the ad layout, so a change to that label
        // breaks the lookup.
        click(BookCityTest.find(ad, "×"));
        assertEquals(View.GONE, ad.getVisibility());
        // A second instance is built from the same intent and must start with the ad hidden. This
        // shows the close outlives the first activity.
        WebSiteActivity again = Robolectric.buildActivity(WebSiteActivity.class, intent).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.adview_layout).getVisibility());
    }

    @Test
    public void browsesKeepsSitesAndDownloadsATxt() throws Exception {
        WebSiteActivity web = Robolectric.buildActivity(WebSiteActivity.class, search("星河")).setup().get();
        WebView view = ((ProgressBarWebView) web.findViewById(R.id.activity_webview)).getWebView();
        ShadowWebView engine = shadowOf(view);
        EditText input = (EditText) web.findViewById(R.id.search_input_et);
        // This is the address the first load must reach: the server's base URL, then /search?wd=
        // and the word URL-encoded as UTF-8, where each Chinese character becomes three %XX bytes.
        String page = server.baseUrl() + "/search?wd=" + URLEncoder.encode("星河", "UTF-8");
        // settle lets the first load's posted work run, so that both the view's URL and the
        // address box can be compared.
        settle();
        assertEquals(page, view.getUrl());
        assertEquals(page, input.getText().toString());
        // ShadowWebView keeps its own back/forward list. The search page is pushed as the first
        // entry so the link pushed next leaves one entry to go back to.
        engine.pushEntryToHistory(page);

        // A link followed on the page: the address box follows, then back and forward.
        String other = server.baseUrl() + "/web";
        // The client is called the way the engine would call it for a tapped link. The address box
        // must show the new address even though no real load happens.
        engine.getWebViewClient().shouldOverrideUrlLoading(view, other);
        engine.pushEntryToHistory(other);
        assertEquals(other, input.getText().toString());
        // The back button's selected state signals that there is history behind the current page.
        // Once back is taken it clears, and forward becomes selected.
        assertTrue(web.findViewById(R.id.website_webview_back_view).isSelected());
        click(web.findViewById(R.id.website_webview_back_view));
        assertEquals(page, view.getUrl());
        assertEquals(page, input.getText().toString());
        assertFalse(web.findViewById(R.id.website_webview_back_view).isSelected());
        assertTrue(web.findViewById(R.id.website_webview_forward_view).isSelected());
        click(web.findViewById(R.id.website_webview_forward_view));
        assertEquals(other, input.getText().toString());
        assertFalse(web.findViewById(R.id.website_webview_forward_view).isSelected());
        // Refresh reloads the current entry, which is the followed link after the forward step.
        click(web.findViewById(R.id.website_webview_refresh_view));
        assertEquals(other, engine.getLastLoadedUrl());

        // Typed addresses and words.
        input.setText("127.0.0.1:" + server.port() + "/web?finished=1");
        // The typed text has host and port but no scheme, yet the loaded URL equals
        // server.baseUrl() plus the path. A bare address is thus completed to match the server's
        // base URL.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(server.baseUrl() + "/web?finished=1", engine.getLastLoadedUrl());
        input.setText(" 林北川 ");
        // The spaces around the word are dropped, and a word that is not an address is sent to the
        // same search URL the first load used.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(server.baseUrl() + "/search?wd=" + URLEncoder.encode("林北川", "UTF-8"), engine.getLastLoadedUrl());

        // Saving the page as a site and removing it again.
        View collect = web.findViewById(R.id.website_webview_collect_view);
        // Collecting stores one CacheBean with the collect key in url and the page address in
        // data. The second click deletes that row and clears the selection.
        click(collect);
        assertTrue(collect.isSelected());
        assertEquals(1, DataSupport.where("url = ? and data = ?", "SP_WEBVIEW_WEBSITE_COLLECT_KEY", view.getUrl()).count(CacheBean.class));
        click(collect);
        assertFalse(collect.isSelected());
        assertEquals(0, DataSupport.where("url = ? and data = ?", "SP_WEBVIEW_WEBSITE_COLLECT_KEY", view.getUrl()).count(CacheBean.class));

        // History: one row per page, the newest last visit, 30 at most.
        for (int i = 0; i < 32; i++) {
            // This loads 32 distinct addresses, h=0 to h=31, two more than the history cap of 30.
            load(engine, view, server.baseUrl() + "/web?h=" + i);
        }
        // Revisiting h=5 must move it to the newest row rather than add a second one. Worked
        // through: after 32 loads the rows are h=2 to h=31; h=5 is then taken out and re-added, so
        // there are still 30 rows and h=5 has the highest id.
        load(engine, view, server.baseUrl() + "/web?h=5");
        List<CacheBean> rows = DataSupport.where("url = ?", HISTORY).order("id desc").find(CacheBean.class);
        assertEquals(30, rows.size());
        assertEquals(server.baseUrl() + "/web?h=5", rows.get(0).getData());
        assertEquals(1, DataSupport.where("url = ? and data = ?", HISTORY, server.baseUrl() + "/web?h=5").count(CacheBean.class));
        // h=0 and h=1 were the two oldest once the cap was passed, so h=1 no longer has a row.
        assertEquals(0, DataSupport.where("url = ? and data = ?", HISTORY, server.baseUrl() + "/web?h=1").count(CacheBean.class));

        // JavaScript switch, after its confirm dialog.
        boolean js = view.getSettings().getJavaScriptEnabled();
        // The forbid_ad button toggles JavaScript only after its confirm dialog. The check
        // compares against the setting read just before, so it holds whichever state the browser
        // starts in.
        click(web.findViewById(R.id.website_webview_forbid_ad_view));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm));
        assertEquals(!js, view.getSettings().getJavaScriptEnabled());
        assertEquals(!js, web.findViewById(R.id.website_webview_forbid_ad_view).isSelected());
        // The switch must reload the page exactly once so the new setting takes effect.
        assertEquals(1, engine.getReloadInvocations());

        // A .txt link on the search page offers a download; confirming starts it as a task.
        String link;
        String disposition;
        byte[] body;
        // A real HTTP client fetches the search page from the test server, because the shadow
        // engine renders nothing that could be searched for links.
        OkHttpClient http = new OkHttpClient();
        try (Response r = http.newCall(new Request.Builder().url(page).build()).execute()) {
            // The first href ending in .txt is taken as the download link. The test fails at the
            // next line if the page has none.
            Matcher m = Pattern.compile("href=\"([^\"]+\\.txt)\"").matcher(r.body().string());
            assertTrue(m.find());
            link = m.group(1);
        }
        try (Response r = http.newCall(new Request.Builder().url(link).build()).execute()) {
            // The server's Content-Disposition is kept and later passed to the download listener
            // as the engine would pass it. The body bytes are kept for the final content check.
            disposition = r.header("Content-Disposition");
            body = r.body().bytes();
        }
        engine.getDownloadListener().onDownloadStart(server.baseUrl() + "/files/app-1.apk", "ua", "", "application/zip", 9);
        // An .apk address with a zip MIME type must leave no dialog showing. The latest dialog is
        // still the dismissed JavaScript confirm, so no download offer appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A name that is not URL-encoded is offered as it stands.
        engine.getDownloadListener().onDownloadStart(link, "ua", "100%.txt", "text/plain", body.length);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("100%.txt"));
        engine.getDownloadListener().onDownloadStart(link, "ua", disposition, "text/plain", body.length);
        // When the real header is passed, the offered name is taken from it rather than from the
        // URL.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("星河彼岸.txt"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm));
        // Confirming stores one TaskInfo row keyed by the link's URL.
        assertEquals(1, DataSupport.where("url = ?", link).count(TaskInfo.class));
        // The download manager keys its tasks by link.hashCode(), and the test uses that key to
        // get the file the task writes.
        File file = DownloadService.getDownloadManager(web).getTask(link.hashCode()).getFile();
        // until keeps polling the stored task until its finish state reads STATE_FINISHED, so the
        // file is complete before it is read.
        until(() -> DataSupport.where("url = ?", link).find(TaskInfo.class).get(0).getFinish() == TaskInfo.STATE_FINISHED);
        assertEquals("星河彼岸.txt", file.getName());
        // The saved file must match the bytes fetched directly; both sides are decoded as UTF-8
        // for the comparison.
        assertEquals(new String(body, "UTF-8"), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** The engine finishes loading a page: its progress reaches 100. */
    private static void load(ShadowWebView engine, WebView view, String url) throws Exception {
        // The history push makes view.getUrl() report the new address; the progress callbacks that
        // follow are what the browser reacts to when a page finishes.
        engine.pushEntryToHistory(url);
        engine.getWebChromeClient().onProgressChanged(view, 50);
        engine.getWebChromeClient().onProgressChanged(view, 100);
        // The wait ends only when the newest history row is this address and the total is at most
        // 30, so it covers both the save and any trimming it causes.
        until(() -> url.equals(DataSupport.where("url = ?", HISTORY).order("id desc").findFirst(CacheBean.class).getData())
                && DataSupport.where("url = ?", HISTORY).count(CacheBean.class) <= 30);
    }
}
