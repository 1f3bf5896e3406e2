package com.tordetia.ebook.app.net.callback;

import okhttp3.Call;

/**
 * Receives the body text of a RequestCall, or its error, on the main thread.
 */
public abstract class ResponseCallback {

    public abstract void onResponse(String response, int id);

    /**
     * call is null when the request could not be built.
     */
    public abstract void onError(Call call, Exception e, int id);
}
