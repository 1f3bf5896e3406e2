package com.tordetia.ebook.app.net.builder;

/**
 * A request with the method given by HttpClient (POST, PUT or DELETE). With a body set, the body
 * is sent as JSON text and params go into the query; a POST without a body sends params as form
 * fields.
 */
public class PostStringBuilder extends BaseBuilder<PostStringBuilder> {

    public PostStringBuilder(String method) {
        super(method);
    }

    public PostStringBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    public PostStringBuilder body(String body) {
        this.body = body;
        return this;
    }
}
