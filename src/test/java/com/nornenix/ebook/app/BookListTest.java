/*
 * Robolectric tests drive the app's list screens from start to end. Book detail visits feed the
 * footprint screen, and a logged-in account's book lists open their books. Several list adapters
 * are shown in a bare RecyclerView that sits outside any screen. A new book list is built from a
 * search pick plus shelf picks, then saved and checked against the server's stored record. Screens
 * are reached through the helpers shared from AccountTest, and the static block adds ad records to
 * the served data for this class. Waits go through waitFor, because loading and row binding finish
 * after the triggering call returns.
 */
package com.nornenix.ebook.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.adapter.DownloadHistoryAdapter;
import com.nornenix.ebook.app.adapter.NativeAdListAdapter;
import com.nornenix.ebook.app.adapter.PayCommodityAdapter;
import com.nornenix.ebook.app.adapter.PayOtherAdapter;
import com.nornenix.ebook.app.adapter.RankAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.bean.PayOther;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.config.UserManager;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.ui.activity.AddBookFromShelfActivity;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.CreateElementActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.utils.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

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

/** Footprints, my book lists, list detail and adding shelf books. */
public class BookListTest extends AppTest {

    static {
        // Adds four ad records to the served data. The texts 原生一 to 原生三 are what the native ad
        // list check waits for at the end of unhostedListPartsShowTheirItems.
        serveWith("\nad|footprint|true|50|发现好书|/discover\nad|native1|true|50|原生一|/discover"
                + "\nad|native2|true|50|原生二|/discover\nad|native3|true|50|原生三|/discover");
    }

    /**
     * Waits until the adapter's item count and the number of laid-out children both equal rows, so
     * callers can index children directly.
     */
    private static RecyclerView list(android.app.Activity a, int rows) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.screen_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    @Test
    public void viewedBooksShowAsFootprintsWithTheAdRow() throws Exception {
        // Opening the detail screen for a book that carries only an id records a footprint.
        MainActivity main = main();
        String[] ids = {"1002", "1004"};
        for (int i = 0; i < ids.length; i++) {
            Book book = new Book();
            book.setId(ids[i]);
            Robolectric.buildActivity(BookDetailActivity.class,
                    new Intent(main, BookDetailActivity.class).putExtra("book", book)).setup();
            // viewed copies i because the lambda needs an effectively final value. Waiting for the
            // count to reach i + 1 after each visit keeps the two visits in order, 1002 and then
            // 1004.
            int viewed = i + 1;
            waitFor(() -> new BookDetailModel().getFootprints().size() == viewed);
        }
        click(main, R.id.function_navigation_myfootprint);
        MyFootprintActivity footprints = open(main, MyFootprintActivity.class);
        // Three rows: the two visited books plus the ad row, which the next assert expects at
        // index 2.
        RecyclerView list = list(footprints, 3);
        String shown = texts(list).toString();
        assertTrue(shown, shown.contains("星河彼岸") && shown.contains("长安旧梦"));
        assertEquals(AppConstants.FOOTPRINT_AD_ID, ((com.nornenix.ebook.app.adapter.MyFootprintAdapter) list.getAdapter())
                .getItem(2).getNovelId());
        // Clicking a book row starts the detail screen again; only the started intent is checked,
        // and that activity is not built.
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
        // The success toast confirms the login finished before the book lists are opened, since
        // the lists belong to the logged-in account.
        toast(str(R.string.login_login_success_txt));
        click(main, R.id.function_navigation_mybooklist);
        MyBookListActivity mine = open(main, MyBookListActivity.class);
        // One list, the default collection. Clicking it opens the list detail, which must show
        // both of that list's books.
        RecyclerView lists = list(mine, 1);
        assertTrue(texts(lists).toString().contains("我的收藏"));
        lists.getChildAt(0).performClick();
        BookListDetailActivity detail = open(mine, BookListDetailActivity.class);
        String books = texts(list(detail, 2)).toString();
        assertTrue(books, books.contains("霓虹街角") && books.contains("雨夜谜案"));
    }

    /** Shows the adapter's items in a list on the screen; its rows. */
    private static RecyclerView show(RecyclerView list, RecyclerView.Adapter<?> adapter, Object... items) throws Exception {
        ((BaseRecyclerAdapter) adapter).addItems(Arrays.asList(items));
        // The items are added before the adapter is attached, so the first layout binds every
        // item. The wait needs one child per item, which holds only while all items fit on screen.
        list.setAdapter(adapter);
        waitFor(() -> list.getChildCount() == items.length);
        return list;
    }

    private static int icon(View row, int id) {
        // Returns the drawable resource id that the row's ImageView was created from, read through
        // the Robolectric shadow.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unhostedListPartsShowTheirItems() throws Exception {
        MainActivity main = main();
        // The list is added to the main screen's content so it gets laid out; the layout manager
        // is what creates its child rows.
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(list);
        Gson gson = new Gson();
        PayCommodityAdapter pay = new PayCommodityAdapter(main);
        // The selection is set before the items are shown, which checks that it is applied at bind
        // time: row 1 is selected and row 0 is not.
        pay.setSelectedPosition(1);
        show(list, pay, gson.fromJson("{words:'打赏一',price:'6元'}", PayCommodity.class),
                gson.fromJson("{words:'打赏二',priceshow:'¥',money:'12'}", PayCommodity.class));
        // The second item has no price text, so its row joins the currency sign and the money with
        // a space.
        assertEquals(Arrays.asList("打赏一", "6元", "打赏二", "¥ 12"), texts(list));
        assertTrue(!list.getChildAt(0).isSelected() && list.getChildAt(1).isSelected());
        pay.setSelectedPosition(0);
        // Moving the selection to 0 must rebind both rows, so the highlight swaps over.
        waitFor(() -> list.getChildAt(0).isSelected() && !list.getChildAt(1).isSelected());

        show(list, new PayOtherAdapter(main), gson.fromJson("{paycname:'支付宝',paycaccount:'pay@a.cn'}", PayOther.class));
        Spanned payOther = (Spanned) ((TextView) list.getChildAt(0)).getText();
        assertEquals("支付宝：pay@a.cn", payOther.toString());
        // The underline starts at offset 4, right after the three-character name and the
        // full-width colon, that is, at the account.
        assertEquals(4, payOther.getSpanStart(payOther.getSpans(0, payOther.length(), UnderlineSpan.class)[0]));

        // Each type gets a fresh adapter: type 1 shows the collect icon and type 2 the
        // history-link icon. Only the first two texts of the row are compared.
        for (int type = 1; type <= 2; type++) {
            CacheBean site = new CacheBean();
            site.setLastModified("书站" + type);
            site.setData("http://a.cn/" + type);
            show(list, new DownloadHistoryAdapter(main, type), site);
            assertEquals(Arrays.asList("书站" + type, "http://a.cn/" + type), texts(list).subList(0, 2));
            assertEquals(type == 1 ? R.drawable.txtdl_collect : R.drawable.txtdl_hislink,
                    icon(list.getChildAt(0), R.id.item_txt_download_history_image));
        }

        // The first Rank argument is the icon frame's background color, the second the icon
        // drawable, and the third the only text.
        show(list, new RankAdapter(main), new Rank(0xFF336699, R.drawable.default_cover, "热门榜"));
        assertEquals(Arrays.asList("热门榜"), texts(list));
        assertEquals(0xFF336699, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.item_rank_icon_bg_layout).getBackground()).getColor());
        assertEquals(R.drawable.default_cover, icon(list.getChildAt(0), R.id.item_rank_icon_image));

        List<Book> ads = new ArrayList<>();
        for (String id : new String[]{AppConstants.NATIVE_AD_FACEBOOK_NATIVE_LIST_ID, AppConstants.NATIVE_AD_INMOBI_NATIVE_LIST_ID,
                AppConstants.NATIVE_AD_GOOGLE_NATIVE_LIST_ID}) {
            Book ad = new Book();
            ad.setId(id);
            ads.add(ad);
        }
        // Each native ad id gets a placeholder book. The adapter is filled with addAll instead of
        // show, and the wait is on texts alone because the ad texts may appear later.
        NativeAdListAdapter nativeAds = new NativeAdListAdapter(main);
        nativeAds.addAll(ads);
        list.setAdapter(nativeAds);
        waitFor(() -> texts(list).containsAll(Arrays.asList("原生一", "原生二", "原生三")));
    }

    /** Hands the finished picker's result back to the screen that started it. */
    private static void back(android.app.Activity to, android.app.Activity from) {
        // Pairs the request the target started for a result with the finished screen's code and
        // data, and delivers them as the framework would when the picker closes.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void aNewBookListKeepsItsIntrosAndOpensFromMyLists() throws Exception {
        // no stored user from an earlier test, whom the start would log in again beside alice
        UserManager.getInstance().logout(null);
        MainActivity main = main();
        // Seven shelf books are saved locally before login; 2001 to 2004 have no server entry,
        // which later leaves three rows in the list detail.
        for (String id : "2001,2002,2003,2004,1002,1003,1004".split(",")) {
            CollectBook b = new CollectBook();
            b.setCollectId(id);
            b.setName("book " + id);
            b.setLastCapterName("第" + id + "章");
            b.save();
        }
        UserManager.getInstance().login("alice", "alice2024");
        // The login completes asynchronously, so the book list screen is opened only once the
        // account reports it is logged in.
        waitFor(() -> UserManager.getInstance().isLogin());
        click(main, R.id.function_navigation_mybooklist);
        MyBookListActivity mine = open(main, MyBookListActivity.class);
        shadowOf(mine).clickMenuItem(R.id.activity_toolbar_create_element_item);
        CreateElementActivity editor = open(mine, CreateElementActivity.class);
        type(editor, R.id.create_element_title_et, "夜读");
        click(editor, R.id.create_element_save_bt);
        // Saving with a title but no books yet is refused with the empty-list toast.
        toast(str(R.string.create_element_empty_txt));

        click(editor, R.id.create_element_search_bt);
        BookSearchActivity search = open(editor, BookSearchActivity.class);
        type(search, R.id.local_search_edit, "星河彼岸");
        click(search, R.id.local_search_bt);
        RecyclerView found = (RecyclerView) search.findViewById(R.id.local_search_result_list);
        // The title keyword finds one book; tapping it selects it, and done returns it to the
        // editor.
        waitFor(() -> found.getChildCount() == 1);
        found.getChildAt(0).performClick();
        click(search, R.id.local_search_done_bt);
        back(editor, search);

        // the shelf picker gets 1002 locked: of seven taps six count
        click(editor, R.id.create_element_shelf_bt);
        AddBookFromShelfActivity shelf = open(editor, AddBookFromShelfActivity.class);
        waitFor(() -> true);
        for (int i = 0; i < 7; i++) {
            shelf.onItemClick(i);
        }
        // Finishing after the seven taps returns the counted picks to the editor.
        click(shelf, R.id.select_finish_bt);
        back(editor, shelf);

        RecyclerView rows = (RecyclerView) editor.findViewById(R.id.screen_recyclerview);
        // Seven rows: one book from the search plus six counted taps from the shelf.
        waitFor(() -> rows.getAdapter().getItemCount() == 7);
        String shown = texts(rows).toString();
        // The searched book comes first with its author and category. A shelf row shows its latest
        // chapter taken from the saved CollectBook.
        assertTrue(shown, shown.startsWith("[星河彼岸, 作者：林北川, 玄幻") && shown.contains("最新：第100"));
        for (int i = 0; i < 2; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.item_create_element_intro_txt)).setText("简介" + i);
        }
        // scrolled step by step, the rows typed into are reused for other books
        for (int i = 1; i < 7; i++) {
            rows.scrollToPosition(i);
            waitFor(() -> true);
        }
        click(editor, R.id.create_element_save_bt);
        toast("书单已保存");
        // After the save toast, the editor's result goes back to the my-lists screen, which
        // reloads its lists.
        back(mine, editor);

        // The new list is the only one under this account.
        RecyclerView lists = list(mine, 1);
        assertTrue(texts(lists).toString(), texts(lists).toString().contains("夜读"));
        lists.getChildAt(0).performClick();
        BookListDetailActivity detail = open(mine, BookListDetailActivity.class);
        list(detail, 3); // the server has no books 2001-2004
        // The saved record is fetched from the server by the list id in the detail screen's
        // intent. Field 2 holds the user name, field 3 the title, and field 5 the comma-joined
        // book ids, starting with 1002.
        String[] saved = server.bookList(((BookElement) detail.getIntent().getSerializableExtra("bookElement")).getListId());
        assertEquals(Arrays.asList("alice", "夜读", "1002,"), Arrays.asList(saved[2], saved[3], saved[5].substring(0, 5)));
        // The intros typed into rows 0 and 1 survive the scrolling that reused those views; the
        // third book has none, so its field is empty.
        assertEquals(Arrays.asList("简介0", "简介1", ""), Arrays.asList(saved).subList(6, 9));
    }
}
