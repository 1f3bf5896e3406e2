/*
 * Downloads, installs and loads a text-to-speech plugin built on the Baidu speech library, then
 * wraps the resulting SpeechEngine for playback calls. A reader screen calls prepare first. When
 * the plugin's folders and saved download flag are all present, prepare goes straight to
 * initEngine. Otherwise it fetches config if needed, asks the user, and then runs downloadPlugin,
 * installPlugin and initEngine in that order. Slow steps run on AsyncTask's thread pool and report
 * back on the main thread through EngineCallback.onInitResult. One shared instance holds the
 * engine, the download and load flags and the last plugin folder found.
 */
package com.tordetia.ebook.app.tts;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.net.manager.DownloadListener;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.PathManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.utils.FileUtils;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.ZipUtils;
import com.tordetia.ebook.app.widget.DialogTips;

import java.io.File;
import java.util.List;

public class SpeechPluginManager {

    /**
     * Creates the shared manager lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating an instance.
     */
    public static SpeechPluginManager getInstance() {
        if (instance == null) {
            synchronized (SpeechPluginManager.class) {
                if (instance == null) {
                    instance = new SpeechPluginManager();
                }
            }
        }
        return instance;
    }

    private SpeechPluginManager() {

    }

    private static SpeechPluginManager instance;

    /**
     * True only once all four native libraries have loaded from some ABI folder. It stays false
     * after any library fails everywhere, so the next initEngine call tries loading again.
     */
    private boolean nativeLibsLoaded = false;

    private SpeechEngine speechEngine;

    /**
     * Mirrors the saved "is_download_plugin" preference; prepare reloads it from preferences and
     * installPlugin sets it after a successful install.
     */
    private boolean pluginDownloaded;

    /**
     * True from the start of a download until its error callback or the end of installation, so
     * prepare shows a notice instead of starting a second download.
     */
    private boolean downloading;

    /**
     * Starts a notified download of the plugin archive; only the success path goes on, handing the
     * saved file to installPlugin together with the caller's callback.
     */
    public void downloadPlugin(final Context context, final String url, final SpeechEngine.EngineCallback callback) {
        downloading = true;
        HttpRequests.newDownload(context).setUrl(url)
                .setTitle(ResourceUtils.getString(context, R.string.book_recode_tts_plugin_txt))
                .setNotify(true).start(new DownloadListener() {
            @Override
            public void onStart() {
                ToastUtils.show(context, ResourceUtils.getString(context, R.string.book_recode_plugin_download_begin_txt));
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onError(Exception e, String msg) {
                ToastUtils.show(context, ResourceUtils.getString(context, R.string.book_recode_plugin_download_failed_txt));
                downloading = false;
            }

            @Override
            public void onSuccess(File file, String url) {
                installPlugin(context, file, callback);
            }
        });

    }

    /**
     * Unpacks the archive off the main thread and copies the plugin's app/src/main/assets files
     * and jniLibs entries into one BaiduPlugin folder under the base dir. For example,
     * app/src/main/jniLibs/armeabi ends up as BaiduPlugin/armeabi beside the asset files. On
     * success it marks the plugin as downloaded and starts initEngine with sleep set to true.
     */
    private void installPlugin(final Context context, final File zipFile, final SpeechEngine.EngineCallback callback) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The archive is unpacked into a folder under the base dir, named by
                    // ZipUtils.getFolderName for this file.
                    String unzipFolderName = ZipUtils.getFolderName(zipFile);
                    File unzipFolder = new File(PathManager.getInstance().getBaseDir(), unzipFolderName);
                    if (!unzipFolder.exists()) {
                        unzipFolder.mkdirs();
                    }
                    ZipUtils.unzip(zipFile, unzipFolder);

                    File soDir = new File(PathManager.getInstance().getBaseDir(), "BaiduPlugin");
                    if (!soDir.exists()) {
                        soDir.mkdirs();
                    }

                    // The app module may sit at any depth in the archive, so it is found by a
                    // recursive search; an empty result skips installation and returns false.
                    String pluginAppDir = findPluginAppDir(unzipFolder);
                    if (!TextUtils.isEmpty(pluginAppDir)) {

                        String assetsPath = pluginAppDir + File.separator + "src" + File.separator + "main" + File.separator + "assets";
                        File assetsFolder = new File(assetsPath);
                        // If the assets or jniLibs folder is absent, listFiles returns null, the
                        // loop throws, and the outer catch turns that into a false result.
                        File[] assetsFiles = assetsFolder.listFiles();
                        for (File assetsFile : assetsFiles) {
                            FileUtils.copyFile(assetsFile, new File(soDir, assetsFile.getName()));
                        }

                        String libPath = pluginAppDir + File.separator + "src" + File.separator + "main" + File.separator + "jniLibs";
                        File libFolder = new File(libPath);
                        File[] libFiles = libFolder.listFiles();
                        for (File libFile : libFiles) {
                            FileUtils.copyFile(libFile.getAbsolutePath(),soDir + File.separator + libFile.getName());
                        }

                        try {
                            zipFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            unzipFolder.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The flag is saved only after both copies finish, so a copy that throws
                        // leaves the saved flag unchanged.
                        pluginDownloaded = true;
                        PreferenceHelper.getInstance().putBoolean("is_download_plugin", pluginDownloaded);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // On the main thread, failure shows the same toast as a failed download and
                // success loads the libraries through the shared instance. Either way the
                // downloading flag is cleared so prepare can start over.
                if (!result) {
                    ToastUtils.show(context, ResourceUtils.getString(context, R.string.book_recode_plugin_download_failed_txt));
                } else {
                    SpeechPluginManager.getInstance().initEngine(context, callback, true);
                }
                downloading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Written by searchPluginAppDir and kept across calls, so it still holds the earlier path when
     * a later search finds no app folder.
     */
    private String pluginAppDir;

    private String findPluginAppDir(File root) {
        searchPluginAppDir(root);
        return pluginAppDir;
    }

    // Recursively looks for the "app" module folder inside the unpacked plugin archive.
    private void searchPluginAppDir(File file) {
        if (file != null && file.isDirectory()) {
            // A matching folder is not descended into, but its siblings are still searched, so
            // when several app folders exist the last one visited wins.
            if ("app".equals(file.getName())) {
                pluginAppDir = file.getAbsolutePath();
            } else {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        searchPluginAppDir(files[i]);
                    }
                }
            }
        }
    }

    /**
     * Loads the plugin's native libraries once and creates a new SpeechEngine, showing and hiding
     * the reader's loading indicator around the background work. The sleep argument is only passed
     * through to onInitResult: installPlugin passes true and prepare passes false.
     */
    public void initEngine(final Context context, final SpeechEngine.EngineCallback callback, final boolean sleep) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The cast only succeeds for BookReadActivity; any other context throws and is
                // caught, so no loading indicator appears.
                try {
                    ((BookReadActivity) context).showLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Libraries are loaded from the private jniLibs copy, so that copy is filled from
                // the base dir's BaiduPlugin folder before the first load.
                if (!nativeLibsLoaded) {
                    copyPluginIfMissing();
                }
                if (!nativeLibsLoaded) {
                    String abi = Build.CPU_ABI;
                    // Set before loading so loadNativeLib can restore it after a fallback
                    // succeeds. For example, if libgnustl_shared.so loads from no folder the flag
                    // becomes false, and a later fallback success for libbdtts.so restores that
                    // false.
                    nativeLibsLoaded = true;
                    loadNativeLib(abi, "libBDSpeechDecoder_V1.so");
                    loadNativeLib(abi, "libgnustl_shared.so");
                    loadNativeLib(abi, "libbd_etts.so");
                    loadNativeLib(abi, "libbdtts.so");
                }
                // A new engine is built on every call, even when the libraries failed to load; the
                // load result is reported through the callback instead.
                speechEngine = new SpeechEngine(context, callback);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                try {
                    ((BookReadActivity) context).hideLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When TTS is disabled in resources, the callback is told initialization succeeded
                // whatever the load result was.
                boolean disableTts = ResourceUtils.isTtsDisabled(AppContext.getInstance());
                if (disableTts) {
                    callback.onInitResult(true, sleep);
                } else {
                    callback.onInitResult(nativeLibsLoaded, sleep);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Each playback method below locks the manager and forwards to the engine. Any exception,
     * including the one raised before initEngine has created the engine, is printed and dropped.
     */
    public synchronized void release() {
        try {
            speechEngine.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setVoice(String voice) {
        try {
            speechEngine.setVoice(voice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the engine's result, or -1 when the call threw.
     */
    public synchronized int speakBatch(List<SpeechSynthesizeBag> bags) {
        try {
            return speechEngine.speakBatch(bags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public synchronized int speakText(String text) {
        try {
            return speechEngine.speak(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public synchronized void setSpeed(int speed) {
        try {
            speechEngine.setSpeed(String.valueOf(speed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the base dir's BaiduPlugin folder into the app's private jniLibs dir only when the
     * private copy is absent, so an existing private copy is left as it is.
     */
    private void copyPluginIfMissing() {
        try {
            File filesDir = AppContext.getInstance().getDir("jniLibs", Context.MODE_PRIVATE);
            File soDir = new File(filesDir + File.separator + "BaiduPlugin");
            if (!soDir.exists()) {
                FileUtils.copyFile(PathManager.getInstance().getBaseDir() + File.separator + "BaiduPlugin",
                        filesDir + File.separator + "BaiduPlugin");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the library for the device ABI; when it is missing or fails to load, tries the other
    // ABI folders of the plugin.
    private void loadNativeLib(String abi, String nativeLib) {
        // The first try uses the device ABI from Build.CPU_ABI; for example, arm64-v8a gives
        // <jniLibs dir>/BaiduPlugin/arm64-v8a/libbdtts.so. A missing file is turned into an
        // UnsatisfiedLinkError so both cases reach the same fallback.
        try {
            File filesDir = AppContext.getInstance().getDir("jniLibs", Context.MODE_PRIVATE);
            try {
                String path = filesDir + File.separator + "BaiduPlugin" + File.separator + abi + File.separator + nativeLib;
                File so = new File(path);
                if (so.exists()) {
                    System.load(so.getAbsolutePath());
                } else {
                    throw new UnsatisfiedLinkError(path);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // The flag is cleared while fallbacks run and put back only if one of them loads,
                // so a library found in no folder leaves it false.
                boolean loaded = nativeLibsLoaded;
                nativeLibsLoaded = false;
                // Every entry of BaiduPlugin is tried, asset files included; for those the built
                // path does not exist and they are skipped.
                for (String abiFolder : new File(filesDir + File.separator + "BaiduPlugin").list()) {
                    if (!abiFolder.equals(abi)) {
                        try {
                            String path = filesDir + File.separator + "BaiduPlugin" + File.separator + abiFolder + File.separator + nativeLib;
                            File so = new File(path);
                            if (so.exists()) {
                                System.load(so.getAbsolutePath());
                                nativeLibsLoaded = loaded;
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for speaking. The plugin counts as installed only when the private library
     * folder exists, the base dir's BaiduPlugin folder has files, and the saved download flag is
     * set.
     */
    public void prepare(final Context context, final SpeechEngine.EngineCallback callback) {
        try {
            pluginDownloaded = PreferenceHelper.getInstance().getBoolean("is_download_plugin", false);
            File filesDir = AppContext.getInstance().getDir("jniLibs", Context.MODE_PRIVATE);
            File soDir = new File(filesDir + File.separator + "BaiduPlugin");
            boolean soExisted = soDir.exists();
            File assetsDir = new File(PathManager.getInstance().getBaseDir() + File.separator + "BaiduPlugin");
            boolean assetsExisted = assetsDir.exists() && assetsDir.listFiles().length > 0;
            boolean pluginExisted = soExisted && assetsExisted && pluginDownloaded;
            if (pluginExisted) {
                getInstance().initEngine(context, callback, false);
            } else {
                // A running download only gets a notice. A known plugin size lets the prompt show
                // at once; with no size yet, the config is fetched in the background first while
                // the loading indicator is shown.
                if (downloading) {
                    ToastUtils.show(context, ResourceUtils.getString(context, R.string.book_recode_download_in_txt));
                } else if (!TextUtils.isEmpty(ShareManager.getInstance().getPluginSize())) {
                    promptDownload(context, callback);
                } else {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            try {
                                ((BookReadActivity) context).showLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            ShareManager.getInstance().fetchConfig();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            try {
                                ((BookReadActivity) context).hideLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            promptDownload(context, callback);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user through a dialog that back and outside touches cannot dismiss, with the plugin
     * size in its message; confirming starts the download.
     */
    private void promptDownload(final Context context, final SpeechEngine.EngineCallback callback) {
        showDialog(context, ResourceUtils.getString(context, R.string.book_recode_tts_download_plugin_txt,
                ShareManager.getInstance().getPluginSize()), new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (ShareManager.getInstance().isConfigLoaded()) {
                    SpeechPluginManager.getInstance().downloadPlugin(context, ShareManager.getInstance().getPluginUrl(), callback);
                } else {
                    // Without loaded config, getPluginUrl is called once off the main thread and
                    // then again on the main thread to get the url handed to downloadPlugin.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ShareManager.getInstance().getPluginUrl();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            SpeechPluginManager.getInstance().downloadPlugin(context, ShareManager.getInstance().getPluginUrl(), callback);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }

        }, null, false);
    }

    protected void showDialog(Context context, String message, DialogTips.ConfirmListener confirmListener, DialogTips.CancelListener cancelListener, boolean update) {
        try {
            DialogTips dialog = new DialogTips(context);
            dialog.setMessage(message);
            dialog.setCancelListener(cancelListener);
            dialog.setConfirmListener(confirmListener);
            // When update is false, the dialog cannot be dismissed by back or outside touches.
            if (!update) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            // The cast needs an Activity context; the dialog is skipped when that activity is
            // finishing, and any failure is printed rather than thrown.
            if (!((Activity) context).isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
