/*
 * Runs when Tinker finishes applying a patch and, on success, records that patch's pver in the
 * CacheBean table under "APP_PATCH_VERSION_KEY" followed by the app's version code.
 */
package com.nornenix.ebook.app.tinker;

import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.utils.AppInfoUtils;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;

import org.litepal.crud.DataSupport;

/**
 * Tinker's result service: an applied patch is recorded as "APP_PATCH_VERSION_KEY" + base version
 * with its pver, so AppHelper.checkTinkerPatch does not fetch it again.
 */
public class SampleResultService extends DefaultTinkerResultService {

    @Override
    public void onPatchResult(PatchResult result) {
        if (result != null && result.isSuccess) {
            // The patch is looked up by matching result.patchVersion against the stored pmd5
            // column, so only a patch saved earlier as a KtPatch row gets recorded.
            KtPatch patch = DataSupport.where("pmd5 = ?", result.patchVersion).findFirst(KtPatch.class);
            if (patch != null) {
                String key = "APP_PATCH_VERSION_KEY" + AppInfoUtils.getVersionCode(this);
                // Deleting first keeps at most one row per key, so a newer patch replaces the
                // older record.
                DataSupport.deleteAll(CacheBean.class, "url = ?", key);
                CacheBean cacheBean = new CacheBean();
                cacheBean.setUrl(key);
                cacheBean.setData(String.valueOf(patch.getPver()));
                cacheBean.save();
            }
        }
        // super runs last and for failed results too, so Tinker's own result handling still
        // happens.
        super.onPatchResult(result);
    }
}
