/*
 * A mostly write-only LitePal row: bId and author have only setters and name also has a getter, so
 * only the title is read back through this class.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 热门搜索书籍（表 TopBook）：书的 id（bId）、书名和作者。
 */
public class TopBook extends DataSupport {
    private String bId;
    private String name;
    private String author;

    public void setbId(String bId) {
        this.bId = bId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
