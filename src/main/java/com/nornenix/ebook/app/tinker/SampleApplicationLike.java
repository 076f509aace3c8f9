/*
 * Tinker's application-like object: it installs Tinker's patch handling at startup and owns the
 * day/night mode. The constructor stores the instance in a static for getAppClient and hands
 * Tinker a load result saying that no patch directory exists. onCreate applies the night mode from
 * the SP_THEME_MODE_KEY preference, and refreshResources writes the same mode back into both the
 * activity's and the application's resources.
 */
package com.nornenix.ebook.app.tinker;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

/**
 * The application-level object created by AppContext: installs Tinker and owns the day/night
 * state (preference "SP_THEME_MODE_KEY").
 */
public class SampleApplicationLike extends DefaultApplicationLike {

    private static SampleApplicationLike appClient;

    public SampleApplicationLike(Application application) {
        // The two time stamps are given as the application start times, and loadResult supplies
        // the load result.
        super(application, ShareConstants.TINKER_ENABLE_ALL, false, SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), loadResult());
        // Set in the constructor, so getAppClient returns null until the application object has
        // been created.
        appClient = this;
    }

    /**
     * No Tinker loader runs before this class, so no patch is loaded at start.
     */
    private static Intent loadResult() {
        Intent intent = new Intent();
        ShareIntentUtil.setIntentReturnCode(intent, ShareConstants.ERROR_LOAD_PATCH_DIRECTORY_NOT_EXIST);
        return intent;
    }

    public static SampleApplicationLike getAppClient() {
        return appClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Install errors are caught as Throwable, so a Tinker failure, even an Error, is only
        // logged and startup goes on.
        try {
            TinkerInstaller.install(this, new DefaultLoadReporter(getApplication()),
                    new DefaultPatchReporter(getApplication()), new DefaultPatchListener(getApplication()),
                    SampleResultService.class, new UpgradePatch());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs in the application's onCreate, before any activity is created, so the first screens
        // open in the stored mode.
        AppCompatDelegate.setDefaultNightMode(isNight() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public boolean isNight() {
        // Defaults to day mode when the preference was never written.
        return PreferenceUtils.getInstance().getBoolean("SP_THEME_MODE_KEY", false);
    }

    /**
     * Puts the current day/night mode back into the activity's resources (a WebView resets it).
     */
    public void refreshResources(AppCompatActivity activity) {
        int night = isNight() ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        for (Resources resources : new Resources[]{activity.getResources(), getApplication().getResources()}) {
            // A copy is edited, so the live Configuration is not changed in place before
            // updateConfiguration applies it.
            Configuration config = new Configuration(resources.getConfiguration());
            // Only the night bits are replaced; for example, NIGHT_NO|TYPE_NORMAL with night on
            // becomes NIGHT_YES|TYPE_NORMAL.
            config.uiMode = night | (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
