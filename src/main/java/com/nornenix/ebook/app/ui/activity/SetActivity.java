/*
 * Settings list with two fixed rows. Row 0 runs AppHelper's update check with this screen's
 * handler; row 1 opens a single-choice dialog for the shelf style stored in ReadSettings.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.EventMessage;

/**
 * 设置: manual update check, the shelf style.
 */
public class SetActivity extends BaseActivity {

    /**
     * Created with the activity, so it is bound to the main thread's looper; it is passed to the
     * update check.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_listview);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.set_title_txt);
        ListView listView = (ListView) findViewById(R.id.screen_listview);
        // The row texts come from string resources, and their order fixes the positions checked in
        // the click listener.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.set_check_update_txt), getString(R.string.set_shelf_style_txt)}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 is the shelf-style row, since the list has only these
                // two rows.
                if (position == 0) {
                    AppHelper.checkAppUpdate(SetActivity.this, handler, true);
                } else {
                    chooseShelfStyle();
                }
            }
        });
    }

    /**
     * The styles ShelfFragment reads (0/1 list, 2/3 grid); the shelf shows the chosen one when it resumes.
     */
    private void chooseShelfStyle() {
        // The current style is preselected by its index, so the order of set_shelf_styles must
        // match the stored style numbers.
        new AlertDialog.Builder(this).setTitle(R.string.set_shelf_style_txt)
                .setSingleChoiceItems(R.array.set_shelf_styles, ReadSettings.getInstance().getShelfStyle(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is saved the moment it is tapped; there is no confirm
                                // button, and the dialog closes right after.
                                ReadSettings.getInstance().setShelfStyle(which);
                                dialog.dismiss();
                            }
                        }).show();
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
