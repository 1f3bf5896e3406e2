/*
 * Plain Gson target for one category; count and categoryType tell the list how to show it.
 */
package com.tordetia.ebook.app.bean;

import java.io.Serializable;

/**
 * 书籍分类，由 Gson 解析；categoryType 19 是男生分类，20 是女生分类。count 为 -1 表示数量未知。
 */
public class Classify implements Serializable {
    private String id;
    private String name;
    /**
     * The class has an implicit no-argument constructor, so Gson runs this initializer, and count
     * stays -1 when the JSON lacks the key.
     */
    private int count = -1;
    private int categoryType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    /**
     * Reads 0 when the JSON has no categoryType key, which is neither of the two known values.
     */
    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }
}
