/*
 * LitePal row for one shelf entry, with plain accessors. Each field is a column, and the string
 * ids and times are stored as given without parsing. The read position spans three fields, which
 * must be updated together.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 书架上的一本书（表 CollectBook），服务器书或本地导入的文件（fileType 1，icon 存文件路径）。
 * 列名按代码中的字符串：collectId、loginName、lastCapterId、lastCapterName（"Capter" 的拼写保留）、
 * isNew、stickTime（未置顶时为空）、progress、state 等；阅读位置是 readChapterId/Name/Page。
 */
public class CollectBook extends DataSupport implements Serializable {
    private String collectId;
    /**
     * Has a setter only, so it can be written to the row but not read back through this class.
     */
    private String loginName;
    private String name;
    private String icon;
    private String author;
    private String desc;
    private String bookType;
    /**
     * An int that reads 0 until set; only the value 1 has a stated meaning.
     */
    private int fileType;
    private String firstChapterId;
    /**
     * Latest-chapter id and name come as a pair and are set separately, so a caller changing one
     * must change the other too.
     */
    private String lastCapterId;
    private String lastCapterName;
    /**
     * Its accessors are named isNew and setNew, not isIsNew or setIsNew.
     */
    private boolean isNew;
    private String lastUpdateTime;
    /**
     * A string rather than a timestamp, so any ordering by it follows string comparison.
     */
    private String stickTime;
    private String saveTime;
    private String readChapterId;
    private String readChapterName;
    /**
     * Reads 0 until set; there is no check against the chapter's page count.
     */
    private int readPage;
    /**
     * progress and state have no getters or setters in this class, so they are reached only
     * through LitePal.
     */
    private int progress;
    private int state;

    public String getCollectId() {
        return collectId;
    }

    public void setCollectId(String collectId) {
        this.collectId = collectId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastCapterId() {
        return lastCapterId;
    }

    public void setLastCapterId(String lastCapterId) {
        this.lastCapterId = lastCapterId;
    }

    public String getLastCapterName() {
        return lastCapterName;
    }

    public void setLastCapterName(String lastCapterName) {
        this.lastCapterName = lastCapterName;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getStickTime() {
        return stickTime;
    }

    public void setStickTime(String stickTime) {
        this.stickTime = stickTime;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public String getReadChapterId() {
        return readChapterId;
    }

    public void setReadChapterId(String readChapterId) {
        this.readChapterId = readChapterId;
    }

    public String getReadChapterName() {
        return readChapterName;
    }

    public void setReadChapterName(String readChapterName) {
        this.readChapterName = readChapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }
}
