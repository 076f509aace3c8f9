/*
 * Lets a user reset a password by posting the account, email and new password to the user API,
 * then hands the account name back to the calling screen on success. The submit button is the only
 * control wired up; its click runs submit, which checks the fields in order (account and email,
 * then both passwords, then that they match) and stops at the first failure with a toast. When the
 * response's data.Status is 1, it sets RESULT_OK with a "username" extra and finishes, and
 * LoginActivity reads that extra to prefill its account field.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码
 */

public class ForgetPasswordActivity extends BaseActivity {

    private EditText accountEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Dispatches by view id; only the submit button is registered, and any other id is ignored.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.login_login_bt:
                    submit();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initViews();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_complete_info_actionbar, R.string.user_update_password);
        accountEdit = (EditText) findViewById(R.id.login_account_et);
        emailEdit = (EditText) findViewById(R.id.login_email_et);
        passwordEdit = (EditText) findViewById(R.id.register_password_et);
        confirmPasswordEdit = (EditText) findViewById(R.id.register_password_affirm_et);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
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

    private void submit() {
        // Every value is trimmed, so whitespace-only input counts as empty, and passwords lose
        // leading and trailing spaces before they are compared and sent.
        String account = accountEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();
        String confirmPwd = confirmPasswordEdit.getText().toString().trim();

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(email)) {
            ToastUtils.show(this, R.string.login_account_or_email_null_txt);
            return;
        }

        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirmPwd)) {
            ToastUtils.show(this, R.string.please_input_new_password);
            return;
        }

        // Compared after trimming, so "abc " and "abc" count as matching.
        if (!pwd.equals(confirmPwd)) {
            ToastUtils.show(this, R.string.register_pwd_inconformity_txt);
            return;
        }

        // Form fields posted to the user API URL; "action" selects the operation and the rest
        // carry the user's input.
        Map<String, String> params = new HashMap<>();
        params.put("action", "forwardpwd");
        params.put("username", account);
        params.put("email", email);
        params.put("password", pwd);
        // setShowProgress(true) asks the request manager to show its own progress UI while the
        // call runs.
        ApiRequestManager.request(this, ApiRequestManager.HttpMethod.post)
                .url(ApiUrls.getUserApiUrl()).params(params).setShowProgress(true)
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // With no data object in the response, nothing is shown and the screen
                        // stays open.
                        JSONObject dataInfo = response.optJSONObject("data");
                        if (dataInfo != null) {
                            // The server message is shown whether or not the reset succeeded.
                            String msg = dataInfo.optString("Message");
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtils.show(ForgetPasswordActivity.this, msg);
                            }

                            // optInt returns 0 when Status is missing or not a number, so only an
                            // explicit 1 counts as success.
                            int result = dataInfo.optInt("Status");
                            if (result == 1) {
                                // The trimmed account goes back as "username" so the caller can
                                // prefill its login field.
                                setResult(RESULT_OK, new Intent().putExtra("username", account));
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // The error text is ignored; a fixed failure string is shown instead.
                        ToastUtils.show(ForgetPasswordActivity.this, R.string.element_detail_failed_txt);
                    }
                });
    }

}
