/*
 * Collects the URL, params and a loading flag for one asynchronous request. execute then picks a
 * request builder from HttpClient by the HTTP method, adds headers, params and body, and runs it
 * with a ResponseCallback. Both outcomes close the loading dialog, if one was shown, before
 * reaching the caller's JsonCallback. A response goes through parseResponse, which reports success
 * only when the JSON status is 1 or its code is 0, and an error passes on the exception message.
 */
package com.tordetia.ebook.app.net.manager;

import okhttp3.Call;

import android.content.Context;
import android.text.TextUtils;

import com.tordetia.ebook.app.net.HttpClient;
import com.tordetia.ebook.app.net.builder.DeleteBuilder;
import com.tordetia.ebook.app.net.builder.GetBuilder;
import com.tordetia.ebook.app.net.builder.PostBodyBuilder;
import com.tordetia.ebook.app.net.builder.PostStringBuilder;
import com.tordetia.ebook.app.net.callback.ResponseCallback;
import com.tordetia.ebook.app.net.utils.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog field links showDialog and dismissDialog across the asynchronous call. Because
 * showDialog makes no second dialog while one is showing, if one builder runs overlapping
 * requests, the first reply closes the dialog for all of them.
 */
public class RequestBuilder {
    private String url;
    private Map<String, String> params;
    private boolean loading;
    private Context context;
    private LoadingDialog dialog;
    private String body;
    private Map<String, String> headers;
    /**
     * Fixed at construction; execute reads it to choose the verb.
     */
    private HttpRequests.HttpMethod method;

    public RequestBuilder(Context context, HttpRequests.HttpMethod method) {
        this.context = context;
        this.method = method;
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * When true, a dialog is shown on the stored context before the request and closed on either
     * outcome.
     */
    public RequestBuilder setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    /**
     * url, params and showLoading only forward to the matching set methods. Values are read when
     * execute runs, so they must be set before it.
     */
    public RequestBuilder url(String url) {
        return setUrl(url);
    }

    public RequestBuilder params(Map<String, String> params) {
        return setParams(params);
    }

    public RequestBuilder showLoading(boolean loading) {
        return setLoading(loading);
    }

    /**
     * Requests made here are always asynchronous and are never answered from the cache, so cache,
     * setNeedCache and setAsync leave the request as it is.
     */
    public RequestBuilder cache(boolean cache) {
        return this;
    }

    public RequestBuilder setNeedCache(boolean cache) {
        return this;
    }

    public RequestBuilder setAsync(boolean async) {
        return this;
    }

    /**
     * Dispatches on method. post sends params as a form; a null method ends up in doDelete.
     */
    public void execute(JsonCallback callback) {
        // delete sends a body through doDeleteWithBody, "{}" when body is empty, and the body-less
        // doDelete is reached only through the final else.
        if (method == HttpRequests.HttpMethod.get) {
            doGet(context, url, params, headers, loading, callback);
        } else if (method == HttpRequests.HttpMethod.post) {
            doPost(context, url, params, headers, loading, callback);
        } else if (method == HttpRequests.HttpMethod.postString) {
            doPostString(context, url, body, headers, loading, callback);
        } else if (method == HttpRequests.HttpMethod.put) {
            doPut(context, url, body, params, headers, loading, callback);
        } else if (method == HttpRequests.HttpMethod.delete) {
            doDeleteWithBody(context, url, body, params, headers, loading, callback);
        } else {
            doDelete(context, url, params, headers, loading, callback);
        }
    }

    /**
     * Headers are set with addHeader(...) and query params with addParams(...). The request is tagged with its URL
     * so that cancelRequests(url) can stop it.
     */
    private void doGet(Context context, String url, Map<String, String> params, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        // The dialog opens before the request starts and is closed in onSuccess or onFailure,
        // whichever the callback reaches.
        if (loading) {
            showDialog(context);
        }

        GetBuilder builder = HttpClient.get().url(url).tag(url);

        // Null or empty header and param maps are skipped, and each entry is added as the map
        // iterates.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }
        // onError passes on only e.getMessage(), which can be null; onFailure turns that into an
        // empty string.
        builder.build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id) {
                onSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                onFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * A POST whose params go out as form fields.
     */
    private void doPost(Context context, String url, Map<String, String> params, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        if (loading) {
            showDialog(context);
        }

        // Takes the builder from HttpClient.post() and adds params one by one with no body call,
        // unlike put and deleteBody below.
        PostStringBuilder builder = HttpClient.post().url(url).tag(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }

        builder.build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id) {
                onSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                onFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * postString differs from post in sending the body text instead of params; params are not
     * passed on here.
     */
    private void doPostString(Context context, String url, String body, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        doPostBody(context, url, body, headers, loading, callback);
    }

    /**
     * post(url + body) 的方式
     *
     * @param context
     * @param url
     * @param body
     * @param headers
     * @param loading
     * @param callback
     */
    private void doPostBody(Context context, String url, String body, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        if (loading) {
            showDialog(context);
        }

        PostBodyBuilder builder = HttpClient.postBody().url(url).tag(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // A null or empty body is sent as "{}", so the request never goes out with an empty body.
        builder.body(TextUtils.isEmpty(body) ? "{}" : body);

        builder.build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id) {
                onSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                onFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * put(url + body) 的方式
     *
     * @param context
     * @param url
     * @param body
     * @param params
     * @param headers
     * @param loading
     * @param callback
     */
    private void doPut(Context context, String url, String body, Map<String, String> params, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        if (loading) {
            showDialog(context);
        }

        // put reuses PostStringBuilder, the type post returns, and sets a body on top of the
        // params.
        PostStringBuilder builder = HttpClient.put().url(url).tag(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }

        builder.body(TextUtils.isEmpty(body) ? "{}" : body);

        builder.build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id) {
                onSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                onFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * delete(url + body) 的方式
     *
     * @param context
     * @param url
     * @param body
     * @param params
     * @param headers
     * @param loading
     * @param callback
     */
    private void doDeleteWithBody(Context context, String url, String body, Map<String, String> params, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        if (loading) {
            showDialog(context);
        }

        PostStringBuilder builder = HttpClient.deleteBody().url(url).tag(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }

        builder.body(TextUtils.isEmpty(body) ? "{}" : body);

        builder.build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id) {
                onSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                onFailure(e.getMessage(), callback);
            }
        });
    }

    private void doDelete(Context context, String url, Map<String, String> params, Map<String, String> headers, boolean loading, final JsonCallback callback) {
        if (loading) {
            showDialog(context);
        }

        // The body-less delete path adds only headers and params.
        DeleteBuilder builder = HttpClient.delete().url(url).tag(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addParams(entry.getKey(), entry.getValue());
            }
        }

        builder.build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id) {
                onSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                onFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * Does nothing without a context or while the current dialog is still showing, so repeated
     * calls do not stack dialogs; a dismissed dialog is replaced by a new one. Failures to create
     * or show it are printed and the request still runs.
     */
    private void showDialog(Context context) {
        try {
            if (context != null && (dialog == null || !dialog.isShowing())) {
                dialog = LoadingDialog.create(context, false);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no dialog or it is already hidden. Exceptions on dismiss are
     * printed, so the callback is still reached.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析数据的时候处理异常
     *
     * @param json
     * @param callback
     */
    public static JSONObject parseResponse(String json, final JsonCallback callback) {
        JSONObject result = null;

        try {
            // Newlines are removed from the text before parsing, including any inside string
            // values.
            result = new JSONObject(json.replace("\n", ""));

            // app json parse
            int status = result.optInt("status", -1);

            // A missing or non-numeric status defaults to -1, and only an exact 1 counts as
            // success. A reply without status but with code uses the other convention, where code
            // 0 means success. For example, {"code":0,"data":[]} succeeds, {"code":2} fails, and
            // {"status":0,"code":0} fails because status is present.
            if (status == -1 && result.has("code")) {
                int code = result.optInt("code", -1);
                if (0 == code) {
                    status = 1;
                }
            }

            // info is the failure message; when it is missing or empty, the whole JSON text is
            // passed instead, so {"code":2} reports {"code":2}.
            String message = result.optString("info");

            if (1 == status) {
                if (null != callback) {
                    callback.onSuccess(result);
                }
            } else {
                if (TextUtils.isEmpty(message)) {
                    message = result.toString();
                }

                if (null != callback) {
                    callback.onFailure(message);
                }
            }
        } catch (JSONException e) {
            // Text that is not a JSON object is reported as the failure message unchanged, and the
            // method returns null.
            e.printStackTrace();

            if (null != callback) {
                callback.onFailure(json);
            }
        }

        // The parsed object comes back on both success and failure; it is null only when parsing
        // failed.
        return result;
    }

    /**
     * Closes the dialog before parsing, so the caller's callback runs with no dialog showing; the
     * do methods ignore the returned object.
     */
    private JSONObject onSuccess(String json, final JsonCallback callback) {
        dismissDialog();

        return parseResponse(json, callback);
    }

    /**
     * A null message, as from an exception that has none, becomes an empty string. With no
     * callback, only the dialog is closed.
     */
    private void onFailure(String error, final JsonCallback callback) {
        dismissDialog();

        if (callback != null) {
            if (error == null) {
                error = "";
            }

            callback.onFailure(error);
        }
    }
}
