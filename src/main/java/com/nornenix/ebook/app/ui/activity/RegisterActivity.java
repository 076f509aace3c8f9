/*
 * Registers an account. submit trims the four fields, checks them in order and stops with a toast
 * at the first problem, then posts action, username, email and password to the user API. The
 * reply's data object carries a Message, shown whenever it is non-empty, and a Status. Only Status
 * 1 ends the screen and returns the account name; any other status leaves the form open for
 * another try.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ApiUrls;
import com.nornenix.ebook.app.net.manager.ApiRequestManager;
import com.nornenix.ebook.app.net.manager.ResponseCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册: on success returns RESULT_OK with the new account under "username".
 */
public class RegisterActivity extends BaseActivity {

    private EditText accountEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.register_title_txt);
        accountEdit = (EditText) findViewById(R.id.register_account_et);
        emailEdit = (EditText) findViewById(R.id.register_email_et);
        passwordEdit = (EditText) findViewById(R.id.register_password_et);
        confirmPasswordEdit = (EditText) findViewById(R.id.register_password_affirm_et);
        findViewById(R.id.register_submit_bt).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Only the account is final, because the success callback returns it in the result intent.
        final String account = accountEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();
        // Fields are checked after trimming, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(email)) {
            ToastUtils.show(this, R.string.login_account_or_email_null_txt);
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.show(this, R.string.register_pwd_null_txt);
            return;
        }
        // The confirmation is compared trimmed as well, so "abc " and "abc" match.
        if (!pwd.equals(confirmPasswordEdit.getText().toString().trim())) {
            ToastUtils.show(this, R.string.register_pwd_inconformity_txt);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "register");
        params.put("username", account);
        params.put("email", email);
        params.put("password", pwd);
        ApiRequestManager.request(this, ApiRequestManager.HttpMethod.post)
                .url(ApiUrls.getUserApiUrl()).params(params).setShowProgress(true)
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            // A reply without a data object is handled as a failure and shows the
                            // same toast as a network error.
                            onFailure(null);
                            return;
                        }
                        // The server's Message is shown for success and refusal alike.
                        if (!TextUtils.isEmpty(data.optString("Message"))) {
                            ToastUtils.show(RegisterActivity.this, data.optString("Message"));
                        }
                        // Example: Status 1 with a Message shows the message, then finishes with
                        // RESULT_OK; Status 0 shows the message and keeps the form open.
                        if (data.optInt("Status") == 1) {
                            setResult(RESULT_OK, new Intent().putExtra("username", account));
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // The error text is not shown; every failure gets the same fixed toast.
                        ToastUtils.show(RegisterActivity.this, R.string.element_detail_failed_txt);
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
