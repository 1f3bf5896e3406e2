/*
 * A LitePal row describing one read book: its id, name, author, category, description text and
 * icon, plus the read time. The fields are filled through setters before saving, and readTime has
 * a setter but no getter in this class.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 阅读足迹（表 Footprint）：读一本书时写入一行，readTime 是最后阅读的时间。
 * novelId 为 AppConstants.PLACEHOLDER_NOVEL_ID 的是广告占位行，不保存。
 */
public class Footprint extends DataSupport {
    private String novelId;
    private String name;
    private String author;
    private String category;
    private String content;
    private String icon;
    /**
     * As the only non-String field, it holds 0 until setReadTime is called rather than null.
     */
    private long readTime;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }
}
