/*
 * Holds one reader page as plain values with getters and setters; nothing in the class checks that
 * they agree with each other.
 */
package com.tordetia.ebook.app.bean;

import java.util.List;

/**
 * 阅读器翻页中的一页：所属章节的 id 和名称、书的 id、页码和总页数，以及这一页的文字行。
 * 第一行为 "LOAD_FAILED" 时显示加载失败。
 */
public class BookChapter {
    private String novelid;
    /**
     * An int here, while ChapterBean and CollectBook hold chapter ids as strings, so values must
     * be converted when passed between them.
     */
    private int chapterId;
    private String chapterName;
    /**
     * No check keeps readPage between 1 and allPage; the caller must keep them consistent.
     */
    private int readPage;
    private int allPage;
    private List<String> values;

    public String getNovelid() {
        return novelid;
    }

    public void setNovelid(String novelid) {
        this.novelid = novelid;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }

    public int getAllPage() {
        return allPage;
    }

    public void setAllPage(int allPage) {
        this.allPage = allPage;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Stores the list the caller passes, so later changes to that list show on this page.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }
}
