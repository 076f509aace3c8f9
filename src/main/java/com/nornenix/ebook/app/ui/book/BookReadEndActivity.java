/*
 * End-of-book screen showing a fixed layout. Its orientation is matched to the reader's, and the
 * shared immersive flag is reset when the screen is destroyed.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;

/**
 * End of the book, opened by the reader past its last page; follows the reader's orientation.
 */
public class BookReadEndActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is set before the layout is inflated; in landscape the swipe-back gesture is
        // also turned off.
        if (!ReadSettings.getInstance().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSwipeBackLayout().setEnableGesture(false);
        }
        setContentView(R.layout.activity_read_end);
        initTopBarOnlyTitle(R.id.screen_toolbar, R.string.read_end_title_txt);
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared on every destroy, whichever way the screen is left.
        super.onDestroy();
        // Raised by the reader before starting this screen.
        ImmersiveHelper.immersive = false;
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
