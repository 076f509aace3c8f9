/*
 * Shows one page-by-page ranking list of books for a category, with the category id and ranking
 * type taken from the fragment arguments. Refresh sets the shared page counter to 1 and load-more
 * raises it by one, then both call loadPage, which requests the rank URL for that page. A good
 * reply clears the rows on page 1, appends the new books and stops load-more once the server
 * reports no next page. A failed or malformed reply ends the loading state and steps the counter
 * back. Tapping a row opens that book's detail screen.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookClassifyListAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseListFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.json.JSONObject;

import java.util.List;

/**
 * One ranking ("hot", "new", "vote" or "over") of a category, paged.
 */
public class RankListFragment extends BaseListFragment<Book> {

    private EasyRecyclerView recyclerView;
    private BookClassifyListAdapter adapter;
    /**
     * 1-based page number sent to the server, shared by onRefresh, onLoadMore and the response
     * callback.
     */
    private int page = 1;

    /**
     * loadPage reads both keys from the arguments on every request, so the fragment must be
     * created through here.
     */
    public static RankListFragment newInstance(String categoryId, String type) {
        RankListFragment fragment = new RankListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categoryId", categoryId);
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        adapter = new BookClassifyListAdapter(getActivity());
        setupRecyclerView(recyclerView, adapter, true, true);
        adapter.setOnItemClickListener(this);
        recyclerView.setRefreshing(true);
    }

    private void loadPage() {
        String url = ApiUrls.categoryRankUrl(getArguments().getString("categoryId"),
                getArguments().getString("type"), String.valueOf(page));
        ApiRequestManager.request(getActivity(), ApiRequestManager.HttpMethod.get).url(url)
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // A missing "data" object and a null parsed list both go through
                        // onFailure, so either case rolls the page counter back the same way.
                        List<Book> books = data == null ? null : GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                        if (books == null) {
                            onFailure(null);
                            return;
                        }
                        recyclerView.setRefreshing(false);
                        // Page 1 only comes from onRefresh, so the old rows are replaced rather
                        // than appended to.
                        if (page == 1) {
                            adapter.clear();
                        }
                        // optBoolean gives false when "HasNext" is absent, so a reply without the
                        // flag also ends load-more.
                        if (!data.optBoolean("HasNext")) {
                            adapter.stopMore();
                        }
                        adapter.addAll(books);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String error) {
                        finishLoading();
                        // Undoes the increment from onLoadMore so the next load-more asks for the
                        // same page again: if page 3 fails, page goes back to 2 and the next
                        // load-more requests 3. Page 1 is left alone so the counter never reaches
                        // 0.
                        if (page > 1) {
                            page--;
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Must be reset before loadPage, because loadPage reads page when it builds the URL.
        page = 1;
        loadPage();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Incremented before the request; onFailure takes it back if the page does not arrive.
        page++;
        loadPage();
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(getActivity(), BookDetailActivity.class);
        intent.putExtra("book", adapter.getItem(position));
        AppNavigator.getInstance().startActivity(getActivity(), intent);
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }
}
