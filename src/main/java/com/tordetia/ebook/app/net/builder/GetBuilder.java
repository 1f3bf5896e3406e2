package com.tordetia.ebook.app.net.builder;

/**
 * A GET; params go into the query.
 */
public class GetBuilder extends BaseBuilder<GetBuilder> {

    public GetBuilder() {
        super("GET");
    }

    public GetBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }
}
