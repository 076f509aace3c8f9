/*
 * Exercises the rankings screens against the local book server. This covers the main screen's rank
 * tab with its men's and women's lists and the foldable category and tag grids. It also covers the
 * weekly and all-time ranking activity, with paging, an ad row and pull to refresh, and the
 * category grid that leads to four ranking tabs per category. Each test starts from startMain and
 * follows tapped rows through the intent returned by next, then builds the target activity from
 * that intent. Helpers read adapter data from a fragment's EasyRecyclerView, and names drops ad
 * rows so that ordering checks see books only.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookRankListActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.CategoryActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bookserver.BookServer;

import static com.nornenix.ebook.app.BookCityTest.find;
import static com.nornenix.ebook.app.BookCityTest.openedBook;
import static com.nornenix.ebook.app.BookCityTest.shows;
import static com.nornenix.ebook.app.BookCityTest.startMain;
import static com.nornenix.ebook.app.BookCityTest.tapRow;
import static com.nornenix.ebook.app.BookCityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rankings tab, the rank list screens and the categories. */
public class RankingsTest extends AppTest {

    static {
        // The rank-list ad on; 悬疑 (tag 推理) gets three more books, so its lists have a second page.
        String extra = "\nad|rankList|true|72|排行广告|/discover";
        // Runs once when the class loads, so every test here sees these records. The loop adds
        // three book lines that differ only by i; for example, i=2 gives a line containing "1202"
        // and "谜2".
        for (int i = 1; i <= 3; i++) {
            extra += "\nbook|120" + i + "|谜" + i + "|顾言|c5|t4|连载|lady|#37474F|1600000000|1,1," + i + "|0|6.0|1|谜案" + i;
        }
        serveWith(extra);
    }

    /**
     * Takes the next queued started-activity intent of the given activity and fails unless it
     * targets the expected class. Each call consumes one intent, so calls must follow the order in
     * which activities were started.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Counts adapter items rather than laid-out child views, so rows scrolled out of view still
     * count.
     */
    private static int rows(Activity a, int recyclerId) {
        return ((RecyclerView) a.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    @Test
    public void rankTabOpensGridRanksMoreListsAndSearch() throws Exception {
        final Activity main = startMain(R.id.main_book_list_bt);
        tapRow(main.findViewById(R.id.fragment_top_rank_men_recyclerView), "热门榜");
        Intent week = next(main, RankListWeekActivity.class);
        // The men's hot row sends its title with category "man" and type "hot" as extras.
        assertEquals(Arrays.asList("热门榜", "man", "hot"), Arrays.asList(week.getStringExtra("title"),
                week.getStringExtra("category"), week.getStringExtra("type")));
        tapRow(main.findViewById(R.id.fragment_top_rank_women_recyclerView), "好评榜");
        Intent lady = next(main, RankListWeekActivity.class);
        // The same kind of row in the women's list sends category "lady"; the 好评榜 row sends type
        // "vote".
        assertEquals(Arrays.asList("lady", "vote"), Arrays.asList(lady.getStringExtra("category"), lady.getStringExtra("type")));

        // "More": the server's categories (male) and tags (female), loaded on the first tap, folded by the next.
        tap(main.findViewById(R.id.fragment_top_man_more));
        // The first tap only starts the load, so the grid entries are waited for.
        waitFor(() -> shows(main, "玄幻", "都市", "历史"));
        tapRow(main.findViewById(R.id.fragment_top_man_recyclerview), "都市");
        Classify man = (Classify) next(main, BookRankListActivity.class).getSerializableExtra("Classify");
        // A server category carries category type 19; the tag opened below carries 20.
        assertEquals(Arrays.asList("c2", "都市", 19), Arrays.asList(man.getId(), man.getName(), man.getCategoryType()));
        tap(main.findViewById(R.id.fragment_top_man_more));
        // The second tap folds the grid by emptying its adapter, which shows up as zero items.
        waitFor(() -> rows(main, R.id.fragment_top_man_recyclerview) == 0);
        tap(main.findViewById(R.id.fragment_top_woman_more));
        waitFor(() -> shows(main, "热血", "成长", "治愈", "推理"));
        tapRow(main.findViewById(R.id.fragment_top_woman_recyclerview), "推理");
        Intent tagIntent = next(main, BookRankListActivity.class);
        assertEquals(20, ((Classify) tagIntent.getSerializableExtra("Classify")).getCategoryType());

        // A tag's books come from the tag list, a tap opens the book.
        final Activity tag = Robolectric.buildActivity(BookRankListActivity.class, tagIntent).setup().get();
        waitFor(() -> shows(tag, "雨夜谜案"));
        RecyclerView tagList = (RecyclerView) tag.findViewById(R.id.screen_recyclerview);
        // Scrolling 5000 pixels down shows the end of the list, which starts the next load; the
        // tag then lists four books.
        tagList.scrollBy(0, 5000);
        waitFor(() -> rows(tag, R.id.screen_recyclerview) == 4);
        // bookNames keeps adapter order, so this assertion pins the order as well as the content.
        assertEquals(Arrays.asList("雨夜谜案", "谜3", "谜2", "谜1"), bookNames(tagList));
        tapRow(tagList, "雨夜谜案");
        assertEquals("1007", openedBook(tag).getId());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.fragment_rank_list_toolbar);
        // Runs the toolbar's search item as if it had been chosen from the menu.
        toolbar.getMenu().performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        next(main, BookSearchActivity.class);
    }

    @Test
    public void moreListFailedLoadToastsThenLoadsOnNextTap() throws Exception {
        // The port is kept so that the server restarted below listens on the same port.
        int port = server.port();
        server.stop();
        final Activity main = startMain(R.id.main_book_list_bt);
        tap(main.findViewById(R.id.fragment_top_woman_more));
        // The progress view hiding marks the end of the failed load.
        waitFor(() -> main.findViewById(R.id.fragment_top_woman_more_progress_view).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.tips_loadfaild_txt), ShadowToast.getTextOfLatestToast());
        // A failed load leaves the grid empty, and the next tap loads again instead of folding it.
        assertEquals(0, rows(main, R.id.fragment_top_woman_recyclerview));
        server = BookServer.start(port);
        tap(main.findViewById(R.id.fragment_top_woman_more));
        waitFor(() -> shows(main, "热血", "推理"));
    }

    @Test
    public void rankListWeekPagesRefreshesAndSwitchesPeriod() throws Exception {
        final Activity main = startMain(R.id.main_book_city_bt);
        // The hot tab on the book city screen opens RankListWeekActivity.
        main.findViewById(R.id.item_book_city_tab_hot_txt).performClick();
        final FragmentActivity ranks = Robolectric.buildActivity(RankListWeekActivity.class,
                next(main, RankListWeekActivity.class)).setup().get();
        // Week: the five male books by week hits, three a page; the second page comes when the end is shown.
        final Fragment week = ranks.getSupportFragmentManager().findFragmentByTag("week");
        waitFor(() -> names(week).size() >= 3);
        // Scrolling to the last adapter item shows the end of the list and brings in the second
        // page, giving five books in total.
        list(week).scrollToPosition(adapter(week).getCount() - 1);
        waitFor(() -> names(week).size() == 5);
        assertEquals(Arrays.asList("霓虹街角", "青锋录", "边城烽火", "星河彼岸", "长安旧梦"), names(week));
        // The ad row sits third in the week list only; a tap opens the ad, not a book.
        assertEquals(AppConstants.AD_ITEM_ID, ((Book) adapter(week).getItem(2)).getId());
        // The ad row is scrolled into view first so that it is laid out before it is touched.
        list(week).scrollToPosition(2);
        waitFor(() -> lists(week, "排行广告"));
        touch(BookCityTest.row(week.getView(), "排行广告"));
        // The ad opens the server's /discover address, which comes from the ad line in the static
        // block.
        assertEquals(server.baseUrl() + "/discover", shadowOf(ranks).getNextStartedActivity().getDataString());
        // Five books plus the ad make six items, so position 5 is the last one, 长安旧梦.
        list(week).scrollToPosition(5);
        waitFor(() -> lists(week, "长安旧梦"));
        tapRow(week.getView(), "长安旧梦");
        assertEquals("1004", openedBook(ranks).getId());

        // A pull to refresh starts again from the first page.
        final EasyRecyclerView easy = (EasyRecyclerView) week.getView().findViewById(R.id.easy_recyclerview);
        // Starts the refresh directly; the wait reads the SwipeRefreshLayout that is the
        // EasyRecyclerView's first child.
        easy.setRefreshing(true);
        waitFor(() -> !((SwipeRefreshLayout) easy.getChildAt(0)).isRefreshing() && names(week).size() == 5);
        // After the refresh the list again starts with the first page's first book.
        assertEquals("霓虹街角", names(week).get(0));

        // All time: another order, loaded when the tab is first chosen.
        ((TabLayout) ranks.findViewById(R.id.screen_tablayout)).getTabAt(2).select();
        final Fragment total = ranks.getSupportFragmentManager().findFragmentByTag("total");
        // The all-time fragment may have no view until its tab is shown, hence the null check
        // before names.
        waitFor(() -> total.getView() != null && names(total).size() == 5);
        assertEquals(Arrays.asList("星河彼岸", "长安旧梦", "青锋录"), names(total).subList(0, 3));
        // The adapter holds exactly the five books, so this list has no ad row.
        assertEquals(5, adapter(total).getCount());
        // Selecting the third tab hides the week fragment.
        assertFalse(week.isVisible());
    }

    @Test
    public void categoryGridOpensFourRankTabsOfItsBooks() throws Exception {
        final Activity main = startMain(R.id.main_book_city_bt);
        // The 全部 entry is polled for before it is tapped, since it only appears once the book city
        // has loaded.
        waitFor(() -> find(main.getWindow().getDecorView(), "全部") != null);
        tap(find(main.getWindow().getDecorView(), "全部"));
        final Activity grid = Robolectric.buildActivity(CategoryActivity.class, next(main, CategoryActivity.class)).setup().get();
        waitFor(() -> shows(grid, "玄幻", "都市", "历史", "言情", "悬疑"));
        tapRow(grid.findViewById(R.id.category_recyclerview), "玄幻");
        Intent intent = next(grid, BookListCategoryActivity.class);
        assertEquals("c1", intent.getStringExtra("categoryId"));
        final FragmentActivity category = Robolectric.buildActivity(BookListCategoryActivity.class, intent).setup().get();
        waitFor(() -> shows(category, "热门", "新书", "好评", "完本"));
        // Fragments are taken by index: 0 holds the hot list and 3 the finished list, as the
        // assertions below expect.
        final Fragment hot = category.getSupportFragmentManager().getFragments().get(0);
        final Fragment over = category.getSupportFragmentManager().getFragments().get(3);
        // Hot: both c1 books by all hits; finished: only the finished one; no next page is asked for.
        waitFor(() -> lists(hot, "青锋录") && lists(over, "星河彼岸"));
        assertEquals(Arrays.asList("星河彼岸", "青锋录"), names(hot));
        // Only one c1 book appears in the finished list, and both appear in the hot list, so the
        // tabs load different lists for the same category.
        assertEquals(Arrays.asList("星河彼岸"), names(over));
        tapRow(hot.getView(), "青锋录");
        assertEquals("1001", openedBook(category).getId());

        // 悬疑 has four books: its hot tab gets the second page when the end is shown.
        tapRow(grid.findViewById(R.id.category_recyclerview), "悬疑");
        // Builds the 悬疑 category activity and keeps only its first fragment, the hot tab.
        final Fragment mystery = Robolectric.buildActivity(BookListCategoryActivity.class, next(grid, BookListCategoryActivity.class))
                .setup().get().getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> lists(mystery, "谜2"));
        // Position 2 is the third row; showing it brings in the next page, raising the count to
        // four.
        list(mystery).scrollToPosition(2);
        waitFor(() -> names(mystery).size() == 4);
        assertEquals(Arrays.asList("雨夜谜案", "谜3", "谜2", "谜1"), names(mystery));
    }

    /**
     * Returns false when the fragment has no view yet, instead of failing on a null view.
     */
    private static boolean lists(Fragment f, String text) {
        return f.getView() != null && texts(f.getView()).contains(text);
    }

    private static void tap(View v) {
        // Idles the main looper for one second before clicking, so work posted earlier runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
    }

    private static RecyclerView list(Fragment f) {
        // Reaches the RecyclerView inside the fragment's EasyRecyclerView; it throws if the
        // fragment has no view.
        return ((EasyRecyclerView) f.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    private static RecyclerArrayAdapter<?> adapter(Fragment f) {
        return (RecyclerArrayAdapter<?>) list(f).getAdapter();
    }

    /** The names of the books (not ads) a list fragment shows, in order. */
    private static List<String> names(Fragment f) {
        return bookNames(list(f));
    }

    private static List<String> bookNames(RecyclerView list) {
        // Each adapter item is cast to Book, and ad rows are told apart only by their AD_ITEM_ID
        // id.
        List<String> out = new ArrayList<>();
        for (Object book : ((RecyclerArrayAdapter<?>) list.getAdapter()).getAllData()) {
            if (!AppConstants.AD_ITEM_ID.equals(((Book) book).getId())) {
                out.add(((Book) book).getName());
            }
        }
        return out;
    }
}
