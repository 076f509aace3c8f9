/*
 * Adjusts only the host activity's window: its keep-screen-on flag and its screenBrightness
 * override. updateBrightness copies a manual system level onto the window and otherwise falls back
 * to BRIGHTNESS_OVERRIDE_NONE, the same value restoreBrightness sets. Both write through
 * applyBrightness. No level is cached, so a changed system setting takes effect only on the next
 * updateBrightness call.
 */
package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window brightness and keep-screen-on control for the reader. The reader follows the system
 * brightness: in manual mode its value is applied to the reader window, in automatic mode the
 * window is left to the system.
 */
public class BrightnessController {

    private final Activity activity;

    public BrightnessController(Activity activity) {
        this.activity = activity;
    }

    public void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void updateBrightness() {
        ContentResolver resolver = activity.getContentResolver();
        // Stays unchanged in automatic mode or when a setting is missing.
        float brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        try {
            int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                int value = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
                // Clamped to 1..255 and scaled to the window's 0..1 range: 128 gives about 0.502,
                // and 0 becomes 1/255, so the override never reaches 0.
                brightness = Math.max(1, Math.min(255, value)) / 255f;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        applyBrightness(brightness);
    }

    public void restoreBrightness() {
        applyBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void applyBrightness(float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }
}
