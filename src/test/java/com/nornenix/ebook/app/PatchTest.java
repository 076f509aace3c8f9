package com.nornenix.ebook.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.nornenix.ebook.app.ad.AdManager;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.utils.AppInfoUtils;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static com.nornenix.ebook.app.AccountTest.main;
import static com.nornenix.ebook.app.AccountTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 20 item 3: the hot patch. */
public class PatchTest extends AppTest {

    private static File patch(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return new File(app.getApplicationInfo().dataDir, name);
    }

    @Test
    public void newestPatchForThisVersionIsDownloadedCheckedAndHandedToTinker() throws Exception {
        main();
        waitFor(() -> !AdManager.getInstance().tinkerPatchUrl.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        waitFor(() -> patch("patch-2.apk").length() > 0);
        settle();
        assertEquals(2, DataSupport.count(KtPatch.class));
        assertFalse(patch("patch-1.apk").exists());
        assertEquals("com.tencent.tinker.lib.service.TinkerPatchForeService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disabledChannelAndRecordedPatchFetchNothing() throws Exception {
        main();
        waitFor(() -> !AdManager.getInstance().tinkerPatchUrl.isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(AppInfoUtils.CHANNEL_META_KEY, "test_channel");
        DataSupport.deleteAll(KtPatch.class);
        AppHelper.checkTinkerPatch(app);
        settle();
        assertEquals(0, DataSupport.count(KtPatch.class));
        assertFalse(patch("patch-2.apk").exists());

        info.applicationInfo.metaData.putString(AppInfoUtils.CHANNEL_META_KEY, "store");
        CacheBean installed = new CacheBean();
        installed.setUrl("APP_PATCH_VERSION_KEY1");
        installed.setData("2");
        installed.save();
        AppHelper.checkTinkerPatch(app);
        settle();
        assertEquals(2, DataSupport.count(KtPatch.class));
        assertFalse(patch("patch-2.apk").exists());
    }
}
