/*
 * Shows and updates ongoing download-progress notifications, one for each integer id.
 * showDownloadStart builds a notification, posts it, and keeps its builder in a map keyed by the
 * id as a string. updateProgress reuses that builder to post new progress and text, and
 * cancelNotification removes both the notification and the builder. The system NotificationManager
 * sits in a static field that is fetched on the first showDownloadStart, so cancelNotification
 * relies on a start having run before it.
 */
package com.tordetia.ebook.app.net.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.utils.ResourceUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载通知管理
 */

public class DownloadNotificationManager {

    /**
     * Holds the instance made by getInstance. The public constructor can still make other
     * instances; each gets its own builder map but shares the static notificationManager.
     */
    private static DownloadNotificationManager mInstance;


    /**
     * Static, so it is shared by every instance and fetched only once.
     */
    private static NotificationManager notificationManager;

    /**
     * An entry exists only after showDownloadStart has posted it. A second start with the same id
     * replaces the earlier builder.
     */
    private Map<String, NotificationCompat.Builder> builderList;

    /**
     * Lazily creates the shared instance, checked again inside the lock so that only one is made.
     */
    public static DownloadNotificationManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadNotificationManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadNotificationManager();
                }
            }
        }
        return mInstance;
    }

    public DownloadNotificationManager() {
        builderList = new HashMap<String, NotificationCompat.Builder>();
    }


    /**
     * 开始下载通知
     */
    public void showDownloadStart(Context context, int id, String title) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String contentTitle = title;
        String tickerText = ResourceUtils.getString(context, R.string.download_begin_txt) + title;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setContentTitle(contentTitle);
        builder.setWhen(System.currentTimeMillis());
        // Ongoing, so the user cannot swipe it away; it stays until cancelNotification.
        builder.setOngoing(true);
        builder.setTicker(tickerText);
        // Starts as a determinate bar at 0 of 100; updateProgress later replaces the max.
        builder.setProgress(100, 0, false);

        // The builder is stored only when the manager could be fetched, so without it
        // updateProgress finds no builder and does nothing.
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
            builderList.put(String.valueOf(id), builder);
        }
    }

    /**
     * 更新下载进度
     */
    public void updateProgress(int id, int max, int progress) {
        // An id that was never started, or was already cancelled, gives null and nothing is
        // posted.
        NotificationCompat.Builder builder = builderList.get(String.valueOf(id));
        if (builder != null) {
            String strProgress = formatPercent(max, progress);
            builder.setProgress(max, progress, false);
            // progress is treated as a byte count. For example, max 4096 and progress 2048 pass
            // "50%" and "2.0K" into the string resource.
            builder.setContentText(AppContext.getInstance().getString(R.string.download_progress_txt, strProgress, formatSize(progress)));
            notificationManager.notify(id, builder.build());
        }
    }

    public void cancelNotification(int notificationId) {
        // Needs notificationManager, which is set by an earlier showDownloadStart.
        notificationManager.cancel(notificationId);
        builderList.remove(String.valueOf(notificationId));
    }

    // 文件大小格式化
    private static String formatSize(long length) {
        String fileSize;
        // Only the G branch uses >=. So exactly 1048576 bytes fails the M test and shows as
        // "1024.0K", and exactly 1024 bytes shows as "1024B".
        if (length >= 1024 * 1024 * 1024) {
            fileSize = String.format("%.1fG", length * 1.0 / (1024 * 1024 * 1024)); //G为单位
        } else if (length > 1024 * 1024) {
            fileSize = String.format("%.1fM", length * 1.0 / (1024 * 1024)); //M为单位
        } else if (length > 1024) {
            fileSize = String.format("%.1fK", length * 1.0 / 1024);
        } else {
            fileSize = length + "B";
        }
        return fileSize;
    }

    /**
     * Returns "" when max is not positive, when value is negative, or when value exceeds max.
     * Otherwise it returns a whole-number percent. Example: max 300, value 100 gives 33.33, which
     * shows as "33%".
     */
    private static String formatPercent(long max, float value) {
        String strPercent = "";
        // The do/while(false) lets each failed check break straight to the return with "".
        do {
            if (max <= 0)
                break;
            if (value < 0)
                break;
            if (max < value)
                break;

            double dbPercent = value * 100.0;
            double dbMax = max;
            try {
                BigDecimal percent = new BigDecimal("" + dbPercent);
                BigDecimal devisor = new BigDecimal("" + dbMax);
                // The result keeps two decimals, rounded half up, and the cut below then truncates
                // it. For example, max 3 and value 2 give 66.67, which shows as "66%"; max 1000
                // and value 999.99 give 99.999, which rounds to 100.00 and shows as "100%".
                BigDecimal sum = percent.divide(devisor, 2, BigDecimal.ROUND_HALF_UP);
                strPercent = sum.toString();
                int index = strPercent.indexOf(".");
                if (index > 0)
                    strPercent = strPercent.substring(0, strPercent.indexOf("."));
            } catch (Exception e) {
                // If this fails, strPercent is still empty and the result is just "%".
                e.printStackTrace();
            }
            strPercent = strPercent + "%";
        } while (false);

        return strPercent;
    }
}
