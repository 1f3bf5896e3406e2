package com.tordetia.ebook.app.net.builder;

/**
 * A DELETE without a body; params go into the query.
 */
public class DeleteBuilder extends BaseBuilder<DeleteBuilder> {

    public DeleteBuilder() {
        super("DELETE");
    }

    public DeleteBuilder addParams(String key, String value) {
        params.put(key, value);
        return this;
    }
}
