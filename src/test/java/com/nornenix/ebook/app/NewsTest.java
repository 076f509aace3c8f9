/*
 * Checks the unread-news flow end to end. After a delayed sync stores two News rows, the news tag
 * images on the main screen's navigation and toolbar are visible. Each row opened in
 * MyNewsActivity then loses its new tag. Every stored News ends up marked read, and both tags on
 * the main screen are gone.
 */
package com.nornenix.ebook.app;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;

import java.time.Duration;

import static com.nornenix.ebook.app.AccountTest.click;
import static com.nornenix.ebook.app.AccountTest.main;
import static com.nornenix.ebook.app.AccountTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages. */
public class NewsTest extends AppTest {

    @Test
    public void syncedNewsShowTheDotAndReadingClearsTheNewTag() throws Exception {
        MainActivity main = main();
        // Advances the main looper clock by 71 seconds so that work posted with a delay of up to
        // that long can run before the tag is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        waitFor(() -> main.findViewById(R.id.function_navigation_news_tag_image).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_toolbar_news_tag_image).getVisibility());
        // Exactly two News rows must be in the database, which matches the two rows the list is
        // expected to show below.
        assertEquals(2, DataSupport.count(News.class));

        click(main, R.id.function_navigation_news);
        MyNewsActivity news = open(main, MyNewsActivity.class);
        RecyclerView list = (RecyclerView) news.findViewById(R.id.screen_recyclerview);
        // Both the adapter count and the child count must reach 2, because the loop below reads
        // rows through getChildAt, which only sees views that are laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("推荐票活动"));
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.item_my_news_new_tag_image).getVisibility());
            row.performClick();
            // The tag hides some time after the click rather than during it, so each row is waited
            // for before the next one is clicked.
            waitFor(() -> row.findViewById(R.id.item_my_news_new_tag_image).getVisibility() == View.GONE);
        }
        for (News n : DataSupport.findAll(News.class)) {
            assertTrue(n.isRead());
        }
        // The main screen's tags are only checked after every row has been read, in the same order
        // as at the start: the navigation tag is awaited, then the toolbar tag is asserted.
        waitFor(() -> main.findViewById(R.id.function_navigation_news_tag_image).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.main_toolbar_news_tag_image).getVisibility());
    }
}
