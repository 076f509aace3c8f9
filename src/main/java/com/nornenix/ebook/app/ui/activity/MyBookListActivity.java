/*
 * Lists the current user's book lists, fetched as JSON from the server and parsed with Gson into
 * BookElement items. loadLists runs once in onCreate. It runs again only when
 * CreateElementActivity, started from the toolbar's create item, comes back with RESULT_OK. Each
 * successful load replaces the adapter's contents. Tapping a row passes that BookElement to
 * BookListDetailActivity.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ElementAdapter;
import com.nornenix.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * 我的书单: the logged-in user's book lists; a tap opens the list, 新建 opens the list editor.
 */
public class MyBookListActivity extends BaseActivity {

    /**
     * Request code for the list editor; onActivityResult checks it before reloading.
     */
    private static final int REQUEST_CREATE = 1;

    private ElementAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_list);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.my_booklist_title_txt);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; rows arrive only through loadLists.
        adapter = new ElementAdapter(this, null);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(MyBookListActivity.this, BookListDetailActivity.class);
                // Sends the tapped element itself under the extra key "bookElement".
                intent.putExtra("bookElement", adapter.getItem(position));
                AppNavigator.getInstance().startActivity(MyBookListActivity.this, intent);
            }
        });
        loadLists();
    }

    /**
     * Needs a logged-in user, because the URL is built from getUser().getName(); a progress
     * indicator shows while the request runs.
     */
    private void loadLists() {
        ApiRequestManager.request(this, ApiRequestManager.HttpMethod.get)
                .url(ApiUrls.myBookListUrl(UserManager.getInstance().getUser().getName()))
                .setShowProgress(true).execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONArray data = result.optJSONArray("data");
                        // A response without a "data" array leaves the current rows untouched
                        // instead of clearing them.
                        if (data != null) {
                            List<BookElement> elements = new Gson().fromJson(data.toString(),
                                    new TypeToken<List<BookElement>>() { }.getType());
                            // Clearing first keeps a reload after creating a list from appending
                            // duplicates of the lists already shown.
                            adapter.clear();
                            adapter.addAll(elements);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Any failure only shows a toast, and rows from an earlier load stay.
                        ToastUtils.show(MyBookListActivity.this, R.string.tips_loadfaild_txt);
                    }
                });
    }

    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        // Supplies the toolbar menu that holds the create item handled in onItemMenuSelected.
        return R.menu.toolbar_menu_my_booklist;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_toolbar_create_element_item) {
            AppNavigator.getInstance().startActivityForResult(this, new Intent(this, CreateElementActivity.class), REQUEST_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, or any other request code, leaves the list as it is.
        if (requestCode == REQUEST_CREATE && resultCode == RESULT_OK) {
            loadLists();
        }
    }
}
