/*
 * Reports patch results to the report endpoint on a background task. Each report starts from a
 * copy of the fixed device fields set once in the constructor, adds the base version and version
 * of the newest stored patch for the running app version, and encodes the result as rcode 0 to 3.
 * Nothing is sent when the ad configuration's bdingSbHost is empty or when no stored patch matches
 * the app version.
 */
package com.tordetia.ebook.app.helper;

import android.text.TextUtils;

import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.bean.KtPatch;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.AppInfoUtils;

import java.util.HashMap;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class PatchStatsReporter {

    /**
     * The device and channel fields shared by every report; each report sends its own copy with
     * its result fields added.
     */
    private Map<String, String> params;

    private static PatchStatsReporter instance;

    private PatchStatsReporter() {
        params = new HashMap<>();
        params.put("auid", "YOUR_AUID");
        params.put("chan", AppInfoUtils.getChannel(AppContext.getContext()));
        params.put("os", String.valueOf(AppInfoUtils.getOsType()));
        params.put("dvid", AppInfoUtils.getDeviceId(AppContext.getContext()));
        // Brand and model are joined with a slash into one field.
        params.put("dvbrand", AppInfoUtils.getBrand() + "/" + AppInfoUtils.getModel());
    }

    public static PatchStatsReporter getInstance() {
        if (instance == null) {
            synchronized (PatchStatsReporter.class) {
                if (instance == null) {
                    instance = new PatchStatsReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; the lookup and the request run on the task executor.
     */
    public void report(final PatchResult result, final String message) {
        if (!TextUtils.isEmpty(AdConfigManager.getInstance().bdingSbHost)) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>(PatchStatsReporter.this.params);
                    try{
                        String appVersionCode = String.valueOf(AppInfoUtils.getVersionCode(AppContext.getContext()));
                        // Chooses the patch with the highest pver among those whose pbasever
                        // equals the current version code, compared as strings.
                        KtPatch bean = DataSupport.order("pver desc").where("pbasever = ?", appVersionCode).findFirst(KtPatch.class);
                        if (bean != null){
                            params.put("vuid", bean.getPbasever());
                            params.put("puid", String.valueOf(bean.getPver()));

                            // patSuccess sends rcode 0, file404 sends 1, md5Error sends 2 and
                            // patFailed sends 3, and message is sent as result in each case. A
                            // null result throws in the switch, and the exception is caught and
                            // logged, so nothing is sent.
                            switch (result) {
                                case patSuccess:// 补丁成功
                                    params.put("rcode", "0");
                                    params.put("result", message);
                                    break;
                                case file404:// 补丁包未下载
                                    params.put("rcode", "1");
                                    params.put("result", message);
                                    break;
                                case md5Error:// 校验MD5失败
                                    params.put("rcode", "2");
                                    params.put("result", message);
                                    break;
                                case patFailed:// 补丁失败
                                    params.put("rcode", "3");
                                    params.put("result", message);
                                    break;
                            }
                            String url = ApiUrls.getReportUrl();
                            HttpRequests.getJson(url, params);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The declaration order differs from the rcode order; the codes come from the switch in
     * report, not from ordinal().
     */
    public enum PatchResult {
        file404, md5Error, patSuccess, patFailed
    }
}
