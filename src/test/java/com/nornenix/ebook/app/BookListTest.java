package com.nornenix.ebook.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.ui.activity.AddBookFromShelfActivity;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.utils.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.nornenix.ebook.app.AccountTest.click;
import static com.nornenix.ebook.app.AccountTest.main;
import static com.nornenix.ebook.app.AccountTest.open;
import static com.nornenix.ebook.app.AccountTest.str;
import static com.nornenix.ebook.app.AccountTest.toast;
import static com.nornenix.ebook.app.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 20 item 5: footprints, my book lists, list detail and adding shelf books. */
public class BookListTest extends AppTest {

    private static RecyclerView list(android.app.Activity a, int rows) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.screen_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    @Test
    public void viewedBooksShowAsFootprintsWithTheAdRow() throws Exception {
        UpdateTest.serverWith("ad", "ad|footprint|true|50|发现好书|/discover");
        // The ad config is fetched once per app start: start afresh so this server's is read.
        Field ads = AdManager.class.getDeclaredField("instance");
        ads.setAccessible(true);
        ads.set(null, null);
        MainActivity main = main();
        String[] ids = {"1002", "1004"};
        for (int i = 0; i < ids.length; i++) {
            Book book = new Book();
            book.setId(ids[i]);
            Robolectric.buildActivity(BookDetailActivity.class,
                    new Intent(main, BookDetailActivity.class).putExtra("book", book)).setup();
            int viewed = i + 1;
            waitFor(() -> new BookDetailModel().getFootprints().size() == viewed);
        }
        click(main, R.id.function_navigation_myfootprint);
        MyFootprintActivity footprints = open(main, MyFootprintActivity.class);
        RecyclerView list = list(footprints, 3);
        String shown = texts(list).toString();
        assertTrue(shown, shown.contains("星河彼岸") && shown.contains("长安旧梦"));
        assertEquals(AppConstants.FOOTPRINT_AD_ID, ((com.nornenix.ebook.app.adapter.MyFootprintAdapter) list.getAdapter())
                .getItem(2).getNovelId());
        list.getChildAt(0).performClick();
        Intent detail = shadowOf(footprints).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void myBookListsOpenTheirBooks() throws Exception {
        MainActivity main = main();
        click(main, R.id.function_navigation_login);
        LoginActivity login = open(main, LoginActivity.class);
        type(login, R.id.login_account_et, "reader");
        type(login, R.id.login_password_et, "reader123");
        click(login, R.id.login_login_bt);
        toast(str(R.string.login_login_success_txt));
        click(main, R.id.function_navigation_mybooklist);
        MyBookListActivity mine = open(main, MyBookListActivity.class);
        RecyclerView lists = list(mine, 1);
        assertTrue(texts(lists).toString().contains("我的收藏"));
        lists.getChildAt(0).performClick();
        BookListDetailActivity detail = open(mine, BookListDetailActivity.class);
        String books = texts(list(detail, 2)).toString();
        assertTrue(books, books.contains("霓虹街角") && books.contains("雨夜谜案"));
    }

    @Test
    public void addFromShelfReturnsThePickedBooksButNotTheLockedOnes() throws Exception {
        main();
        for (String id : new String[]{"1002", "1003", "1004"}) {
            CollectBook b = new CollectBook();
            b.setCollectId(id);
            b.setName("book " + id);
            b.save();
        }
        Book locked = new Book();
        locked.setId("1003");
        AddBookFromShelfActivity add = Robolectric.buildActivity(AddBookFromShelfActivity.class,
                new Intent().putExtra("books", new ArrayList<>(Arrays.asList(locked)))).setup().get();
        waitFor(() -> true);
        for (int i = 0; i < 3; i++) {
            add.onItemClick(i);
        }
        click(add, R.id.select_finish_bt);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
        @SuppressWarnings("unchecked")
        List<Book> picked = (List<Book>) shadowOf(add).getResultIntent().getSerializableExtra("books");
        List<String> ids = new ArrayList<>();
        for (Book b : picked) {
            ids.add(b.getId());
        }
        ids.sort(null);
        assertEquals(Arrays.asList("1002", "1004"), ids);
    }
}
