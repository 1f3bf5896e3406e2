/*
 * Runs one download. It first works out the target File and a request tagged with the URL, then
 * posts the start UI (dialog, notification, onStart) to the main thread. The body is streamed on
 * OkHttp's thread into a .tmp file, which is renamed to the target once complete. Progress is
 * posted at most about once per 200 ms, plus once at the end. finish dismisses the dialog, cancels
 * the notification and calls onFailure or onSuccess, installing the file only after success. The
 * posted runnables read the configuration fields, so those should be set before start.
 */
package com.tordetia.ebook.app.net.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tordetia.ebook.app.net.HttpClient;
import com.tordetia.ebook.app.net.utils.DownloadNotificationManager;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.utils.AppInfoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file into PathManager's download directory, under the given file name or else the
 * last segment of the URL. Without overwrite an existing file is kept and the new one gets a
 * numbered name. The request is tagged with its URL, so HttpRequests.cancelRequests(url) stops it.
 * Start, progress, success and failure reach the DownloadListener on the main thread; optionally
 * with a progress notification, a loading dialog, and the APK installed afterwards.
 */
public class OkDownload {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Each download takes the next value, 1001 for the first, so downloads running at once get
     * distinct notification ids.
     */
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger(1000);

    private final Context context;
    private String url;
    private String fileName;
    private String title;
    private boolean notify;
    private boolean overwrite;
    private boolean loading;
    private boolean install;
    /**
     * The start runnable assigns this on the main thread and finish dismisses it; a second start
     * on the same object replaces the reference.
     */
    private LoadingDialog dialog;

    public OkDownload(Context context) {
        this.context = context;
    }

    public OkDownload url(String url) {
        this.url = url;
        return this;
    }

    public OkDownload setUrl(String url) {
        return url(url);
    }

    public OkDownload fileName(String name) {
        this.fileName = name;
        return this;
    }

    public OkDownload setFileName(String name) {
        return fileName(name);
    }

    public OkDownload title(String title) {
        this.title = title;
        return this;
    }

    public OkDownload setTitle(String title) {
        return title(title);
    }

    public OkDownload showNotification(boolean show) {
        this.notify = show;
        return this;
    }

    public OkDownload setNotify(boolean show) {
        return showNotification(show);
    }

    public OkDownload setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    public OkDownload showLoading(boolean show) {
        this.loading = show;
        return this;
    }

    public OkDownload autoInstall(boolean install) {
        this.install = install;
        return this;
    }

    public void download(DownloadListener listener) {
        start(listener);
    }

    /**
     * Callers end their chain with the listener, so it starts the download.
     */
    public OkDownload setListener(DownloadListener listener) {
        start(listener);
        return this;
    }

    public void start(final DownloadListener listener) {
        final int id = NOTIFICATION_ID.incrementAndGet();
        final File file;
        final Request request;
        try {
            // target() and Request.Builder throw on a bad or missing URL. The failure goes
            // straight to onFailure, with no onStart, dialog or notification.
            file = target();
            request = new Request.Builder().url(url).tag(url).build();
        } catch (final Exception e) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e, url);
                }
            });
            return;
        }

        // This is posted before the call is enqueued, so the main thread runs onStart ahead of any
        // later progress or finish runnable.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    try {
                        dialog = LoadingDialog.create(context, false);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (notify) {
                    // The notification shows the title, or the target file's name when no title is
                    // set.
                    DownloadNotificationManager.getInstance().showDownloadStart(context, id, TextUtils.isEmpty(title) ? file.getName() : title);
                }
                listener.onStart();
            }
        });

        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(listener, id, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Writing to name.tmp keeps a partial file away from the final name; for example,
                // book.epub is written as book.epub.tmp first.
                File temp = new File(file.getPath() + ".tmp");
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length, and that value is
                    // passed on unchanged.
                    long total = body.contentLength();
                    long current = 0;
                    long last = 0;
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            current += count;
                            // Reports are throttled to one per 200 ms of uptime, while every chunk
                            // is still written.
                            if (SystemClock.uptimeMillis() - last >= 200) {
                                last = SystemClock.uptimeMillis();
                                progress(listener, id, current, total);
                            }
                        }
                    } finally {
                        out.close();
                    }
                    // A final report after the loop makes sure the listener sees the full byte
                    // count, even when the last chunk fell inside the 200 ms window.
                    progress(listener, id, current, total);
                    // Any file already at the target, whether from overwrite or created since
                    // target() ran, is removed before the rename.
                    if (file.exists()) {
                        file.delete();
                    }
                    if (!temp.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                    finish(listener, id, file, null);
                } catch (Exception e) {
                    // Every failure, including a bad status, deletes the partial temp file before
                    // it is reported.
                    temp.delete();
                    finish(listener, id, null, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Takes the name from fileName, otherwise from the URL's last path segment, otherwise from the
     * current time in ms when that segment is empty (a URL ending in /). Without overwrite, it
     * numbers the base name until the name is free: if a.epub exists it tries a(1).epub, then
     * a(2).epub. When the only dot is the first character, as in .cfg, there is no extension
     * split, so the result is .cfg(1).
     */
    private File target() {
        String name = fileName;
        if (TextUtils.isEmpty(name)) {
            List<String> segments = HttpUrl.get(url).pathSegments();
            name = segments.get(segments.size() - 1);
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(System.currentTimeMillis());
        }
        File dir = new File(PathManager.getInstance().getDownloadDir());
        File file = new File(dir, name);
        if (!overwrite) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, base + "(" + i + ")" + ext);
            }
        }
        return file;
    }

    private void progress(final DownloadListener listener, final int id, final long current, final long total) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Only a known length updates the notification; with a total of -1 the listener
                // still gets the call.
                if (notify && total > 0) {
                    DownloadNotificationManager.getInstance().updateProgress(id, (int) total, (int) current);
                }
                listener.onProgress(current, total);
            }
        });
    }

    private void finish(final DownloadListener listener, final int id, final File file, final Exception error) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (notify) {
                    DownloadNotificationManager.getInstance().cancelNotification(id);
                }
                // A failure stops here, with no onSuccess and no install.
                if (error != null) {
                    listener.onFailure(error, url);
                    return;
                }
                listener.onSuccess(file, url);
                if (install) {
                    AppInfoUtils.installApk(context, file.getAbsolutePath());
                }
            }
        });
    }
}
