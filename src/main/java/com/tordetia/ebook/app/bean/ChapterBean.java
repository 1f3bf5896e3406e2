/*
 * LitePal row for one table-of-contents entry; each field is a column, and rows are read back by
 * novelId.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 书的目录中的一章（表 ChapterBean，按 novelId 查询）。oid 是章节 id，pid/nid 是上一章和下一章的 id，
 * url 是章节地址；url 为 "ROLLNAME_LAYOUT_KEY" 的行是分卷标题。
 */
public class ChapterBean extends DataSupport {
    private String novelId;
    private String oid;
    private String name;
    /**
     * Volume-title rows share the table with chapters, so a query by novelId returns both kinds
     * mixed together.
     */
    private String url;
    private String rollName;
    /**
     * pid and nid link each chapter to its neighbours by id, letting a reader step backward or
     * forward without knowing the row's position.
     */
    private String pid;
    private String nid;
    /**
     * A primitive boolean, so it reads false until set; its getter is named isHasContent.
     */
    private boolean hasContent;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRollName() {
        return rollName;
    }

    public void setRollName(String rollName) {
        this.rollName = rollName;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }
}
