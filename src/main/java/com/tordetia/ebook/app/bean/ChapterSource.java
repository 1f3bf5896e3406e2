package com.tordetia.ebook.app.bean;

/**
 * 章节的一个来源站点（"换源"列表），由 Gson 解析。
 */
public class ChapterSource {
    private String webName;
    /** 这本书在该站点的地址，后接章节 id 和 ".html" 即章节页。 */
    private String url;

    public String getWebName() {
        return webName;
    }

    public String getUrl() {
        return url;
    }
}
