/*
 * Drives the hot-patch path under Robolectric. The startup check downloads the newest patch into
 * the data directory and starts Tinker's patch service. The test then plays Tinker's part by
 * reporting a successful result to the app's result service, and a repeated check must leave no
 * patch file behind. A second test shows that a channel value in the package metadata makes the
 * check store and fetch nothing. Both tests first wait for AdManager's tinkerPatchUrl to be set.
 */
package com.nornenix.ebook.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.tinker.SampleResultService;
import com.nornenix.ebook.app.utils.AppInfoUtils;

import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static com.nornenix.ebook.app.AccountTest.main;
import static com.nornenix.ebook.app.AccountTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The hot patch. */
public class PatchTest extends AppTest {

    /**
     * Resolves a patch file name against the application's data directory, which is where the test
     * expects downloaded patches to land.
     */
    private static File patch(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return new File(app.getApplicationInfo().dataDir, name);
    }

    @Test
    public void newestPatchIsHandedToTinkerAndOnceAppliedNotFetchedAgain() throws Exception {
        main();
        waitFor(() -> !AdManager.getInstance().tinkerPatchUrl.isEmpty());
        // Advances the main looper by 51 seconds so that delayed patch work posted on it can run.
        // This happens only after the patch URL is known.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        waitFor(() -> patch("patch-2.apk").length() > 0);
        settle();
        // Two KtPatch rows are stored, yet patch-1.apk is absent, so only the newest patch,
        // patch-2.apk, is on disk.
        assertEquals(2, DataSupport.count(KtPatch.class));
        assertFalse(patch("patch-1.apk").exists());
        Application app = RuntimeEnvironment.getApplication();
        // The first queued service start is Tinker's foreground patch service, compared by its
        // class name string.
        assertEquals("com.tencent.tinker.lib.service.TinkerPatchForeService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Tinker's patch process reports the applied patch to the result service it was given.
        Intent patching = shadowOf(app).getNextStartedService();
        // The result is built from the next queued service intent: its patch path extra, with the
        // MD5 of that file as the patch version.
        PatchResult result = new PatchResult();
        result.isSuccess = true;
        result.rawPatchFilePath = TinkerPatchService.getPatchPathExtra(patching);
        result.patchVersion = SharePatchFileUtil.getMD5(new File(result.rawPatchFilePath));
        // runResultService starts the result service class carried in the patching intent; the
        // assertion below checks that this class is SampleResultService.
        AbstractResultService.runResultService(app, result, TinkerPatchService.getPatchResultExtra(patching));
        Intent resultIntent = shadowOf(app).getNextStartedService();
        assertEquals(SampleResultService.class.getName(), resultIntent.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and its
        // start command is invoked by hand.
        Robolectric.buildService(SampleResultService.class, resultIntent).create().startCommand(0, 1);
        // Success shows up as one CacheBean row keyed "APP_PATCH_VERSION_KEY1" whose data is "2".
        waitFor(() -> DataSupport.where("url = ?", "APP_PATCH_VERSION_KEY1").count(CacheBean.class) == 1);
        assertEquals("2", DataSupport.where("url = ?", "APP_PATCH_VERSION_KEY1").findFirst(CacheBean.class).getData());

        AppHelper.checkTinkerPatch(app);
        settle();
        // patch-2.apk was on disk before the result was reported; after the repeated check it must
        // be gone.
        assertFalse(patch("patch-2.apk").exists());
    }

    @Test
    public void disabledChannelFetchesNothing() throws Exception {
        main();
        waitFor(() -> !AdManager.getInstance().tinkerPatchUrl.isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A fresh metadata Bundle replaces the package's metadata, so the channel key is its only
        // entry.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(AppInfoUtils.CHANNEL_META_KEY, "test_channel");
        // Clears the rows stored by the startup check, so the count below reflects only the
        // explicit check.
        DataSupport.deleteAll(KtPatch.class);
        AppHelper.checkTinkerPatch(app);
        settle();
        assertEquals(0, DataSupport.count(KtPatch.class));
        assertFalse(patch("patch-2.apk").exists());
    }
}
