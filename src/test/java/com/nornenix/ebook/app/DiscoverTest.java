package com.nornenix.ebook.app;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrFrameLayout;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;

import org.junit.Test;

import java.time.Duration;

import static com.nornenix.ebook.app.AccountTest.click;
import static com.nornenix.ebook.app.AccountTest.main;
import static com.nornenix.ebook.app.AccountTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 20 item 6: the discover tab. */
public class DiscoverTest extends AppTest {

    @Test
    public void discoverTabLoadsItsPageReloadsOnPullAndOpensSearch() throws Exception {
        MainActivity main = main();
        click(main, R.id.main_book_discover_bt);
        waitFor(() -> main.findViewById(R.id.fragment_discover_webview) != null);
        assertEquals(str(R.string.discover_title), ((TextView) main.findViewById(R.id.fragment_discover_title_txt)).getText().toString());
        WebView web = ((com.nornenix.ebook.app.widget.browse.ProgressBarWebView) main.findViewById(R.id.fragment_discover_webview)).getWebView();
        assertEquals(server.baseUrl() + "/discover", shadowOf(web).getLastLoadedUrl());

        web.loadUrl("about:blank");
        PtrFrameLayout refresh = (PtrFrameLayout) main.findViewById(R.id.fragment_discover_refresh_layout);
        refresh.autoRefresh();
        assertEquals(server.baseUrl() + "/discover", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(refresh.e());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.fragment_discover_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        assertEquals(BookSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
