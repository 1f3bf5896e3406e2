package com.tordetia.ebook.app.net.builder;

/**
 * A POST whose body is the given JSON text.
 */
public class PostBodyBuilder extends BaseBuilder<PostBodyBuilder> {

    public PostBodyBuilder() {
        super("POST");
    }

    public PostBodyBuilder body(String body) {
        this.body = body;
        return this;
    }
}
