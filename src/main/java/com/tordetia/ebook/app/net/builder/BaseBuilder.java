package com.tordetia.ebook.app.net.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every request builder shares: URL, tag, headers and the HTTP method. build() turns it into a
 * RequestCall.
 */
public abstract class BaseBuilder<T extends BaseBuilder<T>> {
    private final String method;
    private String url;
    private Object tag;
    private final Map<String, String> headers = new LinkedHashMap<>();
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected String body;

    protected BaseBuilder(String method) {
        this.method = method;
    }

    public T url(String url) {
        this.url = url;
        return self();
    }

    public T tag(Object tag) {
        this.tag = tag;
        return self();
    }

    /**
     * Sets a request header.
     */
    public T addHeader(String name, String value) {
        headers.put(name, value);
        return self();
    }

    public RequestCall build() {
        return new RequestCall(method, url, tag, headers, params, body);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
