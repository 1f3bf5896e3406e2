/*
 * LitePal row with plain accessors; each field is one column of the BookMark table.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 阅读书签（表 BookMark）：书 novelId 的 chapterId 章第 page 页，content 是该页的文字，time 是添加时间。
 * 退出登录时整表清空。
 */
public class BookMark extends DataSupport {
    private String novelId;
    /**
     * A string here, while BookChapter holds the chapter id as an int, so values are converted
     * between the two.
     */
    private String chapterId;
    private String chapterName;
    /**
     * Has no default or range check, so it stays 0 until set.
     */
    private int page;
    private String content;
    /**
     * A long stored as given; nothing here fixes its unit.
     */
    private long time;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
