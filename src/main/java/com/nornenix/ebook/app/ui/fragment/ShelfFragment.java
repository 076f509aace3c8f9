/*
 * Shows the user's shelf of collected books as a list or a grid, depending on the shelf style
 * setting, with a multi-select edit mode for deleting, pinning and importing. loadBooks reads the
 * shelf on BookTaskExecutor and posts the display to handler. The same task then checks each
 * online book with the server, and if any last chapter changed it reads and shows the shelf again.
 * collectAdapter exists once initAdapters has run and holds the edit and selection state.
 * gridAdapter exists only for grid styles and is shown only outside edit mode. Deletes and pins
 * write on the executor and then reload through loadBooks.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.BookGridAdapter;
import com.nornenix.ebook.app.adapter.CollectBookAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架. Grid styles show BookGridAdapter and switch to CollectBookAdapter's grid while editing.
 */
public class ShelfFragment extends BaseFragment {

    /**
     * First visible row kept across the day/night restart.
     */
    private static int keptPosition;

    private RecyclerView recyclerView;
    private View editLayout;
    private TextView deleteText;
    private CollectBookAdapter collectAdapter;
    private BookGridAdapter gridAdapter;
    /**
     * Style the adapters were built for; onResume compares it with the current setting so the
     * adapters are rebuilt only when the style has changed.
     */
    private int shownStyle;
    private final BookShelfManager shelfManager = new BookShelfManager();

    private SafeClickListener editClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.shelf_select_all_txt:
                    // selectAll returns the selection count, which is shown in the delete label.
                    updateDeleteText(collectAdapter.selectAll());
                    break;
                case R.id.shelf_delete_txt:
                    confirmDelete();
                    break;
                case R.id.shelf_done_txt:
                    // Position -1 selects nothing; it does not matter when leaving edit mode.
                    setEditMode(false, -1);
                    break;
                case R.id.shelf_import_txt:
                    startActivity(new Intent(getActivity(), ImportFileActivity.class));
                    break;
                case R.id.shelf_stick_txt:
                    // The selected books are read here as the argument, before stickBooks leaves
                    // edit mode.
                    stickBooks(collectAdapter.getSelectedBooks());
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shelf, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.shelf_recyclerview);
        editLayout = getView().findViewById(R.id.shelf_edit_layout);
        deleteText = (TextView) getView().findViewById(R.id.shelf_delete_txt);
        getView().findViewById(R.id.shelf_select_all_txt).setOnClickListener(editClickListener);
        deleteText.setOnClickListener(editClickListener);
        getView().findViewById(R.id.shelf_done_txt).setOnClickListener(editClickListener);
        getView().findViewById(R.id.shelf_import_txt).setOnClickListener(editClickListener);
        getView().findViewById(R.id.shelf_stick_txt).setOnClickListener(editClickListener);
        // A long press enters edit mode with the pressed book selected.
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Null when the press lands on empty space, so no edit mode is entered then.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && !isEditMode()) {
                    // Adapter positions count header rows, so the header count is subtracted to
                    // get the data index that setEditMode passes to toggleSelection.
                    setEditMode(true, recyclerView.getChildAdapterPosition(child) - collectAdapter.getHeaderCount());
                }
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false leaves scrolling and item clicks to the RecyclerView; the
                // detector only watches the events.
                return false;
            }
        });
        initAdapters();
    }

    /**
     * Shelf style 0/1: list, 2/3: grid (3 small cells per row at style 2, 4 at style 3).
     */
    private void initAdapters() {
        int style = ReadSettings.getInstance().getShelfStyle();
        shownStyle = style;
        boolean grid = style == 2 || style == 3;
        if (collectAdapter != null) {
            // The old adapter's ads are released before it is replaced.
            collectAdapter.destroyAds();
        }
        // In grid styles collectAdapter uses the grid row layout, because it is the adapter on
        // screen during edit mode.
        collectAdapter = new CollectBookAdapter(getActivity(), grid ? R.layout.item_shelf_grid : R.layout.item_shelf_list, !grid);
        // Both adapters share this listener, and openBook always reads from collectAdapter. This
        // works only because showBooks fills both adapters from the same list in the same order.
        RecyclerArrayAdapter.OnItemClickListener clickListener = new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openBook(position);
            }
        };
        collectAdapter.setOnItemClickListener(clickListener);
        collectAdapter.setOnInViewClickListener(R.id.item_shelf_delete_txt, new BaseRecyclerAdapter.InViewClickListener() {
            @Override
            public void onInViewClick(View itemView, View clickedView, Integer position) {
                List<CollectBook> books = new ArrayList<>();
                // The in-row delete button removes just that one book, through the same path as a
                // multi-delete.
                books.add(collectAdapter.getItem(position));
                removeBooks(books);
            }
        });
        // Cleared so that a list style keeps no stale grid adapter; showAdapter and showBooks use
        // its null state to tell grid from list.
        gridAdapter = null;
        if (grid) {
            gridAdapter = new BookGridAdapter(getActivity());
            gridAdapter.setOnItemClickListener(clickListener);
            // Style 2 gives 3 columns, style 3 gives 4.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), style == 2 ? 3 : 4));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        showAdapter();
    }

    private void showAdapter() {
        // The grid adapter is shown only in grid styles and outside edit mode; otherwise
        // collectAdapter is shown.
        recyclerView.setAdapter(gridAdapter != null && !collectAdapter.isEditMode() ? gridAdapter : collectAdapter);
    }

    private void loadBooks() {
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The database read runs on the executor thread, not on the thread that called
                // loadBooks.
                final List<CollectBook> books = shelfManager.getCollectBooks();
                // Adapter updates are posted through handler rather than done on the executor
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBooks(books);
                    }
                });
                // The network checks run after the first display, so the stored shelf appears
                // without waiting for them; the shelf is read a second time only if something
                // changed.
                if (checkUpdates(books)) {
                    final List<CollectBook> updated = shelfManager.getCollectBooks();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBooks(updated);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server for each online book; a book whose last chapter changed gets the new one
     * stored and the new mark. True when any book changed.
     */
    private boolean checkUpdates(List<CollectBook> books) {
        boolean changed = false;
        for (CollectBook book : books) {
            // Books with file type 1 get no request and are never marked as updated.
            Book detail = book.getFileType() == 1 ? null
                    : GsonDataHelper.formBook(ApiRequestManager.request(ApiUrls.bookDetailUrl(book.getCollectId()), false, false, true));
            // A reply with an empty last chapter id is ignored, so it cannot overwrite the stored
            // chapter.
            if (detail != null && !TextUtils.isEmpty(detail.getLastChapterId()) && !detail.getLastChapterId().equals(book.getLastCapterId())) {
                ContentValues values = new ContentValues();
                values.put("lastCapterId", detail.getLastChapterId());
                values.put("lastCapterName", detail.getLastChapter());
                // Uses the last time when present and falls back to the update time when it is
                // empty.
                values.put("lastUpdateTime", TextUtils.isEmpty(detail.getLastTime()) ? detail.getUpdateTime() : detail.getLastTime());
                values.put("isNew", true);
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getCollectId());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Copies shelf into a new list, so adding the ad placeholder never changes the caller's list.
     * A null shelf shows as empty.
     */
    private void showBooks(List<CollectBook> shelf) {
        // Guards against loads that arrive before initAdapters has run.
        if (collectAdapter == null) {
            return;
        }
        List<CollectBook> books = new ArrayList<>();
        if (shelf != null) {
            books.addAll(shelf);
        }
        // One ad placeholder, at the third place, when the shelf ad of this mode is on.
        boolean grid = gridAdapter != null;
        // An empty shelf gets no ad. Math.min places the ad at index 1 when there is 1 book and at
        // index 2 (third place) when there are 2 or more.
        if (books.size() > 0 && AdManager.getInstance().isEnabled(grid
                ? AdManager.getInstance().getShelfGridAd() : AdManager.getInstance().getShelfListAd())) {
            CollectBook ad = new CollectBook();
            ad.setCollectId(grid ? AppConstants.GRID_AD_ITEM_ID : AppConstants.AD_ITEM_ID);
            books.add(Math.min(2, books.size()), ad);
        }
        collectAdapter.clear();
        collectAdapter.addAll(books);
        collectAdapter.notifyDataSetChanged();
        // The grid gets one Book per row, including the ad placeholder with its id, so grid
        // positions match collectAdapter positions for openBook.
        if (grid) {
            gridAdapter.clear();
            for (CollectBook collectBook : books) {
                Book book = new Book();
                book.setId(collectBook.getCollectId());
                book.setName(collectBook.getName());
                book.setImg(collectBook.getIcon());
                gridAdapter.add(book);
            }
            gridAdapter.notifyDataSetChanged();
        }
        // The kept row is restored once and then cleared, so later reloads do not jump back to it.
        if (keptPosition > 0) {
            recyclerView.scrollToPosition(keptPosition);
            keptPosition = 0;
        }
    }

    /**
     * Ad placeholders are recognised only by their collectId.
     */
    private boolean isAd(CollectBook book) {
        return AppConstants.AD_ITEM_ID.equals(book.getCollectId()) || AppConstants.GRID_AD_ITEM_ID.equals(book.getCollectId());
    }

    private void openBook(int position) {
        CollectBook book = collectAdapter.getItem(position);
        // In edit mode a tap toggles the selection instead of opening the book; ad rows never
        // open.
        if (isEditMode()) {
            updateDeleteText(collectAdapter.toggleSelection(position));
        } else if (book != null && !isAd(book)) {
            Intent intent = new Intent(getActivity(), BookReadActivity.class);
            intent.putExtra("collectBook", book);
            AppNavigator.getInstance().startActivity(getActivity(), intent);
        }
    }

    private void confirmDelete() {
        final List<CollectBook> books = collectAdapter.getSelectedBooks();
        // With nothing selected, no dialog is shown.
        if (books.size() == 0) {
            return;
        }
        DialogTips dialog = new DialogTips(getActivity());
        dialog.setMessage(ResourceUtils.getString(R.string.shelf_delete_tips_txt));
        dialog.setConfirmListener(new DialogTips.DialogConfirmListener() {
            @Override
            public void onConfirm() {
                // The selection was already copied into books, so leaving edit mode first does not
                // lose it.
                setEditMode(false, -1);
                removeBooks(books);
            }
        });
        dialog.setCancelListener(null);
        dialog.show();
    }

    private void removeBooks(final List<CollectBook> books) {
        // The activity is read here on the calling thread and then handed to the shelf manager
        // from the executor thread.
        final Context context = getActivity();
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (CollectBook book : books) {
                    if (!isAd(book)) {
                        shelfManager.removeFromShelf(context, book.getCollectId());
                    }
                }
                // Called from the executor thread; loadBooks queues another task that reads the
                // shelf again and shows it.
                loadBooks();
            }
        });
    }

    /**
     * Pins the picked books that are not pinned and unpins the pinned ones.
     */
    private void stickBooks(final List<CollectBook> books) {
        setEditMode(false, -1);
        BookTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (CollectBook book : books) {
                    if (!isAd(book)) {
                        ContentValues values = new ContentValues();
                        // An empty stickTime means unpinned: such a book gets the current time in
                        // milliseconds, and a pinned book gets "" so it is unpinned.
                        values.put("stickTime", TextUtils.isEmpty(book.getStickTime()) ? String.valueOf(System.currentTimeMillis()) : "");
                        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getCollectId());
                    }
                }
                loadBooks();
            }
        });
    }

    private void updateDeleteText(int count) {
        deleteText.setText(ResourceUtils.getFormatString(R.string.shelf_delete_count_txt, String.valueOf(count)));
    }

    public boolean isEditMode() {
        return collectAdapter != null && collectAdapter.isEditMode();
    }

    /**
     * Enters or leaves multi-select edit mode; on entering, the book at position (a data index, -1
     * for none) is selected. The drawer stays locked while editing.
     */
    public void setEditMode(boolean editMode, int position) {
        // Has no effect before the adapters exist or when the mode is already as requested, so
        // repeated calls from hiding, theme change or Done do nothing extra.
        if (collectAdapter == null || editMode == collectAdapter.isEditMode()) {
            return;
        }
        collectAdapter.setEditMode(editMode);
        // Swipe on rows is turned off while editing and back on afterwards.
        collectAdapter.setSwipeEnabled(!editMode);
        // Must come after collectAdapter.setEditMode, because showAdapter reads the new mode to
        // choose between the grid and the edit adapter.
        showAdapter();
        editLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // On entering with a valid position, toggleSelection picks that book and returns the
        // count. Entering with -1, or leaving, shows 0.
        updateDeleteText(editMode && position >= 0 ? collectAdapter.toggleSelection(position) : 0);
        EventMessage<Boolean> message = new EventMessage<>();
        message.setAction(AppConstants.EVENT_DRAWER_LOCK);
        message.setData(editMode);
        // Posted on the default EventBus with the new mode as data, so it unlocks again when edit
        // mode is left.
        EventBus.getDefault().post(message);
    }

    /**
     * Rebuilds the rows, so they are inflated with the refreshed resources.
     */
    public void refreshTheme() {
        // Before onActivityCreated recyclerView is null and nothing is rebuilt.
        if (recyclerView != null) {
            initAdapters();
            loadBooks();
        }
    }

    /**
     * Leaves edit mode and keeps the scroll position for the restarted MainActivity.
     */
    public void prepareThemeChange() {
        // GridLayoutManager extends LinearLayoutManager, so both list and grid styles keep their
        // position.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            keptPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        setEditMode(false, -1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding leaves edit mode, which also posts the drawer unlock. Showing again reloads the
        // shelf.
        if (hidden) {
            setEditMode(false, -1);
        } else {
            loadBooks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds only when the shelf style setting changed while this screen was away.
        if (shownStyle != ReadSettings.getInstance().getShelfStyle()) {
            initAdapters();
        }
        loadBooks();
        // collectAdapter is built in onActivityCreated, which comes before onResume, so it is not
        // null-checked here.
        collectAdapter.resumeAds();
        if (gridAdapter != null) {
            gridAdapter.resumeAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        collectAdapter.pauseAds();
        if (gridAdapter != null) {
            gridAdapter.pauseAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (collectAdapter != null) {
            collectAdapter.destroyAds();
        }
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {
        // Only shelf-change events reload, and only once the adapters exist.
        if (ResourceUtils.BOOKSHELF_CHANGED_ACTION.equals(message.getAction()) && collectAdapter != null) {
            loadBooks();
        }
    }
}
