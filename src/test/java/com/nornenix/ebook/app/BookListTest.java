package com.nornenix.ebook.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nornenix.ebook.app.adapter.CreateBookListAdapter;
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

    static {
        serveWith("\nad|footprint|true|50|发现好书|/discover\nad|native1|true|50|原生一|/discover"
                + "\nad|native2|true|50|原生二|/discover\nad|native3|true|50|原生三|/discover");
    }

    private static RecyclerView list(android.app.Activity a, int rows) throws Exception {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.screen_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    @Test
    public void viewedBooksShowAsFootprintsWithTheAdRow() throws Exception {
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

    /** Shows the adapter's items in a list on the screen; its rows. */
    private static RecyclerView show(RecyclerView list, RecyclerView.Adapter<?> adapter, Object... items) throws Exception {
        ((BaseRecyclerAdapter) adapter).addItems(Arrays.asList(items));
        list.setAdapter(adapter);
        waitFor(() -> list.getChildCount() == items.length);
        return list;
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unhostedListPartsShowTheirItems() throws Exception {
        MainActivity main = main();
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(list);
        Gson gson = new Gson();
        PayCommodityAdapter pay = new PayCommodityAdapter(main);
        pay.setSelectedPosition(1);
        show(list, pay, gson.fromJson("{words:'打赏一',price:'6元'}", PayCommodity.class),
                gson.fromJson("{words:'打赏二',priceshow:'¥',money:'12'}", PayCommodity.class));
        assertEquals(Arrays.asList("打赏一", "6元", "打赏二", "¥ 12"), texts(list));
        assertTrue(!list.getChildAt(0).isSelected() && list.getChildAt(1).isSelected());
        pay.setSelectedPosition(0);
        waitFor(() -> list.getChildAt(0).isSelected() && !list.getChildAt(1).isSelected());

        show(list, new PayOtherAdapter(main), gson.fromJson("{paycname:'支付宝',paycaccount:'pay@a.cn'}", PayOther.class));
        Spanned pay2 = (Spanned) ((TextView) list.getChildAt(0)).getText();
        assertEquals("支付宝：pay@a.cn", pay2.toString());
        assertEquals(4, pay2.getSpanStart(pay2.getSpans(0, pay2.length(), UnderlineSpan.class)[0]));

        for (int type = 1; type <= 2; type++) {
            CacheBean site = new CacheBean();
            site.setLastModified("书站" + type);
            site.setData("http://a.cn/" + type);
            show(list, new DownloadHistoryAdapter(main, type), site);
            assertEquals(Arrays.asList("书站" + type, "http://a.cn/" + type), texts(list).subList(0, 2));
            assertEquals(type == 1 ? R.drawable.txtdl_collect : R.drawable.txtdl_hislink,
                    icon(list.getChildAt(0), R.id.item_txt_download_history_image));
        }

        show(list, new CreateBookListAdapter(main), gson.fromJson("{Name:'青锋录',Author:'林北川',LastChapter:'第三章'}", Book.class),
                gson.fromJson("{Name:'春日来信',Author:'苏晚',CName:'言情'}", Book.class));
        assertEquals(Arrays.asList("青锋录", "作者：林北川", "最新：第三章", "春日来信", "作者：苏晚", "言情"), texts(list));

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
        NativeAdListAdapter nativeAds = new NativeAdListAdapter(main);
        nativeAds.addAll(ads);
        list.setAdapter(nativeAds);
        waitFor(() -> texts(list).containsAll(Arrays.asList("原生一", "原生二", "原生三")));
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
