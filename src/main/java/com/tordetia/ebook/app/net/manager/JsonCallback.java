package com.tordetia.ebook.app.net.manager;

import org.json.JSONObject;

/**
 * Result of a RequestBuilder request. Failures arrive at onFailure, which goes on to onError, so
 * a caller may override either name.
 */
public abstract class JsonCallback {

    public abstract void onSuccess(JSONObject json);

    public void onFailure(String message) {
        onError(message);
    }

    public void onError(String message) {
    }
}
