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
import com.nornenix.ebook.app.adapter.HotSearchAdapter;
import com.nornenix.ebook.app.adapter.SearchResultAdapter;
import com.nornenix.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.callback.ResultCallback;
import com.nornenix.ebook.app.data.manager.BookShelfManager;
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
 * with check boxes and returned as "books".
 */
public class LocalSearchFragment extends BaseFragment {

    private static final int REQUEST_DETAIL = 301;

    private EditText searchEdit;
    private RecyclerView hotList;
    private RecyclerView resultList;
    private Button doneButton;
    private HotSearchAdapter hotAdapter;
    private SearchResultAdapter resultAdapter;
    private ResultCallback searchCallback;
    private boolean manageMode;
    private final Map<String, Book> addedBooks = new HashMap<>();

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.local_search_bt:
                    search(searchEdit.getText().toString().trim());
                    break;
                case R.id.local_search_done_bt:
                    Intent intent = new Intent();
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
        hotList = (RecyclerView) getView().findViewById(R.id.local_search_hot_list);
        resultList = (RecyclerView) getView().findViewById(R.id.local_search_result_list);
        doneButton = (Button) getView().findViewById(R.id.local_search_done_bt);
        getView().findViewById(R.id.local_search_bt).setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        hotAdapter = new HotSearchAdapter(getActivity());
        hotList.setLayoutManager(new LinearLayoutManager(getActivity()));
        hotList.setAdapter(hotAdapter);
        hotAdapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                searchEdit.setText(hotAdapter.getItem(position));
                search(hotAdapter.getItem(position));
            }
        });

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
                        JSONArray data = result.optJSONArray("data");
                        hotAdapter.clear();
                        for (int i = 0; data != null && i < data.length(); i++) {
                            hotAdapter.add(data.optString(i));
                        }
                        hotAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
    }

    private void search(final String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        ApiRequestManager.request(getActivity(), ApiRequestManager.HttpMethod.get).url(ApiUrls.searchBookUrl(keyword))
                .setShowProgress(true).execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        showResults(keyword, GsonDataHelper.formClassListToBook(result.optJSONArray("data")));
                    }

                    @Override
                    public void onFailure(String error) {
                        showResults(keyword, null);
                    }
                });
    }

    /**
     * With nothing found, the keyword goes to the web txt search (not in pick mode).
     */
    private void showResults(String keyword, List<Book> books) {
        if (books == null || books.isEmpty()) {
            if (!manageMode && searchCallback != null) {
                searchCallback.onResult(keyword);
            }
            return;
        }
        for (Book book : books) {
            book.setId(resultAdapter.syncCollectId(book.getId(), book.getName(), book.getAuthor()));
        }
        if (!manageMode && AdManager.getInstance().isEnabled(AdManager.getInstance().getSearchListAd())) {
            Book ad = new Book();
            ad.setId(AppConstants.AD_ITEM_ID);
            books.add(Math.min(2, books.size()), ad);
        }
        resultAdapter.clear();
        resultAdapter.addAll(books);
        resultAdapter.notifyDataSetChanged();
        showResultList(true);
    }

    private void showResultList(boolean show) {
        resultList.setVisibility(show ? View.VISIBLE : View.GONE);
        hotList.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void onResultClick(int position) {
        Book book = resultAdapter.getItem(position);
        if (AppConstants.AD_ITEM_ID.equals(book.getId())) {
            return;
        }
        if (manageMode) {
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
        if (manageMode || resultAdapter.isSelected(book.getId()) || AppConstants.AD_ITEM_ID.equals(book.getId())) {
            return;
        }
        new BookShelfManager().addToShelf(getActivity(), book, true);
        resultAdapter.syncCollectId(book.getId(), book.getName(), book.getAuthor());
        resultAdapter.notifyDataSetChanged();
    }

    private void updateDoneButton() {
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(getString(R.string.main_select_count_batch, String.valueOf(resultAdapter.getSelectedBooks().size())));
    }

    /**
     * The detail page may have changed the shelf: refresh the shelf marks.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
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
        if (resultList != null && resultList.getVisibility() == View.VISIBLE) {
            showResultList(false);
            return true;
        }
        return false;
    }

    public void onHostResume() {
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
