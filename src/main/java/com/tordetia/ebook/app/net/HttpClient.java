package com.tordetia.ebook.app.net;

import com.tordetia.ebook.app.net.builder.DeleteBuilder;
import com.tordetia.ebook.app.net.builder.GetBuilder;
import com.tordetia.ebook.app.net.builder.PostBodyBuilder;
import com.tordetia.ebook.app.net.builder.PostStringBuilder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the shared OkHttpClient and hands out one request builder per HTTP method.
 * <p>
 * When the system property {@code ebook.server} is set (for example {@code http://127.0.0.1:8765}),
 * every request of the client goes to that scheme, host and port instead of its own host; path and
 * query stay. Unset, URLs are left as they are.
 */
public class HttpClient {

    private static HttpClient instance;

    private OkHttpClient client;

    /**
     * Sends each request to the server named by {@code ebook.server}.
     */
    private static final Interceptor SERVER_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            String target = redirect(url);
            if (target.equals(url)) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder().url(target).build());
        }
    };

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Keeps the client built by HttpRequests.init, with the server setting added.
     */
    public static void setClient(OkHttpClient client) {
        getInstance().client = client.newBuilder().addInterceptor(SERVER_INTERCEPTOR).build();
    }

    public synchronized OkHttpClient getClient() {
        if (client == null) {
            setClient(new OkHttpClient());
        }
        return client;
    }

    /**
     * Applies the {@code ebook.server} setting to one URL: scheme, host and port are replaced, path
     * and query are kept. Returns the URL unchanged when the setting is unset or the URL is not
     * http(s).
     */
    public static String redirect(String url) {
        String server = System.getProperty("ebook.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        HttpUrl target = HttpUrl.parse(server);
        HttpUrl source = HttpUrl.parse(url);
        if (target == null || source == null) {
            return url;
        }
        return source.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    /**
     * Cancels the queued and running calls whose request carries this tag.
     */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        for (Call call : getClient().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostBodyBuilder postBody() {
        return new PostBodyBuilder();
    }

    /**
     * A POST whose params go out as form fields.
     */
    public static PostStringBuilder post() {
        return new PostStringBuilder("POST");
    }

    public static PostStringBuilder put() {
        return new PostStringBuilder("PUT");
    }

    public static PostStringBuilder deleteBody() {
        return new PostStringBuilder("DELETE");
    }

    public static DeleteBuilder delete() {
        return new DeleteBuilder();
    }
}
