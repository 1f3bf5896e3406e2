/*
 * Receives Tinker's patch result: on success it stores the highest known patch version for the
 * current app version code and reports success; on failure it reports the error message, or an
 * empty string when there is none. Tinker's default handling runs afterwards in both cases.
 */
package com.tordetia.ebook.app.tinker;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.KtPatch;
import com.tordetia.ebook.app.helper.PatchStatsReporter;
import com.tordetia.ebook.app.utils.AppInfoUtils;

import org.litepal.crud.DataSupport;

/**
 * 补丁合成结果：Tinker 在补丁处理完后把结果交给这里。成功时记下已安装的补丁版本
 * （CacheBean "APP_PATCH_VERSION_KEY"+versionCode，AppHelper.checkPatch 用它跳过已装的补丁，
 * 设置页把它接在版本号后面），并向统计接口报告成功；失败时报告失败。其余照 Tinker 默认处理。
 */
public class PatchResultService extends DefaultTinkerResultService {

    @Override
    public void onPatchResult(PatchResult result) {
        try {
            if (result != null && result.isSuccess) {
                String versionCode = String.valueOf(AppInfoUtils.getVersionCode(getApplicationContext()));
                // The row with the largest pver for this base version is taken as installed; with
                // no such row nothing is stored, but success is still reported.
                KtPatch patch = DataSupport.order("pver desc").where("pbasever = ?", versionCode).findFirst(KtPatch.class);
                if (patch != null) {
                    String key = "APP_PATCH_VERSION_KEY" + versionCode;
                    // Deleting first keeps a single row per key.
                    DataSupport.deleteAll(CacheBean.class, "url = ?", key);
                    CacheBean cacheBean = new CacheBean();
                    cacheBean.setUrl(key);
                    cacheBean.setData(String.valueOf(patch.getPver()));
                    cacheBean.setTime(System.currentTimeMillis());
                    cacheBean.save();
                }
                PatchStatsReporter.getInstance().report(PatchStatsReporter.PatchResult.patSuccess, "");
            } else {
                PatchStatsReporter.getInstance().report(PatchStatsReporter.PatchResult.patFailed,
                        result != null && result.e != null ? String.valueOf(result.e.getMessage()) : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when storing or reporting throws, since the catch only prints.
        super.onPatchResult(result);
    }
}
