package com.tordetia.ebook.app.net.manager;

import java.io.File;

/**
 * Callbacks of an OkDownload, all on the main thread. The String argument is the download URL.
 * OkDownload reports success through onSuccess, which goes on to onFinish, and failure through
 * onFailure, which goes on to onError, so a listener may override either name.
 */
public abstract class DownloadListener {

    public void onStart() {
    }

    /**
     * @param current bytes written so far
     * @param total   length of the file, or -1 when the server does not tell
     */
    public void onProgress(long current, long total) {
    }

    public void onSuccess(File file, String url) {
        onFinish(file, url);
    }

    public void onFinish(File file, String url) {
    }

    public void onFailure(Exception e, String url) {
        onError(e, url);
    }

    public void onError(Exception e, String url) {
    }
}
