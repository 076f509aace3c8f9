package com.nornenix.ebook.app.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Activity base with swipe-to-close and toolbar helpers.
 */
public abstract class BaseActivity extends NoBackBaseActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so subclasses can use it before setContentView.
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    protected void initTopBarOnlyTitle(int toolbarId, int titleResId) {
        initTopBarOnlyTitle(toolbarId, getString(titleResId));
    }

    /**
     * Installs the toolbar as the action bar with the title and a back arrow, so the
     * getToolBarMenuView menu appears in it.
     */
    protected void initTopBarOnlyTitle(int toolbarId, String title) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Lets the content draw under a transparent status bar (API 21 and up). Call before
     * setContentView.
     */
    protected void setStatusTransparent() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setStatusBarColor(this, android.R.color.transparent);
        }
    }
}
