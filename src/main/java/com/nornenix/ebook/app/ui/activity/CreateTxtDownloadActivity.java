/*
 * Starts a text-file download from a typed address through AppService and closes with RESULT_OK;
 * the name field is optional.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;

/**
 * 新建下载: starts a txt download task from a typed address; RESULT_OK once started.
 */
public class CreateTxtDownloadActivity extends BaseActivity {

    private EditText nameEdit;
    private EditText urlEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_txt_download);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.create_txt_download_title_txt);
        nameEdit = (EditText) findViewById(R.id.create_txt_name_et);
        urlEdit = (EditText) findViewById(R.id.create_txt_url_et);
        findViewById(R.id.create_txt_submit_bt).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                create();
            }
        });
    }

    private void create() {
        String url = urlEdit.getText().toString().trim();
        // ResourceUtils.isUrl decides whether the address is valid; an invalid one keeps the
        // screen open and shows a toast.
        if (!ResourceUtils.isUrl(url)) {
            ToastUtils.show(this, R.string.create_txt_url_null_txt);
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            // A blank name falls back to the text after the last '/', so an address ending in
            // /books/a.txt gives a.txt. An address with no '/' is used whole, because lastIndexOf
            // returns -1 and substring then starts at 0.
            name = url.substring(url.lastIndexOf('/') + 1);
        }
        AppService.startDownload(new TaskInfo(name, url));
        // Nothing waits for the download; the result only tells the caller that a task was handed
        // over.
        setResult(RESULT_OK);
        finish();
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
