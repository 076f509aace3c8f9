/*
 * Shows one paged book list chosen by the category, type and period arguments set in newInstance.
 * A week-period list starts loading in onActivityCreated; any other list waits for the first
 * visible setUserVisibleHint. loadBooks builds the presenter and adapter once the view exists.
 * After that, onRefresh and onLoadMore ask the presenter for a page, and it answers through
 * onBooksLoaded or onLoadError. The page field holds the page requested and loadedPage the last
 * one that arrived, and the optional ad row is added only to page 1.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.adapter.SimpleBookAdapter;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.mvp.view.BookListView;
import com.nornenix.ebook.app.mvp.presenter.BookListPresenter;
import com.nornenix.ebook.app.ui.BaseListFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookListFragment extends BaseListFragment<Book> implements BookListView {

    private EasyRecyclerView recyclerView;
    private SimpleBookAdapter adapter;
    private BookListPresenter presenter;

    /**
     * Page number sent with the next request; onRefresh resets it to 1 and onLoadMore increments
     * it before calling the presenter.
     */
    private int page=1;
    /**
     * Last page that actually arrived, copied from page in onBooksLoaded and written back into
     * page by onLoadError.
     */
    private int loadedPage;

    private String type;
    private String period;
    private String category;
    /**
     * True when the period argument is "week"; such a list loads without waiting to be shown, and
     * it is the only kind that can get an ad row.
     */
    private boolean isWeekPeriod;

    /**
     * Placeholder row carrying AD_ITEM_ID, created in loadBooks only for a week list with book ads
     * enabled; otherwise it stays null and onBooksLoaded adds nothing.
     */
    private Book adBook;
    private boolean isFirstLoad = true;

    public static BookListFragment newInstance(String category, String type, String period) {
        BookListFragment fragment = new BookListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("type", type);
        bundle.putString("period", period);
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

        initRecyclerView();

        isFirstLoad = true;
        isWeekPeriod = "week".equals(getArguments().getString("period"));
        if(isWeekPeriod){// 周排行
            loadBooks();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads on a visible hint while isFirstLoad holds, and any hint that does not load clears
        // the flag. So once the page has been hidden it is not loaded from here again. Two visible
        // hints in a row, with no hidden one between them, would both load.
        if(isVisibleToUser && isFirstLoad){
            loadBooks();
        }else{
            isFirstLoad=false;
        }
    }

    private void initRecyclerView(){
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }

    /**
     * Copies the request arguments into the fields that onRefresh and onLoadMore send, then
     * creates the presenter and adapter; both stay null until this runs, which is why the
     * lifecycle methods below check adapter for null.
     */
    private void loadBooks(){
        category = getArguments().getString("category");
        type = getArguments().getString("type");
        period = getArguments().getString("period");

        if(isWeekPeriod && AdManager.getInstance().isBookAdEnabled()){
            adBook = new Book();
            adBook.setId(AppConstants.AD_ITEM_ID);
        }
        presenter = new BookListPresenter(this);
        adapter = new SimpleBookAdapter(getActivity(), AdManager.getInstance().getAdConfig());
        setupRecyclerView(recyclerView, adapter, true, true);

        recyclerView.setRefreshing(true);
        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void onPageStateChanged(EventMessage message) {

    }

    @Override
    public void onLoadError() {
        finishLoading();
        // Goes back to the last page shown: after a failed load-more the next one asks for the
        // same page again, and after a failed refresh it asks for the page after the rows shown.
        page = loadedPage;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        page=1;
        presenter.loadBookList(category, type, period, page);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        page++;
        presenter.loadBookList(category, type, period, page);
    }

    @Override
    public void onBooksLoaded(List<Book> books, boolean more) {
        recyclerView.setRefreshing(false);
        loadedPage = page;

        try {
            // Page 1 replaces the whole list, so the adapter is cleared first; later pages are
            // appended to what is shown.
            if(page==1){
                adapter.clear();

                // The ad goes in as the third row when it can. With 10 books it is inserted at
                // index 2; with 2 books it is appended and lands at index 2 as well; with an empty
                // page no ad is added. The presenter's list is changed in place, so it must accept
                // add.
                if(adBook != null && books.size() > 0){
                    if(books.size() < 3){
                        books.add(adBook);
                    }else{
                        books.add(2, adBook);
                    }
                }
            }
            // The adapter is told there are no more pages before this page's rows are added.
            if(!more){
                adapter.stopMore();
            }
            adapter.addAll(books);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onElementsLoaded(List<BookElement> list, boolean more) {

    }

    @Override
    public void onItemClick(int position) {
        try {
            Book item = adapter.getItem(position);
            // Rows with either ad id open nothing; every other row is sent to BookDetailActivity
            // as the "book" extra through AppNavigator.
            if(AppConstants.AD_ITEM_ID.equals(item.getId())
                    || AppConstants.AD_ITEM_ID_ALT.equals(item.getId())){
                return;
            }
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("book", item);
            AppNavigator.getInstance().startActivity(getActivity(), intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after loadBooks, so a list that was never loaded has no ads to
        // resume, pause or destroy.
        if(adapter!=null){
            adapter.resumeAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adapter!=null){
            adapter.pauseAds();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(adapter!=null){
            adapter.destroyAds();
        }
    }
}
