/*
 * Settings screen that shows the app version, shows the size of the on-disk cache directory, and
 * offers an update check plus two cache-clearing actions. All row clicks go through one
 * single-click listener. The two clear actions first ask for confirmation through showTipDialog
 * and run only on confirm. Each clear runs as an AsyncTask on the thread pool and shares one
 * loadingDialog, shown before and dismissed after the background work. The cache size is measured
 * off the UI thread at startup and measured again after a disk clear.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.CacheFailedBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.AppInfoUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.FileUtils;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.PathUtil;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.DialogTips;

import java.io.File;

import org.litepal.crud.DataSupport;

public class SetActivity extends BaseActivity {
    private TextView softVersionText;
    private TextView diskCacheSizeText;

    /**
     * Shared by both clear tasks: it is created on the first onPreExecute and reused afterwards,
     * so its message is set only once.
     */
    private LoadingDialog loadingDialog;

    /**
     * Serves all three setting rows and picks a branch by the clicked view's id; ids not listed
     * here do nothing.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            if (v.getId() == R.id.set_checknew_layout) {
                checkNewVersion();
            } else if (v.getId() == R.id.clear_disk_cache_layout) {
                // Disk clearing deletes files, so it starts only from the dialog's confirm
                // callback, not from the tap itself.
                showTipDialog(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_id_local_clear_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearDiskCache();
                    }
                });
            } else if (v.getId() == R.id.clear_other_cache_layout) {
                showTipDialog(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_id_local_clear_other_cache_txt), new DialogTips.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearOtherCache();
                    }
                });
            }
        }
    };

    @Override
    protected void onEventCallback(EventMessage message) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem menu) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
    }

    private void initView() {
        initTopBarOnlyTitle(R.id.set_actionbar, R.string.setting_title_txt);
        softVersionText = (TextView) findViewById(R.id.set_soft_version_txt);
        diskCacheSizeText = (TextView) findViewById(R.id.set_disk_cache_size_txt);
        // Displayed version starts as "v" plus versionName; for example, name "1.2" with stored
        // patch data "3" becomes "v1.2_3".
        String versionName = "v" + AppInfoUtils.getVersionName(this);
        int versionCode = AppInfoUtils.getVersionCode(this);
        String versionStr = String.valueOf(versionCode);
        // The patch lookup key is APP_PATCH_VERSION_KEY followed by the current versionCode, so a
        // patch stored for another version code is not shown. Any failure, including non-numeric
        // data in parseInt, leaves the plain version text.
        try {
            // Append the applied patch version, if any, to the displayed version
            CacheBean cacheBean = DataSupport.where("url = ?", "APP_PATCH_VERSION_KEY" + versionStr).findFirst(CacheBean.class);
            if (null != cacheBean) versionName = versionName + "_" + Integer.parseInt(cacheBean.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
        softVersionText.setText(versionName);
        findViewById(R.id.set_checknew_layout).setOnClickListener(clickListener);
        findViewById(R.id.clear_disk_cache_layout).setOnClickListener(clickListener);
        findViewById(R.id.clear_other_cache_layout).setOnClickListener(clickListener);
        // Walking the directory for its size runs on TaskExecutor, and the result is posted back
        // with runOnUiThread because views may only be changed on the UI thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String diskCacheSize = FileUtils.formatSize(FileUtils.getDirSize(new File(PathUtil.getCachePath())));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            diskCacheSizeText.setText(diskCacheSize);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkNewVersion() {
        AppHelper.checkUpdate(this, true);
    }

    /**
     * Marks the stored books as no longer cached, not just deleting files; it touches both the
     * chapter and cleanup managers and the database.
     */
    private void clearDiskCache() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (null == loadingDialog) {
                    loadingDialog = LoadingDialog.create(SetActivity.this, false);
                    loadingDialog.setMessage(ResourceUtils.getString(SetActivity.this, R.string.tips_clear_in_txt));
                }
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Managers clear their own caches before the cache directory itself is
                    // deleted, then database rows are brought in line with the now-empty disk.
                    ChapterManager.getInstance().clearCache(null);
                    AppCleanupManager.getInstance().clearCache();
                    FileUtils.deleteFile(new File(PathUtil.getCachePath()).getAbsolutePath());
                    // Every CollectBook row gets progress 0 and state 1, and all CacheFailedBean
                    // records are dropped, since the files they describe are gone.
                    ContentValues values = new ContentValues();
                    values.put("progress", 0);
                    values.put("state", 1);
                    DataSupport.updateAll(CollectBook.class, values);
                    DataSupport.deleteAll(CacheFailedBean.class);
                    AppCleanupManager.getInstance().refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    loadingDialog.dismiss();
                    File cacheFile = new File(PathUtil.getCachePath());
                    // Size is measured again after deletion, so the text shows whatever is left in
                    // the cache directory.
                    diskCacheSizeText.setText(FileUtils.formatSize(FileUtils.getDirSize(cacheFile)));
                    ToastUtils.show(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_clear_finish_txt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only removes database rows and never touches files, so unlike clearDiskCache it does not
     * update the size text afterwards.
     */
    private void clearOtherCache() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (null == loadingDialog) {
                    loadingDialog = LoadingDialog.create(SetActivity.this, false);
                    loadingDialog.setMessage(ResourceUtils.getString(SetActivity.this, R.string.tips_clear_in_txt));
                }
                loadingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Only cache entries marked as clearable are removed
                    DataSupport.deleteAll(CacheBean.class, "clear = ?", "true");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    loadingDialog.dismiss();
                    ToastUtils.show(SetActivity.this, ResourceUtils.getString(SetActivity.this, R.string.tips_clear_finish_txt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only delegates; background tasks started here are not cancelled when the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
