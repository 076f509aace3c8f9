/*
 * Opens a book with the reader banner ad enabled and closes it with its × button. It checks that
 * the ad hides and that the page number loses its bottom padding. A second reader then shows no
 * close button at all.
 */
package com.nornenix.ebook.app;

import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.ui.book.BookReadActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The reader's banner ad (on before the reader class loads), closable. */
public class ReaderAdTest extends AppTest {

    static {
        serveWith("\nad|read|true|50|阅读广告|/discover");
    }

    @Test
    public void closedReadAdStaysClosed() throws Exception {
        BookReadActivity reader = ReaderTest.open("1001", "青锋录");
        View close = BookCityTest.find(reader.getWindow().getDecorView(), "×");
        // The ad view is the close button's grandparent, and the page number is the third child of
        // the ad's parent.
        View ad = (View) close.getParent().getParent();
        View pageNum = ((ViewGroup) ad.getParent()).getChildAt(2);
        assertTrue(texts(ad).toString().contains("阅读广告"));
        // While the ad shows, the page number has bottom padding; once the ad is closed it has
        // none.
        assertTrue(pageNum.getPaddingBottom() > 0);
        ReaderTest.click(close);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, pageNum.getPaddingBottom());
        BookReadActivity again = ReaderTest.open("1002", "星河彼岸");
        // The closed state outlasts the first reader: the next book shows no × at all.
        assertNull(BookCityTest.find(again.getWindow().getDecorView(), "×"));
    }
}
