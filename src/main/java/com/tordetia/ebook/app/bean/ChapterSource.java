package com.tordetia.ebook.app.bean;

/**
 * 章节的一个来源站点（"换源"列表），由 Gson 解析。
 */
public class ChapterSource {
    private String webName;

    public String getWebName() {
        return webName;
    }
}
