/*
 * Static helpers for app-level network tasks: a full-app update check, a hot-patch check, chapter
 * error reporting, rank list fetching and screen launches. The update path runs checkUpdate's
 * background fetch, then showUpdateDialog, then downloadApk. downloadApk stores the saved file
 * path in preferences under joinKey(url, version), so a later check can offer installation
 * directly through showInstallTips. checkPatch refreshes the stored KtPatch rows from the server
 * and installs the newest matching patch with Tinker after an MD5 check. Static state is shared
 * across calls: the loading dialog of the latest update check and the time of the last accepted
 * error report.
 */
package com.tordetia.ebook.app.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.KtPatch;
import com.tordetia.ebook.app.bean.Rank;
import com.tordetia.ebook.app.callback.RankCallback;
import com.tordetia.ebook.app.net.manager.DownloadListener;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.manager.PathManager;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.ui.activity.RankListWeekActivity;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.AppInfoUtils;
import com.tordetia.ebook.app.utils.FileDownloader;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.TipUtil;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AppHelper {
    /**
     * Holds the dialog of the most recent checkUpdate started with showLoading; a newer check
     * overwrites the reference, so dismissal only reaches the latest one.
     */
    private  static  LoadingDialog loadingDialog;

    /**
     * Compares the server's version number for this package with the installed versionCode and
     * prompts when the server's is larger. showLoading marks a user-started check: it adds a
     * loading dialog, and a toast when the app is already current. Checks without it stay silent
     * unless an update exists.
     */
    public static void checkUpdate(final Context context, final boolean showLoading){
        // Read once on the calling thread and captured by the task for the comparison in
        // showUpdateResult.
        final  int versionCode= AppInfoUtils.getVersionCode(context);
        final AsyncTask<Void,Void,JSONObject> asyncTask=new AsyncTask<Void,Void,JSONObject>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(showLoading){
                    loadingDialog = LoadingDialog.create(context, false);
                    loadingDialog.show();
                }
            }
            // Runs on the worker thread through doInBackground. Requires status 1, then scans
            // data.newAndroid for the first entry whose appid equals this app's package name. A
            // missing data object or array throws, and that, like any other exception, ends in
            // null, which means no update.
            protected JSONObject fetchAppInfo(Void... params){

                try{
                    JSONObject json = HttpRequests.getJsonCached(ApiUrls.getUpdateUrl(),true);
                    if(json!=null && json.optInt("status")==1){
                        try{
                            String appPkg=context.getPackageName();
                            JSONObject dataJson=json.optJSONObject("data");
                            JSONArray appListJson=dataJson.optJSONArray("newAndroid");
                            int len=appListJson.length();
                            for(int i=0;i<len;i++){
                                JSONObject appJson=appListJson.optJSONObject(i);
                                String pkgName=appJson.optString("appid");
                                if(appPkg.equals(pkgName)){
                                    return   appJson;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                return  null;
            }
            @Override
            protected JSONObject doInBackground(Void... params) {
                return fetchAppInfo();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                showUpdateResult(jsonObject);
            }

            // Runs on the main thread from onPostExecute; a null result skips straight to
            // dismissing the loading dialog.
            protected  void showUpdateResult(JSONObject jsonObject){
                super.onPostExecute(jsonObject);
                if(jsonObject!= null){
                    String verCode=jsonObject.optString("new");
                    String appUrl=jsonObject.optString("file");
                    String fileMd5=jsonObject.optString("md5");
                    String tipInfo=jsonObject.optString("info");
                    String isForceStr=jsonObject.optString("isForce");
                    // optString returns an empty string rather than null for a missing key, so an
                    // absent new field takes the "1" fallback. Example: new = " 42 " trims to 42,
                    // and with versionCode 40 the dialog is shown; new = "abc" fails to parse and
                    // stays 1.
                    String safeVerCode="";
                    if(verCode != null && !verCode.equals("")) {
                        safeVerCode=verCode.trim();

                    }else{
                        safeVerCode="1";
                    }

                    int safeOnlineVerCode=1;
                    try{
                        safeOnlineVerCode=Integer.parseInt(safeVerCode);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (safeOnlineVerCode>versionCode){
                        // Only the text yes, in any letter case, makes the update forced; any
                        // other value or a missing key gives an optional update.
                        boolean isForce="yes".equalsIgnoreCase(isForceStr);
                        showUpdateDialog(context,isForce,tipInfo,appUrl,safeVerCode,fileMd5);
                    }else{
                        if (showLoading){
                            ToastUtils.show(context, ResourceUtils.getString(context,R.string.app_new_version_txt));
                        }
                    }

                }

                // Dismissed whatever the outcome, including a null result, because onPreExecute
                // showed it whenever showLoading was set.
                if(showLoading){
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                    }
                }
            }
        };
        // The thread-pool executor lets this check run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);




    }
    /**
     * Does nothing unless AdConfigManager's bdingHost is non-empty. Otherwise, on a TaskExecutor
     * thread, it first refreshes the stored patch list and then installs the newest applicable
     * patch. The install step still runs from previously stored rows when the fetch throws or
     * returns a status other than 1.
     */
    public static void checkPatch(final Context context){
        String bindHost=AdConfigManager.getInstance().bdingHost;
        if(!TextUtils.isEmpty(bindHost)) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = HttpRequests.getJsonCached(ApiUrls.getBindingUrl(), true);
                        if (jsonObject != null && jsonObject.optInt("status") == 1) {
                            // channels listed as disabled get no patch update
                            JSONArray channelArray = jsonObject.optJSONArray("disable");
                            if (channelArray != null && channelArray.length() > 0) {
                                String currentChannel = AppInfoUtils.getChannel(context);
                                int len = channelArray.length();
                                boolean disable = false;
                                for (int i = 0; i < len; i++) {
                                    if (currentChannel.equals(channelArray.optString(i))) {
                                        disable = true;
                                        break;
                                    }
                                }
                                // Returning here leaves the whole task, so a disabled channel also
                                // skips installing from rows saved earlier, unlike a failed fetch.
                                if (disable) {
                                    return;
                                }
                            }
                            // Any non-null list, even an empty one, replaces every stored KtPatch
                            // row; a null result keeps the old rows.
                            List<KtPatch> ktPatchList=GsonDataHelper.formListToKtPatch(jsonObject);
                            if(ktPatchList!=null){
                                DataSupport.deleteAll(KtPatch.class);
                                DataSupport.saveAll(ktPatchList);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Picks the row with the highest pver among those whose pbasever equals the
                    // installed version code, so patches built for other versions are ignored.
                    // Rows with publishtype "1" are never installed here.
                    String currentVersionCode=String.valueOf(AppInfoUtils.getVersionCode(context));
                    KtPatch ktPatch=DataSupport.order("pver desc").where("pbasever = ?", currentVersionCode).findFirst(KtPatch.class);
                    if(ktPatch != null && !"1".equals(ktPatch.getPublishtype())){
                        int installedPatchCode=0;
                        try{
                            // The installed patch number is kept in a CacheBean whose url column
                            // is the key plus the version code, e.g. APP_PATCH_VERSION_KEY40 for
                            // version 40. A missing row or non-numeric data leaves 0, so any patch
                            // with pver above 0 is then downloaded.
                            CacheBean ktPatchCache=DataSupport.where("url = ?","APP_PATCH_VERSION_KEY"+currentVersionCode).findFirst(CacheBean.class);
                            if(ktPatchCache!=null){
                                installedPatchCode=Integer.parseInt(ktPatchCache.getData());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        int patchVersionCode=ktPatch.getPver();
                        // Example: a stored 3 with pver 4 downloads; a pver of 3 or lower does
                        // nothing.
                        if(patchVersionCode>installedPatchCode){
                            try{
                                String patchFileUrl=ktPatch.getPurl();
                                // The file name is the URL's last path segment, e.g. patch7.bin
                                // from a/b/patch7.bin. The timestamp name is used only when that
                                // extraction throws, such as for a null URL.
                                String patchFileName=System.currentTimeMillis()+".abc";
                                try{
                                    patchFileName=patchFileUrl.substring(patchFileUrl.lastIndexOf("/")+1,patchFileUrl.length());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                String patchFilePath= PathManager.getInstance().getPatchDir()+File.separator+patchFileName;
                                // The download runs synchronously on this worker thread; a false
                                // result is reported as file404 and nothing is installed.
                                boolean downResult= FileDownloader.download(patchFileUrl,new File(patchFilePath));
                                if(downResult){
                                    String patchMd5=ResourceUtils.getFileMd5(patchFilePath);
                                    // Only a file whose MD5 equals the row's pmd5 is handed to
                                    // Tinker, with AppContext's context; a mismatch is reported as
                                    // md5Error.
                                    if(ktPatch.getPmd5().equals(patchMd5)){
                                        try{
                                            TinkerInstaller.onReceiveUpgradePatch(AppContext.getContext(),patchFilePath);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }else{
                                        PatchStatsReporter.getInstance().report(PatchStatsReporter.PatchResult.md5Error, "");
                                    }
                                }else{
                                    PatchStatsReporter.getInstance().report(PatchStatsReporter.PatchResult.file404, "");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }


                }
            });
        }
    }
    /**
     * Offers to install an APK already on disk; the dialog ignores back presses and outside
     * touches, and confirming passes the path to AppInfoUtils.installApk.
     */
    private static void showInstallTips(final Context context, final String apkPath){
        DialogTips dialogTips = new DialogTips(context);
        dialogTips.setTitle(ResourceUtils.getString(context,R.string.app_find_new_app_txt));
        dialogTips.setMessage(ResourceUtils.getString(context,R.string.app_speediness_install_txt));
        dialogTips.setCancelable(false);
        dialogTips.setCanceledOnTouchOutside(false);
        dialogTips.setCancelListener(null);
        dialogTips.setConfirmListener(new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                AppInfoUtils.installApk(context,apkPath);
            }
        });
        dialogTips.show();
    }
    /**
     * If an earlier download for the same URL and version is recorded and its file's MD5 still
     * matches the server's, the install prompt is shown instead of downloading again. Otherwise a
     * prompt with the server's text starts downloadApk on confirm. An exception skips the
     * remaining steps and is only printed.
     */
    private static void showUpdateDialog(final Context context, final boolean force,String tips, final String appUrl,final String versionCode,String appMd5){
        try{
            String tempVersion=joinKey(appUrl,versionCode);
            if(PreferenceHelper.getInstance().contains(tempVersion)){
                String apkPath=PreferenceHelper.getInstance().getString(tempVersion,"");
                String fileMd5=ResourceUtils.getFileMd5(apkPath);
                if(appMd5.equals(fileMd5)){
                    showInstallTips(context,apkPath);
                    return;
                }
            }

                DialogTips dialogTips = new DialogTips(context);
                dialogTips.setTitle(ResourceUtils.getString(context,R.string.app_find_new_app_txt));
                dialogTips.setCancelable(false);
                dialogTips.setCanceledOnTouchOutside(false);
                dialogTips.setMessage(tips);
                // The cancel listener is set only for optional updates, and a forced update leaves
                // the dialog's default untouched; setCancelable(false) is applied either way.
                if (!force) {
                    dialogTips.setCancelListener(null);
                }
                dialogTips.setConfirmListener(new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        downloadApk(context,versionCode,appUrl);
                    }
                });

                dialogTips.show();




        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Does nothing for an empty URL. The download shows a notification and a loading indicator.
     * Success only records the file path, so installation is offered later through
     * showUpdateDialog's cached-file check, while failure shows a toast.
     */
    public static  void downloadApk(final  Context context,final  String versionCode,String appUrl){
        if (!TextUtils.isEmpty(appUrl)) {
            HttpRequests.newDownload(context).url(appUrl)
                    .title(ResourceUtils.getString(context,R.string.app_new_txt)).showNotification(true)
                    .showLoading(true)
                    .start(new DownloadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(long bytesRead, long contentLength) {

                        }

                        @Override
                        public void onSuccess(File currentFile,String appurl) {
                            // The key joins the URL reported back by the download with the
                            // captured versionCode. It must equal the key that showUpdateDialog
                            // builds from the server's file URL, or the cached APK will not be
                            // found.
                            String tempVersion=joinKey(appurl,versionCode);
                            PreferenceHelper.getInstance().putString(tempVersion,currentFile.getAbsolutePath());
                        }

                        @Override
                        public void onFailure(Exception ex,String modalGuid) {
                            ToastUtils.show(context, ResourceUtils.getString(context,R.string.download_faild_txt));
                        }
                    });

        }
    }
    /**
     * Plain concatenation with no separator, e.g. url a/app.apk and version 42 give a/app.apk42.
     */
    private static  String joinKey(String appUrl,String versionCode){
        return  appUrl+versionCode;
    }

    /**
     * Set only when the server accepts a report, so failed or rejected reports do not start the
     * 30-second wait. It starts at 0, so the first report always goes through.
     */
    private  static  long lastErrorReportTime;
   /**
    * Sends a chapter error report for bookId and chapterId. Within 30000 ms (1000*30) of the last
    * accepted report it only shows a tip instead of sending.
    */
   public static void reportError(final Context context,String bookId,String chapterId){
        long currTime=System.currentTimeMillis();
        long diff=currTime-lastErrorReportTime;
        if(diff<1000*30){
            TipUtil.show(context,ResourceUtils.getString(context,R.string.tips_couple_back_txt));
        }else{
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "error");
            params.put("chapterid", chapterId);
            params.put("bookid", bookId);
            HttpRequests.newRequest(context,HttpRequests.HttpMethod.post).showLoading(true).url(ApiUrls.getBookActionUrl())
                    .params(params).execute(new JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                JSONObject dataJson=json.optJSONObject("data");
                                String result=dataJson.optString("result");
                                // data.result must be numeric; a missing data object or a
                                // non-numeric result throws, is printed, and nothing is shown. 1
                                // means accepted and shows the server's info text in a dialog; any
                                // other number shows a failure tip.
                                int resultNum=Integer.parseInt(result);
                                if(resultNum==1){
                                    lastErrorReportTime=System.currentTimeMillis();
                                    String tipMsg=json.optString("info");
                                    DialogTips  dialogTips=new DialogTips(context);
                                    dialogTips.setTitle(ResourceUtils.getString(context,R.string.tips_tip_title_txt));
                                    dialogTips.setMessage(tipMsg);
                                    dialogTips.setConfirmListener(null);
                                    dialogTips.setCanceledOnTouchOutside(false);
                                    dialogTips.show();
                                }else{
                                    TipUtil.show(context,ResourceUtils.getString(context,R.string.tips_couple_back_faild_txt));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String tips) {

                            ToastUtils.show(context,tips);
                        }
                    });
        }
   }

    public static void shareBook(Context context,String bookName,int type){
        ShareManager.getInstance().shareBook(context,bookName,type);
    }

    public static void sendFeedback(Context context,String subject,String content){
        ShareManager.getInstance().sendFeedback(context,subject,content);
    }

    /**
     * Each key of the response's data object becomes a Rank of that key and its string value.
     * Success always delivers a list, which may be empty, or partial if parsing stops midway. A
     * request failure delivers null, so callers can tell the two cases apart.
     */
    public static void fetchManRankList(Context context,final RankCallback rankCallback){
        HttpRequests.newRequest(context,HttpRequests.HttpMethod.get).url(ApiUrls.getTopMoreManUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        List<Rank> rankList=new ArrayList<Rank>();
                        try{
                            JSONObject dataJson=jsonObject.optJSONObject("data");
                            if(dataJson!=null){
                                Iterator iterator=dataJson.keys();
                                while (iterator.hasNext()){
                                    String key=iterator.next().toString();
                                    String menVal=dataJson.getString(key);
                                    rankList.add(new Rank(key,menVal));
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(rankCallback!=null){
                            rankCallback.onResult(rankList);
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        if(rankCallback!=null){
                            rankCallback.onResult(null);
                        }
                    }
                });
    }

    /**
     * Same parsing and callback contract as fetchManRankList, but against the lady rank URL.
     */
    public static void fetchLadyRankList(Context context,final RankCallback rankCallback){
        HttpRequests.newRequest(context,HttpRequests.HttpMethod.get).url(ApiUrls.getTopMoreLadyUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        List<Rank> rankList=new ArrayList<Rank>();
                        try{
                            JSONObject dataJson=jsonObject.optJSONObject("data");
                            if(dataJson!=null){
                                Iterator iterator=dataJson.keys();
                                while (iterator.hasNext()){
                                    String key=iterator.next().toString();
                                    String menVal=dataJson.getString(key);
                                    rankList.add(new Rank(key,menVal));
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(rankCallback!=null){
                            rankCallback.onResult(rankList);
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        if(rankCallback!=null){
                            rankCallback.onResult(null);
                        }
                    }
                });
    }

    /**
     * The extras map href to category and key to type for RankListWeekActivity. No new-task flag
     * is added, so context is expected to be an Activity.
     */
    public static void openRankListWeek(Context context,String title,String href,String key){
        Intent intent=new Intent(context, RankListWeekActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("category",href);
        intent.putExtra("type",key);
        context.startActivity(intent);
    }
}
