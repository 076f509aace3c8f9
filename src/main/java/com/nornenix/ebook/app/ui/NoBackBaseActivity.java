package com.nornenix.ebook.app.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of every activity: EventBus delivery, the options menu, status-bar and tips-dialog helpers.
 */
public abstract class NoBackBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before subclass code runs, so events the subclass posts in onCreate reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(EventMessage message) {
        onEventCallback(message);
    }

    /**
     * Every EventMessage posted on EventBus, on the main thread.
     */
    protected abstract void onEventCallback(EventMessage message);

    /**
     * The options menu resource, or 0 for none.
     */
    protected abstract int getToolBarMenuView();

    protected abstract void onItemMenuSelected(MenuItem item);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuRes = getToolBarMenuView();
        if (menuRes != 0) {
            getMenuInflater().inflate(menuRes, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar's back arrow closes the screen; other items go to onItemMenuSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        onItemMenuSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Window setup before setContentView: the status bar takes the app colour.
     */
    protected void initWindow() {
        setStatusBarColor(this, R.color.app_normal_color);
    }

    /**
     * Tints the status bar with a colour resource (API 21 and up).
     */
    protected void setStatusBarColor(Activity activity, int colorResId) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }

    /**
     * Shows a DialogTips with the message and a confirm button; showCancel adds a cancel button,
     * whose listener may be null.
     */
    protected void showTipsDialog(Activity activity, String message, DialogTips.DialogConfirmListener confirm,
                                  DialogTips.OnCancelListener cancel, boolean showCancel) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogTips dialog = new DialogTips(activity);
        dialog.setMessage(message);
        dialog.setConfirmListener(confirm);
        if (showCancel) {
            dialog.setCancelListener(cancel);
        }
        dialog.show();
    }
}
