/*
 * Full-screen interstitial shown during a day/night switch: it displays a moon when the app client
 * reports night mode and a sun otherwise. Once the window gains focus it closes itself after 2000
 * ms with the night transition animations. The back key is ignored, so the timed finish is the
 * only way out.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.utils.EventMessage;

public class ChangeNightModeActivity extends NoBackBaseActivity {
    private ImageView nightModeImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mode);
        // Full-screen flag is set right after setContentView, before the image is chosen, so the
        // status bar never appears over it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        nightModeImage = (ImageView) findViewById(R.id.change_night_mode_imageview);
        if (SampleApplicationLike.getAppClient().isNight()) {
            nightModeImage.setImageResource(R.drawable.moon);
        } else {
            nightModeImage.setImageResource(R.drawable.sun);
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus is gained another delayed finish is posted; finish is called on a
        // Runnable that runs on the main thread's Handler.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        finish();
                        // Applied right after finish so the closing uses these animations instead
                        // of the default ones.
                        overridePendingTransition(R.anim.activity_night_in, R.anim.activity_night_out);
                    } catch (Exception e) {
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onBackPressed() {
    }
}
