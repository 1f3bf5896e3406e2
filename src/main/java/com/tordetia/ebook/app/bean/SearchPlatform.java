package com.tordetia.ebook.app.bean;

/**
 * 一个搜索来源（搜索引擎），由 Gson 解析；sename 是显示的名称。
 */
public class SearchPlatform {
    private String sename;

    public String getSename() {
        return sename;
    }
}
