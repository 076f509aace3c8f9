/*
 * Search screen: hot keywords from the server and the saved history are shown in keysView until a
 * search fills the result list. search records the keyword and loads page 1; load-more asks for
 * page + 1, and showResults appends or replaces rows and switches the views. With no results on
 * page 1, the keyword is handed to searchCallback. In pick mode, rows are selected and the done
 * button returns them as "books". Otherwise, a tap opens the book detail and the in-row button
 * adds the book to the shelf. setElementBooks must come before onActivityCreated, because the
 * result adapter is built there with manageMode.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.HistoryKeyAdapter;
import com.nornenix.ebook.app.adapter.HotSearchAdapter;
import com.nornenix.ebook.app.adapter.SearchResultAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.callback.ResultCallback;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
import com.nornenix.ebook.app.mvp.model.BookDetailModel;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SafeClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书城搜索: hot keywords, then the results. In pick mode (book-list building) results are chosen
 * with check boxes and returned as "books". Searched keywords are kept in the web tab's history store.
 */
public class LocalSearchFragment extends BaseFragment {

    /**
     * Request code for the detail page, matched in handleActivityResult.
     */
    private static final int REQUEST_DETAIL = 301;

    private EditText searchEdit;
    private View keysView;
    private RecyclerView resultList;
    private Button doneButton;
    private HotSearchAdapter hotAdapter;
    private HistoryKeyAdapter historyAdapter;
    private final BookDetailModel historyModel = new BookDetailModel();
    private SearchResultAdapter resultAdapter;
    private ResultCallback searchCallback;
    private boolean manageMode;
    private String keyword;
    /**
     * Last page shown successfully; load-more asks for the next one.
     */
    private int page;
    /**
     * Set on each request and cleared on each reply, success or failure, so load-more does not
     * start a second overlapping request.
     */
    private boolean loading;
    private final RecyclerArrayAdapter.OnLoadMoreListener moreListener = new RecyclerArrayAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!loading) {
                loadPage(page + 1);
            }
        }
    };
    /**
     * Books already in the list being built, keyed by id; the same map is given to the result
     * adapter.
     */
    private final Map<String, Book> addedBooks = new HashMap<>();

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.local_search_bt:
                    search(searchEdit.getText().toString().trim());
                    break;
                case R.id.local_search_clear_history:
                    historyModel.clearHistoryKeys();
                    refreshHistory();
                    break;
                case R.id.local_search_done_bt:
                    Intent intent = new Intent();
                    // The selected books are copied into an ArrayList so the extra is
                    // Serializable; an empty selection returns an empty list.
                    intent.putExtra("books", (Serializable) new ArrayList<>(resultAdapter.getSelectedBooks().values()));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_search, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        searchEdit = (EditText) getView().findViewById(R.id.local_search_edit);
        keysView = getView().findViewById(R.id.local_search_keys);
        RecyclerView hotList = (RecyclerView) getView().findViewById(R.id.local_search_hot_list);
        RecyclerView historyList = (RecyclerView) getView().findViewById(R.id.local_search_history_list);
        resultList = (RecyclerView) getView().findViewById(R.id.local_search_result_list);
        doneButton = (Button) getView().findViewById(R.id.local_search_done_bt);
        getView().findViewById(R.id.local_search_bt).setOnClickListener(clickListener);
        getView().findViewById(R.id.local_search_clear_history).setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        hotAdapter = new HotSearchAdapter(getActivity());
        hotList.setLayoutManager(new LinearLayoutManager(getActivity()));
        hotList.setAdapter(hotAdapter);
        hotAdapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Puts the keyword in the box first, so later load-more requests and the visible
                // text match the search.
                searchEdit.setText(hotAdapter.getItem(position));
                search(hotAdapter.getItem(position));
            }
        });
        historyAdapter = new HistoryKeyAdapter(getActivity());
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyList.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                searchEdit.setText(historyAdapter.getItem(position));
                search(historyAdapter.getItem(position));
            }
        });
        refreshHistory();

        // The pick-mode flag is fixed in the adapter when it is created here, so later
        // setElementBooks calls do not change an adapter that already exists.
        resultAdapter = new SearchResultAdapter(getActivity(), manageMode);
        resultAdapter.setAddedBooks(addedBooks);
        resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultList.setAdapter(resultAdapter);
        resultAdapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onResultClick(position);
            }
        });
        resultAdapter.setOnInViewClickListener(R.id.item_book_shelf_edit_image, new BaseRecyclerAdapter.InViewClickListener() {
            @Override
            public void onInViewClick(View itemView, View clickedView, Integer position) {
                addToShelf(position);
            }
        });
        if (manageMode) {
            updateDoneButton();
        }
        // Hot keywords are requested each time the fragment is created.
        loadHotKeys();
    }

    public void setSearchCallback(ResultCallback callback) {
        this.searchCallback = callback;
    }

    /**
     * Pick mode for a book list; books already in it are shown as added and cannot be picked.
     */
    public void setElementBooks(boolean manage, List books) {
        manageMode = manage;
        addedBooks.clear();
        if (books != null) {
            for (Object item : books) {
                Book book = (Book) item;
                addedBooks.put(book.getId(), book);
            }
        }
    }

    private void loadHotKeys() {
        ApiRequestManager.request(getActivity(), ApiRequestManager.HttpMethod.get).url(ApiUrls.hotSearchUrl())
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // A missing "data" array clears the hot list and leaves it empty.
                        JSONArray data = result.optJSONArray("data");
                        hotAdapter.clear();
                        for (int i = 0; data != null && i < data.length(); i++) {
                            hotAdapter.add(data.optString(i));
                        }
                        hotAdapter.notifyDataSetChanged();
                    }

                    // A failure leaves the hot list as it was.
                    @Override
                    public void onFailure(String error) {
                    }
                });
    }

    private void refreshHistory() {
        historyAdapter.clearItems();
        historyAdapter.addItems(historyModel.getHistoryKeys());
        historyAdapter.notifyDataSetChanged();
    }

    private void search(final String keyword) {
        // Empty input is ignored; the search button trims it first, so spaces alone do nothing.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // Each search is recorded in history before the request, even if it then finds nothing.
        historyModel.insertSearchHistory(keyword);
        refreshHistory();
        this.keyword = keyword;
        loadPage(1);
    }

    private void loadPage(final int page) {
        loading = true;
        // The keyword is captured so the reply is shown with the keyword it was made for, even if
        // a new search has started.
        final String keyword = this.keyword;
        ApiRequestManager.request(getActivity(), ApiRequestManager.HttpMethod.get).url(ApiUrls.searchBookUrl(keyword, page))
                .setShowProgress(page == 1).execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // A missing "HasNext" counts as the last page.
                        JSONObject data = result.optJSONObject("data");
                        showResults(keyword, page, data == null ? null
                                : GsonDataHelper.formClassListToBook(data.optJSONArray("BookList")), data != null && data.optBoolean("HasNext"));
                    }

                    @Override
                    public void onFailure(String error) {
                        showResults(keyword, page, null, false);
                    }
                });
    }

    /**
     * With nothing found, the keyword goes to the web txt search (not in pick mode). Later pages
     * are appended; a failed one is asked for again at the end of the list.
     */
    private void showResults(String keyword, int page, List<Book> books, boolean hasNext) {
        loading = false;
        // Nothing found on page 1 leaves the current view as it is and returns.
        if (page == 1 && (books == null || books.isEmpty())) {
            if (!manageMode && searchCallback != null) {
                searchCallback.onResult(keyword);
            }
            return;
        }
        if (books == null) {
            // A failed later page leaves page unchanged, so the next load-more repeats it.
            return;
        }
        this.page = page;
        for (Book book : books) {
            // Each row's id is replaced with the one syncCollectId returns for its name and
            // author, which the shelf and selection checks then use.
            book.setId(resultAdapter.syncCollectId(book.getId(), book.getName(), book.getAuthor()));
        }
        if (page == 1 && !manageMode && AdManager.getInstance().isEnabled(AdManager.getInstance().getSearchListAd())) {
            Book ad = new Book();
            ad.setId(AppConstants.AD_ITEM_ID);
            // The ad row goes at index min(2, size): with 10 books it becomes the third row, and
            // with 1 book it comes after that book.
            books.add(Math.min(2, books.size()), ad);
        }
        if (page == 1) {
            resultAdapter.clear();
        }
        // The load-more listener is set again after each page, and stopMore is called after it
        // when the server reports no further page.
        resultAdapter.setOnLoadMoreListener(moreListener);
        if (!hasNext) {
            resultAdapter.stopMore();
        }
        resultAdapter.addAll(books);
        resultAdapter.notifyDataSetChanged();
        showResultList(true);
    }

    private void showResultList(boolean show) {
        resultList.setVisibility(show ? View.VISIBLE : View.GONE);
        keysView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void onResultClick(int position) {
        Book book = resultAdapter.getItem(position);
        // Ad rows do nothing on tap.
        if (AppConstants.AD_ITEM_ID.equals(book.getId())) {
            return;
        }
        if (manageMode) {
            // Books already in the list cannot be selected; any other tap toggles the row and
            // updates the done count.
            if (!addedBooks.containsKey(book.getId())) {
                resultAdapter.toggleSelection(position);
                updateDoneButton();
            }
        } else {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("book", book);
            getActivity().startActivityForResult(intent, REQUEST_DETAIL);
        }
    }

    private void addToShelf(int position) {
        Book book = resultAdapter.getItem(position);
        // Adding to the shelf is skipped in pick mode, for a selected book and for the ad row.
        if (manageMode || resultAdapter.isSelected(book.getId()) || AppConstants.AD_ITEM_ID.equals(book.getId())) {
            return;
        }
        new BookShelfManager().addToShelf(getActivity(), book, true);
        // Re-syncs the row so it shows the shelf state right after adding.
        resultAdapter.syncCollectId(book.getId(), book.getName(), book.getAuthor());
        resultAdapter.notifyDataSetChanged();
    }

    private void updateDoneButton() {
        doneButton.setVisibility(View.VISIBLE);
        // The button shows the number selected; 3 selected books pass "3" to the format string.
        doneButton.setText(getString(R.string.main_select_count_batch, String.valueOf(resultAdapter.getSelectedBooks().size())));
    }

    /**
     * The detail page may have changed the shelf: refresh the shelf marks.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the detail page re-syncs every row, whatever the result code, because
        // the shelf may have changed there.
        if (requestCode == REQUEST_DETAIL && resultAdapter != null) {
            for (Book book : resultAdapter.getAllData()) {
                resultAdapter.syncCollectId(book.getId(), book.getName(), book.getAuthor());
            }
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back from the results returns to the hot keywords.
     */
    public boolean handleBackPressed() {
        // Returns true when the press was used to leave the results, and false to let the host
        // handle it.
        if (resultList != null && resultList.getVisibility() == View.VISIBLE) {
            showResultList(false);
            return true;
        }
        return false;
    }

    public void onHostResume() {
        // These calls may come before onActivityCreated, so they check that the adapter exists.
        if (resultAdapter != null) {
            resultAdapter.resumeAds();
        }
    }

    public void onHostPause() {
        if (resultAdapter != null) {
            resultAdapter.pauseAds();
        }
    }

    public void onHostDestroy() {
        if (resultAdapter != null) {
            resultAdapter.destroyAds();
        }
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
