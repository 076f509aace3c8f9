/*
 * Shows the books of one book list. It reads the BookElement from the intent, titles the toolbar,
 * then fetches the list detail and fills a BookClassifyListAdapter, where tapping a row opens
 * BookDetailActivity. The request shows a progress indicator. On success the server's Title, when
 * present, replaces the screen title and the BookList array becomes the rows; a failure only shows
 * a toast and leaves the list empty.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookClassifyListAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * 书单详情: the books of the list given by extra "bookElement" (only its listId is needed).
 */
public class BookListDetailActivity extends BaseActivity {

    private BookClassifyListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_list);
        // Precondition: the caller puts a BookElement under "bookElement", because its title and
        // listId drive the whole screen.
        BookElement element = (BookElement) getIntent().getSerializableExtra("bookElement");
        String title = element.getTitle();
        // A null or empty list title falls back to the default list title string.
        initTopBarOnlyTitle(R.id.screen_toolbar, TextUtils.isEmpty(title)
                ? ResourceUtils.getString(R.string.element_create_element_defult_title_txt) : title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookClassifyListAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(BookListDetailActivity.this, BookDetailActivity.class);
                // Passes the tapped row's Book under the extra "book", and starts the screen
                // through AppNavigator rather than a plain startActivity.
                intent.putExtra("book", adapter.getItem(position));
                AppNavigator.getInstance().startActivity(BookListDetailActivity.this, intent);
            }
        });
        ApiRequestManager.request(this, ApiRequestManager.HttpMethod.get).url(ApiUrls.bookListDetailUrl(element.getListId()))
                .setShowProgress(true).execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // A response without a data object leaves the list empty and shows no
                        // message.
                        if (data == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(data.optString("Title"))) {
                            // setTitle reaches the toolbar because initTopBarOnlyTitle installed
                            // it as the action bar; an empty Title keeps the title from the extra.
                            setTitle(data.optString("Title"));
                        }
                        List<Book> books = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                        // When the converted list is null, nothing is added and the list stays
                        // empty.
                        if (books != null) {
                            adapter.addAll(books);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failure only shows a toast; the list keeps whatever it held.
                        ToastUtils.show(BookListDetailActivity.this, R.string.tips_loadfaild_txt);
                    }
                });
    }

    /**
     * No events are handled; this screen does not react to bus messages.
     */
    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        // 0 means no options menu, so the toolbar keeps only the back arrow set up by
        // initTopBarOnlyTitle.
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
