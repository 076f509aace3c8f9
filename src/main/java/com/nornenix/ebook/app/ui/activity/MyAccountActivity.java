/*
 * Shows a two-row account list: row 0 is the formatted user name, and row 1 is the messages entry,
 * with a new-message tag appended while showMessageTag is true. Tapping row 1 drops the tag,
 * clears the stored new notice through UserManager and opens MyNewsActivity. showRows rebuilds
 * both rows from scratch, so repeated calls never duplicate rows.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;

/**
 * 我的账户: the user's name and the messages entry, marked while "isShowMessageTag" holds.
 */
public class MyAccountActivity extends BaseActivity {

    private ArrayAdapter<String> adapter;
    /**
     * Starts from the intent extra and only ever goes from true to false, when the messages row is
     * tapped.
     */
    private boolean showMessageTag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_listview);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.account_title_txt);
        showMessageTag = getIntent().getBooleanExtra("isShowMessageTag", false);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.screen_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0, the name row, does nothing when tapped.
                if (position == 1) {
                    // The flag is cleared and the rows are redrawn before navigating, so the tag
                    // is already gone when the user comes back.
                    showMessageTag = false;
                    UserManager.getInstance().clearNewNotice();
                    showRows();
                    AppNavigator.getInstance().startActivity(MyAccountActivity.this,
                            new Intent(MyAccountActivity.this, MyNewsActivity.class));
                }
            }
        });
        showRows();
        // The result is OK from creation on, so the caller gets RESULT_OK however this screen is
        // closed.
        setResult(RESULT_OK);
    }

    private void showRows() {
        User user = UserManager.getInstance().getUser();
        adapter.clear();
        // A missing user gives an empty name rather than a null format argument.
        adapter.add(ResourceUtils.getFormatString(R.string.account_name_txt, user != null ? user.getName() : ""));
        adapter.add(ResourceUtils.getString(R.string.news_title_txt) + (showMessageTag ? ResourceUtils.getString(R.string.account_new_tag_txt) : ""));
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
