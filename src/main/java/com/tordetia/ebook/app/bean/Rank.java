/*
 * Immutable key/value pair: both fields are set once in the constructor and only read afterwards.
 */
package com.tordetia.ebook.app.bean;

/**
 * 排行榜的一项：id 是服务器 JSON 的键，name 是它的值。
 */
public class Rank {
    private String id;
    private String name;

    public Rank(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
