/*
 * Turns chapter text into pages and drives the reader's pager over them. load runs resolveChapter
 * and preparePages on the BookTaskExecutor thread, then posts showChapter to the handler.
 * showChapter builds the pager items from the previous, current and next chapters' pages held in
 * ChapterManager and scrolls to the read page. A sequence counter lets only the latest load reach
 * the screen, and the loading flag holds off page turns and window rebuilds until it does. Each
 * settled page goes through onPageShown, which updates chapterId and readPage, tells the activity,
 * stores progress and, on a chapter change, rebuilds the window and asks for neighbouring
 * chapters; neighbours laid out later post rebuildTask so they join the pager.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookChapterAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.simulation.PageView;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The reader's page factory. Loads a chapter (chapter list and text from the book server, the
 * chapter cache or an imported file's cache), cuts it into pages with ThemeManager's paint for
 * the read size, keeps them in ChapterManager and shows them in the pager: the current chapter
 * with its neighbours once they are loaded. Page changes are reported to the reader.
 */
public class ReadBookPageManager {

    /**
     * showChapter makes this the only line of the page it shows for a failed load, and isFailed
     * looks for it.
     */
    public static final String LOAD_FAILED = "LOAD_FAILED";
    /**
     * showChapter clamps every target to the page count, so this value opens a chapter at its last
     * page.
     */
    private static final int LAST_PAGE = Integer.MAX_VALUE;

    private final BookReadActivity activity;
    private final Handler handler;
    private final ChapterManager chapterManager;
    private final RecyclerViewPager pager;
    private final BookChapterAdapter adapter;
    /**
     * Incremented by every load and by release; a finished load is shown only if the counter still
     * holds the value that load took.
     */
    private final AtomicInteger loadSeq = new AtomicInteger();
    private PageView pageView;

    /**
     * Background tasks read these fields: preparePages reads bookId and localBook, and paginate
     * reads the read size.
     */
    private volatile String bookId;
    private volatile String chapterId;
    private volatile int readWidth;
    private volatile int readHeight;
    private volatile boolean localBook;
    private volatile boolean loading;
    /**
     * Becomes true once fetchChapters returns a list, so server books fetch their chapter list on
     * each load until a fetch succeeds.
     */
    private boolean listLoaded;
    /**
     * readPage is the 1-based page within chapterId; currentPos is the adapter position of the
     * shown page, -1 before any items are set.
     */
    private int readPage;
    private int currentPos = -1;
    /**
     * Item count plus the first and last chapter ids of the items last set; rebuildWindow compares
     * against it to skip resets that would change nothing.
     */
    private String windowKey = "";
    /**
     * These three hold the sizes noted by resetLayout, which onOrientationChanged compares
     * against.
     */
    private int widthBefore;
    private int heightBefore;
    private int heightDelta;
    private boolean modeChanging;
    private boolean autoReading;
    private boolean restoringMode;
    private boolean speaking;

    /**
     * Kept in a field so that release can remove posts of it that have not run yet.
     */
    private final Runnable rebuildTask = new Runnable() {
        @Override
        public void run() {
            rebuildWindow();
        }
    };

    public ReadBookPageManager(BookReadActivity activity, Handler handler, ChapterManager chapterManager,
                               RecyclerViewPager pager) {
        this.activity = activity;
        this.handler = handler;
        this.chapterManager = chapterManager;
        this.pager = pager;
        adapter = new BookChapterAdapter(activity, pager);
        adapter.setOnInViewClickListener(R.id.item_read_error_reload_bt, new BaseRecyclerAdapter.InViewClickListener() {
            @Override
            public void onInViewClick(View itemView, View clickedView, Integer position) {
                ReadBookPageManager.this.activity.reloadChapter();
            }
        });
        pager.setAdapter(adapter);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only once a scroll settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onPageShown(ReadBookPageManager.this.pager.getCurrentPosition(), false);
                }
            }
        });
    }

    public void setReadSize(int width, int height) {
        readWidth = width;
        readHeight = height;
    }

    public void setChapter(String bookId, String chapterId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        chapterManager.setBook(bookId);
    }

    public void setLocalBook(boolean local) {
        localBook = local;
    }

    /**
     * Loads the current chapter in the background and shows its page (1-based, 0 the first).
     */
    public void loadPage(int page) {
        load(page, -1);
    }

    /**
     * @param fraction when not negative, the place to show as a share of the chapter's pages
     */
    private void load(final int page, final float fraction) {
        final int seq = loadSeq.incrementAndGet();
        loading = true;
        activity.showLoading();
        // The ids are captured now, so a chapter change made while the task waits does not alter
        // what the task loads.
        final String book = bookId;
        final String requested = chapterId;
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final String id = resolveChapter(book, requested);
                final List<Vector> pages = id == null ? null : preparePages(book, id);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (seq == loadSeq.get()) {
                            // A non-negative fraction is passed as the place; otherwise the page
                            // number is passed as a float.
                            showChapter(id, fraction >= 0 ? fraction : page, fraction >= 0, pages);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches and lays out a chapter on the calling (background) thread, then adds it to the
     * pager when it is a neighbour of the current one.
     */
    public void loadChapter(String bookId, String chapterId, String chapterTitle) {
        // Returns when the book has changed since the task was queued, or when the chapter is
        // already laid out.
        if (bookId == null || !bookId.equals(this.bookId) || chapterManager.getPages(chapterId) != null) {
            return;
        }
        if (preparePages(bookId, chapterId) != null) {
            // This method runs on a background thread, so the window rebuild is posted to the
            // handler.
            handler.post(rebuildTask);
        }
    }

    private String resolveChapter(String book, String id) {
        if (TextUtils.isEmpty(book)) {
            return null;
        }
        ReadSettings settings = ReadSettings.getInstance();
        // Local books never fetch the chapter list.
        if (!localBook && !listLoaded) {
            listLoaded = settings.fetchChapters(book) != null;
        }
        // An empty id opens the book's first chapter; with no chapter list the id becomes null and
        // showChapter shows the failed page.
        if (settings.isEmptyChapterId(id)) {
            List<ChapterBean> list = settings.getChapters(book);
            id = list == null || list.isEmpty() ? null : list.get(0).getOid();
        }
        return id;
    }

    private List<Vector> preparePages(String book, String id) {
        List<Vector> pages = chapterManager.getPages(id);
        if (pages == null || pages.isEmpty()) {
            // Local books only read the cache, while server books may fetch the text and cache it.
            String text = localBook ? ChapterFileCache.readChapter(book, id) : ChapterFileCache.loadChapter(book, id);
            pages = TextUtils.isEmpty(text) ? null : paginate(text);
            // Pages are stored only while their book is still the current one, so a late result
            // for another book stays out of the shared store.
            if (pages != null && book.equals(bookId)) {
                chapterManager.putPages(id, pages);
            }
        }
        return pages;
    }

    /**
     * Cuts text into pages of lines for the read size; a paragraph's last line ends in "\n".
     */
    private List<Vector> paginate(String text) {
        // Waits up to 50 × 100 ms = 5 s for a read size, then lays out with whatever size is set.
        for (int i = 0; i < 50 && readHeight == 0; i++) {
            SystemClock.sleep(100);
        }
        ThemeManager theme = ThemeManager.getInstance();
        TextPaint paint = theme.getTextPaint();
        float width = readWidth - 2 * ThemeManager.MARGIN_X;
        float height = readHeight - 2 * ThemeManager.MARGIN_Y;
        float lineHeight = theme.getLineHeight();
        List<Vector> pages = new ArrayList<>();
        Vector<String> page = new Vector<>();
        float used = 0;
        for (String paragraph : text.split("\r?\n")) {
            // Trims whitespace and ideographic spaces (U+3000) at both ends, so blank paragraphs
            // are dropped below.
            paragraph = paragraph.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
            if (paragraph.isEmpty()) {
                continue;
            }
            // Each paragraph is indented by two ideographic spaces.
            paragraph = "\u3000\u3000" + paragraph;
            while (paragraph.length() > 0) {
                // breakText gives the number of characters that fit the width; the minimum of 1
                // keeps the loop advancing even when one character is wider than the line.
                int count = Math.max(1, paint.breakText(paragraph, true, width, null));
                String line = paragraph.substring(0, count);
                paragraph = paragraph.substring(count);
                // A page is closed before a line that would overflow it, but never while it is
                // empty, so each page holds at least one line. Example: height 1000 and line
                // height 60 fit 16 lines (960), and the 17th (1020) starts a new page. Paragraph
                // spacing counts toward the used height.
                if (used + lineHeight > height && !page.isEmpty()) {
                    pages.add(page);
                    page = new Vector<>();
                    used = 0;
                }
                page.add(paragraph.isEmpty() ? line + "\n" : line);
                used += lineHeight;
            }
            used += theme.getParagraphSpacing();
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        // Null when no paragraph had text, which callers treat like a failed load.
        return pages.isEmpty() ? null : pages;
    }

    private void showChapter(String id, float place, boolean isFraction, List<Vector> pages) {
        loading = false;
        activity.hideLoading();
        if (id != null) {
            chapterId = id;
        }
        List<BookChapter> items;
        if (pages == null) {
            Vector<String> failed = new Vector<>();
            failed.add(LOAD_FAILED);
            items = new ArrayList<>();
            items.add(new BookChapter(bookId, chapterId, chapterName(chapterId), 1, 1, failed));
            readPage = 1;
        } else {
            // Example: fraction 0.5 over 20 pages gives 1 + 10 = page 11; page 0 is clamped to 1
            // and LAST_PAGE to 20.
            int target = isFraction ? 1 + (int) (place * pages.size()) : (int) place;
            readPage = Math.min(Math.max(target, 1), pages.size());
            // Stored again because preparePages skips storing when the book changed, and window()
            // reads only from the store.
            chapterManager.putPages(chapterId, pages);
            items = window();
        }
        int pos = indexOf(items);
        setItems(items, pos);
        // force makes the activity, progress and neighbour requests update even when the position
        // equals currentPos.
        onPageShown(pos, true);
        if (modeChanging) {
            activity.showContent();
        }
        if (autoReading) {
            activity.resumeAutoRead();
        }
        if (restoringMode) {
            restoringMode = false;
            activity.showReadViews();
        }
        if (pages != null) {
            // Neighbours are requested only after a successful load.
            requestNeighbours();
        }
    }

    /**
     * Pages of the previous, current and next chapter, as far as they are laid out.
     */
    private List<BookChapter> window() {
        List<BookChapter> items = new ArrayList<>();
        // The items run previous chapter pages, then current, then next; a neighbour that is not
        // laid out adds nothing.
        ChapterBean bean = ReadSettings.getInstance().getChapter(bookId, chapterId);
        if (bean != null) {
            addPages(items, bean.getPid());
        }
        addPages(items, chapterId);
        if (bean != null) {
            addPages(items, bean.getNid());
        }
        return items;
    }

    private void addPages(List<BookChapter> items, String id) {
        List<Vector> pages = id == null ? null : chapterManager.getPages(id);
        if (pages != null) {
            String name = chapterName(id);
            for (int i = 0; i < pages.size(); i++) {
                items.add(new BookChapter(bookId, id, name, i + 1, pages.size(), pages.get(i)));
            }
        }
    }

    private int indexOf(List<BookChapter> items) {
        for (int i = 0; i < items.size(); i++) {
            // Matches both chapter and page; when nothing matches, the first item is used.
            if (TextUtils.equals(items.get(i).getChapterId(), chapterId) && items.get(i).getReadPage() == readPage) {
                return i;
            }
        }
        return 0;
    }

    private void setItems(List<BookChapter> items, int pos) {
        adapter.clearItems();
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
        pager.getLayoutManager().scrollToPosition(pos);
        currentPos = pos;
        // items must not be empty; both callers guarantee at least one item.
        windowKey = items.size() + items.get(0).getChapterId() + items.get(items.size() - 1).getChapterId();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    private void rebuildWindow() {
        BookChapter shown = getChapter(currentPos);
        // Skipped while loading, on a failed page, or before the current chapter is laid out; the
        // last check also keeps window() non-empty for the key below.
        if (loading || shown == null || isFailed(shown) || chapterManager.getPages(chapterId) == null) {
            return;
        }
        List<BookChapter> items = window();
        String key = items.size() + items.get(0).getChapterId() + items.get(items.size() - 1).getChapterId();
        // The adapter is reset only when the window's count or end chapters changed, that is, when
        // a neighbour arrived or was replaced.
        if (!key.equals(windowKey)) {
            setItems(items, indexOf(items));
        }
    }

    private void requestNeighbours() {
        // The activity handles the next chapter's preload; the previous chapter is laid out here
        // on the ChapterLoadExecutor thread.
        activity.preloadChapter(chapterId);
        ChapterBean bean = ReadSettings.getInstance().getChapter(bookId, chapterId);
        if (bean == null || ReadSettings.getInstance().isEmptyChapterId(bean.getPid())
                || chapterManager.getPages(bean.getPid()) != null) {
            return;
        }
        final String book = bookId;
        final String prevId = bean.getPid();
        ChapterLoadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadChapter(book, prevId, chapterName(prevId));
            }
        });
    }

    private void onPageShown(int pos, boolean force) {
        BookChapter page = getChapter(pos);
        // Without force, an idle scroll that lands on the same page changes nothing and does not
        // save progress again.
        if (page == null || (!force && pos == currentPos && page.getReadPage() == readPage
                && TextUtils.equals(page.getChapterId(), chapterId))) {
            return;
        }
        boolean chapterChanged = !TextUtils.equals(page.getChapterId(), chapterId);
        currentPos = pos;
        chapterId = page.getChapterId();
        readPage = page.getReadPage();
        activity.setReadPosition(chapterId, sourceName(chapterId), readPage);
        activity.updateChapterHeader(page);
        activity.updateBookmarkStatus();
        if (pageView != null) {
            pageView.invalidate();
        }
        if (speaking) {
            activity.refreshSpeech();
        }
        // Failed pages do not overwrite the stored reading position.
        if (!isFailed(page)) {
            saveProgress(page);
        }
        if (chapterChanged) {
            rebuildWindow();
            requestNeighbours();
        }
    }

    /**
     * Stores the reading position in the book's shelf record, if it has one.
     */
    private void saveProgress(BookChapter page) {
        // The values are built on the calling thread and written on the BookTaskExecutor thread,
        // after earlier tasks given to it; when no row matches, nothing is changed.
        final ContentValues values = new ContentValues();
        values.put("readChapterId", page.getChapterId());
        values.put("readChapterName", page.getChapterName());
        values.put("readPage", page.getReadPage());
        final String book = bookId;
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book);
            }
        });
    }

    private String chapterName(String id) {
        return ReadSettings.getInstance().getChapterName(bookId, id);
    }

    private String sourceName(String id) {
        ChapterBean bean = ReadSettings.getInstance().getChapter(bookId, id);
        // The host of the chapter's URL; "" when there is no chapter record, no URL or no host.
        String host = bean == null || TextUtils.isEmpty(bean.getUrl()) ? null : Uri.parse(bean.getUrl()).getHost();
        return host == null ? "" : host;
    }

    private boolean isFailed(BookChapter page) {
        return page.getValues().size() > 0 && LOAD_FAILED.equals(page.getValues().get(0).toString());
    }

    public boolean isLoading() {
        return loading;
    }

    public BookChapter getChapter(int pagerPosition) {
        // Positions outside the adapter give null, which callers use to do nothing.
        return pagerPosition >= 0 && pagerPosition < adapter.getItemCount() ? adapter.getItem(pagerPosition) : null;
    }

    /**
     * Text of a page; "" when the chapter is not laid out.
     */
    public String getPageContent(String chapterId, int page) {
        return chapterManager.getPageText(chapterId, page);
    }

    public void nextPage() {
        turn(1, false);
    }

    public void prevPage() {
        turn(-1, false);
    }

    /**
     * Next page for auto reading; smooth scrolls the pager to it.
     */
    public void turnNextPage(boolean smooth) {
        turn(1, smooth);
    }

    /**
     * Ignored while loading. Past the end of the items, a forward turn opens the next chapter; a
     * backward turn shows a toast at the start of the first chapter and otherwise opens the
     * previous chapter at its last page.
     */
    private void turn(int step, boolean smooth) {
        if (loading) {
            return;
        }
        int pos = currentPos + step;
        if (pos >= 0 && pos < adapter.getItemCount()) {
            if (smooth) {
                pager.smoothScrollToPosition(pos);
            } else {
                pager.scrollToPosition(pos);
            }
            // Called directly rather than left to the scroll listener.
            onPageShown(pos, false);
        } else if (step > 0) {
            nextChapter();
        } else if (activity.isFirstChapterStart()) {
            ToastUtils.show(activity, R.string.reader_first_page_txt);
        } else {
            openPrevChapter(true);
        }
    }

    public void simulateNextPage() {
        if (pageView != null) {
            // The page-curl view animates the turn when it is set; otherwise the pager turns
            // without it.
            pageView.turnPage(true);
        } else {
            nextPage();
        }
    }

    public void simulatePrevPage() {
        if (pageView != null) {
            pageView.turnPage(false);
        } else {
            prevPage();
        }
    }

    /**
     * Opens the next chapter; on the last one the end screen.
     */
    public void nextChapter() {
        ChapterBean bean = ReadSettings.getInstance().getChapter(bookId, chapterId);
        if (bean == null) {
            return;
        }
        // No next chapter id means the book is finished, so the end screen opens instead.
        if (ReadSettings.getInstance().isEmptyChapterId(bean.getNid())) {
            activity.openReadEnd();
            return;
        }
        // loadPage reads chapterId, so it must be set first.
        chapterId = bean.getNid();
        loadPage(0);
    }

    public void prevChapter() {
        openPrevChapter(false);
    }

    private void openPrevChapter(boolean lastPage) {
        ChapterBean bean = ReadSettings.getInstance().getChapter(bookId, chapterId);
        if (bean != null && !ReadSettings.getInstance().isEmptyChapterId(bean.getPid())) {
            chapterId = bean.getPid();
            loadPage(lastPage ? LAST_PAGE : 0);
        }
    }

    /**
     * Lays the current chapter out again (size, font or spacing changed), keeping the place.
     */
    public void refreshLayout() {
        // Nothing is laid out until a book and a read width are set.
        if (TextUtils.isEmpty(bookId) || readWidth == 0) {
            return;
        }
        BookChapter page = getChapter(currentPos);
        // Every chapter is cleared because page sizes change; neighbours are laid out again by the
        // requests after the load.
        chapterManager.clear();
        if (page != null && TextUtils.equals(page.getChapterId(), chapterId)) {
            // Keeps the place as a share of the chapter. Example: page 5 of 20 gives 4/20 = 0.2,
            // and with 25 pages after the change showChapter opens 1 + 5 = page 6.
            load(readPage, (page.getReadPage() - 1f) / page.getAllPage());
        } else {
            loadPage(readPage);
        }
    }

    /**
     * Notes the layout before a rotation.
     */
    public void resetLayout() {
        widthBefore = readWidth;
        heightBefore = readHeight;
        // The part of the pager height not used for text, subtracted again from the new pager
        // height.
        heightDelta = pager.getHeight() - readHeight;
    }

    /**
     * After a rotation, lays out again for the pager's new size unless the reader has already
     * given a new size.
     */
    public void onOrientationChanged() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 600 ms, a new read size is derived only if none was set meanwhile and the
                // pager has a positive width that differs from before. Example: a 1080×1920 pager
                // with read height 1800 has a delta of 120, so after rotating to 1920×1080 the
                // read size becomes 1920×960.
                if (readWidth == widthBefore && readHeight == heightBefore
                        && pager.getWidth() > 0 && pager.getWidth() != widthBefore) {
                    setReadSize(pager.getWidth(), pager.getHeight() - heightDelta);
                    refreshLayout();
                }
            }
        }, 600);
    }

    public void syncPage(int pagerPosition) {
        onPageShown(pagerPosition, false);
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    public void setAdVisible(boolean visible) {
        adapter.setAdEnabled(visible);
        adapter.notifyDataSetChanged();
    }

    public void setModeChanging(boolean modeChanging) {
        this.modeChanging = modeChanging;
    }

    public void setAutoReading(boolean autoReading) {
        this.autoReading = autoReading;
    }

    public void setRestoringMode(boolean restoringMode) {
        this.restoringMode = restoringMode;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public void stopScroll() {
        pager.stopScroll();
    }

    public void setPageView(PageView pageView) {
        this.pageView = pageView;
    }

    public void refreshTheme() {
        adapter.notifyDataSetChanged();
        if (pageView != null) {
            pageView.invalidate();
        }
    }

    public void refreshTime() {
        BookChapter page = getChapter(currentPos);
        if (page != null) {
            adapter.refreshPage(page);
        }
    }

    /**
     * Back in the foreground: a page that failed to load is tried again.
     */
    public void onForeground() {
        BookChapter page = getChapter(currentPos);
        // A failed page is loaded again at the same page; otherwise only the shown page is
        // refreshed.
        if (page != null && isFailed(page)) {
            loadPage(readPage);
        } else {
            refreshTime();
        }
    }

    public void release() {
        // Bumping the counter makes any load still running discard its result.
        loadSeq.incrementAndGet();
        handler.removeCallbacks(rebuildTask);
        adapter.releaseAds();
    }

    /**
     * Draws the page offset pages away from the current one, for the page-curl view.
     */
    public void drawPage(Canvas canvas, int offset, int width, int height) {
        // Offsets are relative to the shown page; a position outside the items draws nothing.
        BookChapter page = getChapter(currentPos + offset);
        if (page != null) {
            ThemeManager.getInstance().drawPage(canvas, page, page.getChapterName(), width, height);
        }
    }
}
