/*
 * One LitePal row holding a single keyword, set only through the constructor.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 热门搜索词（表 SearchStr）。
 */
public class SearchStr extends DataSupport {
    private String keyword;

    public SearchStr(String keyword) {
        this.keyword = keyword;
    }
}
