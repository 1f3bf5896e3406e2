/*
 * Immutable pair of an icon resource id and a title, both set once in the constructor.
 */
package com.tordetia.ebook.app.bean;

/**
 * 书架条目菜单的一项：图标和标题。
 */
public class BookMenuItem {
    private int resId;
    private String title;

    public BookMenuItem(int resId, String title) {
        this.resId = resId;
        this.title = title;
    }

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }
}
