/*
 * A plain LitePal row per cached book that AppCleanupManager creates when the book is queued,
 * updates with total, progress and state as chapters are written, and deletes when the book's
 * cache is removed.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 下载管理的一条缓存任务记录（表 DownloadBean）；退出登录时整表清空。
 */
public class DownloadBean extends DataSupport {

    /**
     * Lookup key: AppCleanupManager finds, updates and deletes these rows by this id.
     */
    private String bookId;
    private String bookName;
    /** 章节总数 */
    private int total;
    /** 已缓存到本地的章节数 */
    private int progress;
    /** AppCleanupManager.STATE_* */
    private int state;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
