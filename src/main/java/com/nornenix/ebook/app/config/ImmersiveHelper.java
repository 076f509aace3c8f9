/*
 * Static helpers for a debounced search launch, the stored reading-immersion preference, and
 * system UI visibility flags. applyImmersive checks once per process whether a navigation bar
 * exists and caches the answer in static fields. Without a bar it does nothing; otherwise it
 * combines the caller's request with the stored preference and the full-screen setting in
 * ReadSettings.
 */
package com.nornenix.ebook.app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.utils.PreferenceUtils;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * 沉浸式设置帮助对象
 */
public class ImmersiveHelper {
    public static boolean immersive;
    /**
     * navBarChecked guards hasNavBar, so hasNavigationBar runs only once per process.
     */
    private static boolean navBarChecked;
    private static boolean hasNavBar;
    //上次搜索发生的时间
    private static long lastSearchTime = 0;

    /**
     * 打开搜索界面
     *
     * @param context
     */
    public static void openSearch(Context context) {
        // Only launches move lastSearchTime: taps at 0 ms and 800 ms open one screen, and a tap at
        // 1500 ms opens another.
        long now = Calendar.getInstance().getTimeInMillis();
        if (now - lastSearchTime > 1000) {
            lastSearchTime = now;
            //do open search
            Intent nextIntent = new Intent(context, BookSearchActivity.class);
            nextIntent.putExtra("sourceType", "searchActivity");
            AppNavigator.getInstance().startActivity(context, nextIntent);
        }
    }


    /**
     * 是否设置为沉浸式
     *
     * @return true: set | false: unset
     */
    public static boolean isImmersionEnabled() {
        return PreferenceUtils.getInstance().getBoolean("SP_READ_IMMERSION_KEY", false);
    }

    /**
     * 设置是否设置为沉浸式
     *
     * @param enableImmersion true: set | false: unset
     */
    public static void setImmersionEnabled(boolean enableImmersion){
        PreferenceUtils.getInstance().putBoolean("SP_READ_IMMERSION_KEY", enableImmersion);
    }


    /**
     * 设置沉浸式状态栏
     * 通过传入的enableImmersion与当前真实的配置计算来最终设置状态栏是否沉浸
     * @param enableImmersion
     * @param changeLayoutHeight 布局是否已自行处理导航栏区域
     */
    public static void applyImmersive(Activity activity, boolean enableImmersion, boolean changeLayoutHeight) {
        //先检测设备是否存在底部虚拟键区
        if (!navBarChecked) {
            hasNavBar = hasNavigationBar(activity);
            navBarChecked = true;
        }
        if (!hasNavBar) {// 如果没有可以隐藏的虚拟区域，没有沉浸式的意义
            return;
        }

        // A stored immersion preference without full-screen reading overrides the caller's request
        // and selects the second branch.
        if (isImmersionEnabled() && !ReadSettings.getInstance().isFullScreen()) {
            enableImmersion = false;
        }

        try {
            // The first branch only extends the layout and adds IMMERSIVE_STICKY, while the second
            // also sets HIDE_NAVIGATION and IMMERSIVE. With changeLayoutHeight the layout is not
            // extended under the navigation bar.
            if (enableImmersion) {
                // 布局已自行处理时不加LAYOUT_HIDE_NAVIGATION标识
                int flag = (changeLayoutHeight
                        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                activity.getWindow().getDecorView().setSystemUiVisibility(flag);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测是否有底部虚拟控制键
     * @param activity
     * @return
     */
    public static boolean hasNavigationBar(Activity activity) {
        // Starts from the framework resource config_showNavigationBar, then the hidden
        // SystemProperties value qemu.hw.mainkeys, reached by reflection, overrides it: "1" clears
        // and "0" sets the result. Reflection failures keep the resource value, and a resource
        // failure returns false.
        boolean hasNavigationBar = false;
        try {
            Resources resources = activity.getResources();
            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNavigationBar = resources.getBoolean(id);
            }
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasNavigationBar = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNavigationBar = true;
                }
            } catch (Exception e) {
            }
            return hasNavigationBar;
        } catch (Exception e) {
        }
        return false;
    }


}
