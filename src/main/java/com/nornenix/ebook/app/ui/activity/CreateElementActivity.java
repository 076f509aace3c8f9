/*
 * Builds a new book list from a title, a description and books chosen in two picker screens, then
 * posts it to the user API. Both pickers are started for REQUEST_BOOKS with the current books, and
 * the books they return are appended to the adapter, which also holds the intro typed for each
 * book. save checks the input and flattens the title, description, book ids and per-book intros
 * into one form map. The screen finishes with RESULT_OK only when the server reports Status 1.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.CreateBookListAdapter;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建书单: a title, a description and books from the shelf or from search, each with an intro;
 * saved to the server as the logged-in user's list, then RESULT_OK.
 */
public class CreateElementActivity extends BaseActivity {

    /**
     * Request code shared by both pickers; onActivityResult accepts results only for it.
     */
    private static final int REQUEST_BOOKS = 1;

    private EditText titleEdit;
    private EditText descEdit;
    private CreateBookListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_element);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.create_element_title_txt);
        titleEdit = (EditText) findViewById(R.id.create_element_title_et);
        descEdit = (EditText) findViewById(R.id.create_element_desc_et);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.screen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CreateBookListAdapter(this);
        recyclerView.setAdapter(adapter);
        findViewById(R.id.create_element_shelf_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_element_search_bt).setOnClickListener(clickListener);
        findViewById(R.id.create_element_save_bt).setOnClickListener(clickListener);
    }

    /**
     * All three buttons share this listener and are told apart by view id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.create_element_shelf_bt:
                    pickBooks(new Intent(CreateElementActivity.this, AddBookFromShelfActivity.class));
                    break;
                case R.id.create_element_search_bt:
                    // The sourceType extra marks the search screen as opened to pick books for a
                    // list.
                    pickBooks(new Intent(CreateElementActivity.this, BookSearchActivity.class).putExtra("sourceType", "createElement"));
                    break;
                case R.id.create_element_save_bt:
                    save();
                    break;
            }
        }
    };

    /**
     * The pickers get the books already on the list and return only new ones.
     */
    private void pickBooks(Intent intent) {
        // Copied into an ArrayList, a Serializable type, so the current books can travel as an
        // intent extra.
        intent.putExtra("books", new ArrayList<>(adapter.getData()));
        AppNavigator.getInstance().startActivityForResult(this, intent, REQUEST_BOOKS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no intent, leaves the list unchanged.
        if (requestCode == REQUEST_BOOKS && resultCode == RESULT_OK && data != null) {
            adapter.addItems((List<Book>) data.getSerializableExtra("books"));
            adapter.notifyDataSetChanged();
        }
    }

    private void save() {
        String title = titleEdit.getText().toString().trim();
        // Saving needs a non-blank title and at least one book; the description may be empty.
        if (TextUtils.isEmpty(title) || adapter.getData().isEmpty()) {
            ToastUtils.show(this, R.string.create_element_empty_txt);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbooklist");
        params.put("title", title);
        params.put("description", descEdit.getText().toString().trim());
        List<String> ids = new ArrayList<>();
        for (Book book : adapter.getData()) {
            ids.add(book.getId());
            // Each book gets its own intro field keyed by its id: books with ids 12 and 34 yield
            // intro_12 and intro_34.
            params.put("intro_" + book.getId(), adapter.getIntroText(book.getId()));
        }
        // Ids are joined in adapter order, so the same two books give books=12,34.
        params.put("books", TextUtils.join(",", ids));
        ApiRequestManager.request(this, ApiRequestManager.HttpMethod.post)
                .url(ApiUrls.getUserApiUrl()).params(params).setShowProgress(true)
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        // A reply without a data object is handled as a failure and shows the
                        // failure toast.
                        if (data == null) {
                            onFailure(null);
                            return;
                        }
                        // The server's message is shown whatever the status. Any status other than
                        // 1 keeps the screen open with the input intact.
                        ToastUtils.show(CreateElementActivity.this, data.optString("Message"));
                        if (data.optInt("Status") == 1) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(CreateElementActivity.this, R.string.element_detail_failed_txt);
                    }
                });
    }

    @Override
    protected void onEventCallback(EventMessage message) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
