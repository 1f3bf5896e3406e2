/*
 * LitePal row keyed by url. The url and the clear flag have setters only, so this class gives no
 * way to read them back.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 通用缓存行（表 CacheBean）：以 url 为键保存数据，如 HTTP 响应（Last-Modified 缓存）、开屏广告、
 * 补丁版本和已导入文件的标记。列的顺序是 id、url、data、lastModified、time、clear：HttpRequests 在
 * 按名字找不到 lastModified 时读第 3 列。clear 为 "true" 的行在"清除缓存"时删除。
 */
public class CacheBean extends DataSupport {
    private String url;
    private String data;
    private String lastModified;
    /**
     * A long filled by callers; nothing in this class gives it a unit or a default other than 0.
     */
    private long time;
    /**
     * A string, not a boolean: only the exact text "true" marks a row for clearing.
     */
    private String clear;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }
}
