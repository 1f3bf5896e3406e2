/*
 * LitePal row naming a chapter whose caching failed, by book id, chapter id and chapter name, each
 * a string with a getter and a setter.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 缓存失败的章节记录（表 CacheFailedBean）；清除缓存和退出登录时整表清空。
 */
public class CacheFailedBean extends DataSupport {

    /**
     * Named bookId here, where other tables in this package call the same kind of id novelId.
     */
    private String bookId;
    private String chapterId;
    private String chapterName;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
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
}
