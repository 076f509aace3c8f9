/*
 * Signs a user in with an account and password, and links to the password-reset and registration
 * screens. A login click with both fields filled shows a loading dialog and hands off to
 * UserManager.login; the outcome arrives later as a "login_action" event, where the dialog is
 * hidden and the activity either finishes or toasts the message carried in the event. The reset
 * and register screens are both started with request code 200, and an OK result with a "username"
 * extra fills the account field and clears the password.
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
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;

/**
 * 登录
 */

public class LoginActivity extends BaseActivity {

    private EditText accountEdit;
    private EditText passwordEdit;

    private LoadingDialog loadingDialog;

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.login_login_bt:
                    // Trimmed, so a whitespace-only account or password triggers the empty-field
                    // toast instead of a login attempt.
                    String account = accountEdit.getText().toString().trim();
                    String password = passwordEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                        login(account, password);
                    } else {
                        ToastUtils.show(LoginActivity.this, R.string.login_account_or_pwd_null_txt);
                    }
                    break;
                case R.id.forget_password_bt:
                    Intent forgetIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                    // Reset and register share request code 200, so onActivityResult handles both
                    // the same way.
                    startActivityForResult(forgetIntent, 200);
                    break;
                case R.id.login_register_bt:
                    Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivityForResult(registerIntent, 200);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initExtras();
    }

    /**
     * Empty; no intent extras are read.
     */
    private void initExtras() {

    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.login_actionbar, R.string.login_title_txt);
        accountEdit = (EditText) findViewById(R.id.login_account_et);
        passwordEdit = (EditText) findViewById(R.id.login_password_et);
        findViewById(R.id.forget_password_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_register_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
    }

    @Override
    protected void onEventCallback(EventMessage message) {
        // Login runs outside this activity, and this event is the only point where its result is
        // handled and the dialog is dismissed.
        if ("login_action".equals(message.getAction())) {
            hideLoading();
            try {
                // Success is judged by UserManager's login state, not by the event payload.
                if (UserManager.getInstance().isLogin()) {
                    ToastUtils.show(LoginActivity.this, R.string.login_login_success_txt);
                    finish();
                } else {
                    // Expects the event data to be an Object[] with the message at index 1; a
                    // failed cast or a short array is caught and logged, and then no toast is
                    // shown.
                    ToastUtils.show(LoginActivity.this, (String) ((Object[]) message.getData())[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    private void login(String account, String password) {
        // The dialog is shown before login is called, so the event handler always has a dialog to
        // hide.
        showLoading();
        UserManager.getInstance().login(account, password);
    }

    private void showLoading() {
        try {
            if (loadingDialog == null) {
                // Created once on first use and reused for later attempts.
                loadingDialog = LoadingDialog.create(this, true);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // The "username" extra is only set by a screen that succeeded; an empty value leaves
            // both fields unchanged.
            String account = data.getStringExtra("username");
            if (!TextUtils.isEmpty(account)) {
                accountEdit.setText(account);
                // Puts the cursor at the end of the prefilled account so the user can type the new
                // password next.
                accountEdit.setSelection(account.length());
                passwordEdit.setText("");
            }
        }
    }

}
