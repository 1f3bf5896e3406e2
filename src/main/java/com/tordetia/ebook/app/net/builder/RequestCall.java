/*
 * Turns a builder's method, URL, tag, headers, params and optional JSON body into an OkHttp
 * Request and sends it through the shared HttpClient's OkHttp client. It reports the outcome to a
 * ResponseCallback on the main thread: the body text on success, or onError for a build failure, a
 * transport failure, a non-2xx status or a read error. Each delivery is posted through the static
 * main-looper Handler, and the id argument is always 0.
 */
package com.tordetia.ebook.app.net.builder;

import android.os.Handler;
import android.os.Looper;

import com.tordetia.ebook.app.net.HttpClient;
import com.tordetia.ebook.app.net.callback.ResponseCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A built request. execute(callback) sends it asynchronously; the callback runs on the main thread.
 */
public class RequestCall {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final String method;
    private final String url;
    private final Object tag;
    private final Map<String, String> headers;
    /**
     * These are the builder's own map instances, not copies, so entries added to the builder after
     * build() also show up in this call.
     */
    private final Map<String, String> params;
    private final String body;

    RequestCall(String method, String url, Object tag, Map<String, String> headers, Map<String, String> params, String body) {
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.headers = headers;
        this.params = params;
        this.body = body;
    }

    private Request build() {
        boolean form = body == null && "POST".equals(method);
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form) {
                formBuilder.add(entry.getKey(), entry.getValue());
            } else {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        RequestBody requestBody = body != null ? RequestBody.create(JSON, body) : form ? formBuilder.build() : null;
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).tag(tag).method(method, requestBody);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    public void execute(final ResponseCallback callback) {
        Request request;
        try {
            // HttpUrl.get throws on a malformed URL, and building can also throw. The catch
            // reports that through onError with a null call, because no Call exists yet.
            request = build();
        } catch (Exception e) {
            error(callback, null, e);
            return;
        }
        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // Turning a non-2xx status into an exception sends it down the same
                        // onError path as a transport failure.
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    // The body is read here on OkHttp's worker thread, and only the finished
                    // string is posted to the main thread.
                    final String text = response.body().string();
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(text, 0);
                        }
                    });
                } catch (Exception e) {
                    error(callback, call, e);
                } finally {
                    // Closing in finally releases the response whether reading succeeded or threw.
                    response.close();
                }
            }
        });
    }

    private static void error(final ResponseCallback callback, final Call call, final Exception e) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, 0);
            }
        });
    }
}
