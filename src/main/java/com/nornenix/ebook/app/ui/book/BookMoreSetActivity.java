/*
 * Reader settings screen that reads each option when it is created and writes the option back on
 * every tap. Five text views form a single choice of screen close mode, stored as 0 to 4 in
 * ReadSettings and redrawn by refreshScreenCloseMode. Four image views act as checkboxes whose
 * selected state is the stored value. Volume key page turning, tap for next page in fullscreen,
 * and fullscreen mode are stored in ReadSettings; immersion is stored in ImmersiveHelper.
 * Immersion and fullscreen changes also post an EventMessage on the default EventBus; both use the
 * action BOOKREAD_IMMERSION_READ and differ only in their data.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;

import org.greenrobot.eventbus.EventBus;

public class BookMoreSetActivity extends BaseActivity {

    private TextView systemModeView;
    private TextView oneModeView;
    private TextView twoModeView;
    private TextView threeModeView;
    private TextView keepModeView;

    private ImageView volumeFlipCheck;
    private ImageView immersionCheck;
    private ImageView clickNextCheck;
    private ImageView fullscreenCheck;

    /**
     * One listener serves every control and dispatches on the clicked view id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.activity_screen_close_mode_system:
                    // Tapping the mode that is already selected returns early, so nothing is
                    // written or redrawn.
                    if (systemModeView.isSelected()) return;
                    // Each mode view stores its own number: system 0, one 1, two 2, three 3, keep
                    // 4. refreshScreenCloseMode maps the same numbers back to the views.
                    ReadSettings.getInstance().setScreenCloseMode(0);
                    refreshScreenCloseMode();
                    break;
                case R.id.activity_screen_close_mode_one:
                    if (oneModeView.isSelected()) return;
                    ReadSettings.getInstance().setScreenCloseMode(1);
                    refreshScreenCloseMode();
                    break;
                case R.id.activity_screen_close_mode_two:
                    if (twoModeView.isSelected()) return;
                    ReadSettings.getInstance().setScreenCloseMode(2);
                    refreshScreenCloseMode();
                    break;
                case R.id.activity_screen_close_mode_three:
                    if (threeModeView.isSelected()) return;
                    ReadSettings.getInstance().setScreenCloseMode(3);
                    refreshScreenCloseMode();
                    break;
                case R.id.activity_screen_close_mode_keep:
                    if (keepModeView.isSelected()) return;
                    ReadSettings.getInstance().setScreenCloseMode(4);
                    refreshScreenCloseMode();
                    break;
                // The row and its checkbox share a case, so a tap on either one flips the same
                // setting.
                case R.id.activity_volume_flip_page_layout:
                case R.id.cb_volume_flip_page:
                    // The image's selected state is flipped first and then saved, so the stored
                    // value always equals what is shown. Example: a selected check becomes
                    // unselected, and false is written.
                    volumeFlipCheck.setSelected(!volumeFlipCheck.isSelected());
                    ReadSettings.getInstance().setVolumeFlipPage(volumeFlipCheck.isSelected());
                    break;
                case R.id.activity_fullscreen_click_next_layout:
                case R.id.cb_fullscreen_click_next:
                    clickNextCheck.setSelected(!clickNextCheck.isSelected());
                    ReadSettings.getInstance().setFullscreenClickNext(clickNextCheck.isSelected());
                    break;
                case R.id.activity_immersion_read_layout:
                case R.id.cb_immersion_read:
                    immersionCheck.setSelected(!immersionCheck.isSelected());
                    // Immersion is kept by ImmersiveHelper rather than ReadSettings. The event
                    // that follows lets subscribers apply the change.
                    ImmersiveHelper.setImmersionEnabled(immersionCheck.isSelected());
                    EventMessage immersionEvent = new EventMessage();
                    immersionEvent.setAction("BOOKREAD_IMMERSION_READ");
                    immersionEvent.setData(AppConstants.EVENT_IMMERSION_READ);
                    EventBus.getDefault().post(immersionEvent);
                    break;
                case R.id.activity_fullscreen_layout:
                case R.id.cb_fullscreen_mode:
                    fullscreenCheck.setSelected(!fullscreenCheck.isSelected());
                    ReadSettings.getInstance().setFullscreenMode(fullscreenCheck.isSelected());
                    EventMessage fullscreenEvent = new EventMessage();
                    // Same action string as the immersion event; only the data constant lets a
                    // receiver tell fullscreen from immersion.
                    fullscreenEvent.setAction("BOOKREAD_IMMERSION_READ");
                    fullscreenEvent.setData(AppConstants.EVENT_FULLSCREEN_MODE);
                    EventBus.getDefault().post(fullscreenEvent);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When reading is not set to portrait, this screen is locked to landscape and its
        // swipe-back gesture is turned off.
        if (!ReadSettings.getInstance().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSwipeBackLayout().setEnableGesture(false);
        }
        setContentView(R.layout.activity_book_more_set);
        // initViews must run before the checkbox states are set below, because it assigns the
        // fields those calls use.
        initViews();
        immersionCheck.setSelected(ImmersiveHelper.isImmersionEnabled());
        volumeFlipCheck.setSelected(ReadSettings.getInstance().isVolumeKeyEnabled());
        clickNextCheck.setSelected(ReadSettings.getInstance().isFullscreenClickNext());
        fullscreenCheck.setSelected(ReadSettings.getInstance().isFullScreen());
        refreshScreenCloseMode();
    }

    private void initViews() {
        // Every '>' is removed from the title string before it is shown.
        initTopBarOnlyTitle(R.id.book_more_set_actionbar, ResourceUtils.getString(R.string.book_menu_more_set_txt).replaceAll(">", ""));

        systemModeView = (TextView) findViewById(R.id.activity_screen_close_mode_system);
        oneModeView = (TextView) findViewById(R.id.activity_screen_close_mode_one);
        twoModeView = (TextView) findViewById(R.id.activity_screen_close_mode_two);
        threeModeView = (TextView) findViewById(R.id.activity_screen_close_mode_three);
        keepModeView = (TextView) findViewById(R.id.activity_screen_close_mode_keep);
        systemModeView.setOnClickListener(clickListener);
        oneModeView.setOnClickListener(clickListener);
        twoModeView.setOnClickListener(clickListener);
        threeModeView.setOnClickListener(clickListener);
        keepModeView.setOnClickListener(clickListener);

        volumeFlipCheck = (ImageView) findViewById(R.id.cb_volume_flip_page);
        volumeFlipCheck.setOnClickListener(clickListener);
        findViewById(R.id.activity_volume_flip_page_layout).setOnClickListener(clickListener);

        immersionCheck = (ImageView) findViewById(R.id.cb_immersion_read);
        immersionCheck.setOnClickListener(clickListener);
        // The immersion row is made visible and given the listener only when the device has a
        // navigation bar. Otherwise its visibility stays as the layout sets it.
        if (ImmersiveHelper.hasNavigationBar(this)) {
            findViewById(R.id.activity_immersion_read_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_immersion_read_layout).setOnClickListener(clickListener);
        }

        clickNextCheck = (ImageView) findViewById(R.id.cb_fullscreen_click_next);
        clickNextCheck.setOnClickListener(clickListener);
        findViewById(R.id.activity_fullscreen_click_next_layout).setOnClickListener(clickListener);

        fullscreenCheck = (ImageView) findViewById(R.id.cb_fullscreen_mode);
        fullscreenCheck.setOnClickListener(clickListener);
        findViewById(R.id.activity_fullscreen_layout).setOnClickListener(clickListener);
    }

    // Marks only the currently stored screen close mode as selected
    private void refreshScreenCloseMode() {
        systemModeView.setSelected(false);
        oneModeView.setSelected(false);
        twoModeView.setSelected(false);
        threeModeView.setSelected(false);
        keepModeView.setSelected(false);

        // A stored value outside 0 to 4 matches no case and leaves every mode unselected.
        switch (ReadSettings.getInstance().getScreenCloseMode()) {
            case 0:
                systemModeView.setSelected(true);
                break;
            case 1:
                oneModeView.setSelected(true);
                break;
            case 2:
                twoModeView.setSelected(true);
                break;
            case 3:
                threeModeView.setSelected(true);
                break;
            case 4:
                keepModeView.setSelected(true);
                break;
        }
    }

    @Override
    protected void onEventCallback(EventMessage eventMessage) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
