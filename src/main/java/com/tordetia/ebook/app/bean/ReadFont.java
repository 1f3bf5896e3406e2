/*
 * A font record that is both a LitePal row and a sortable list item. getLocalPath derives the
 * download file from fontname, isFinish and startDownload track the download, and compareTo gives
 * the order in which the list is sorted.
 */
package com.tordetia.ebook.app.bean;

import com.tordetia.ebook.app.net.manager.PathManager;

import org.litepal.crud.DataSupport;

import java.io.File;

/**
 * 可下载的阅读字体（表 ReadFont）。内置字体的 url 是 "default_font_url"；下载的字体文件以
 * fontname 为名保存在下载目录。startDownload 只在内存中。自然顺序：内置字体在前，其余按 fid。
 */
public class ReadFont extends DataSupport implements Comparable<ReadFont> {
    private String fid;
    private String fontname;
    private String url;
    private String img;
    private String size;
    private boolean more;
    private boolean isFinish;
    private transient boolean startDownload;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFontname() {
        return fontname;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getSize() {
        return size;
    }

    public boolean isMore() {
        return more;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean finish) {
        this.isFinish = finish;
    }

    public boolean isStartDownload() {
        return startDownload;
    }

    public void setStartDownload(boolean startDownload) {
        this.startDownload = startDownload;
    }

    /**
     * Computed on each call from the current download directory, so the path is never stored in
     * the row.
     */
    public String getLocalPath() {
        return new File(PathManager.getInstance().getDownloadDir(), fontname).getAbsolutePath();
    }

    @Override
    public int compareTo(ReadFont other) {
        boolean mineDefault = "default_font_url".equals(url);
        boolean theirsDefault = "default_font_url".equals(other.url);
        // When exactly one of the two is built in, that one sorts first; when both or neither are,
        // the order falls through to fid.
        if (mineDefault != theirsDefault) {
            return mineDefault ? -1 : 1;
        }
        // A null fid is treated as the empty string, so a missing fid does not throw in the
        // comparison below.
        String a = fid == null ? "" : fid;
        String b = other.fid == null ? "" : other.fid;
        try {
            // Numeric fids compare by value, so "9" comes before "10". If either fails to parse,
            // as "" or "a1" do, both are compared as text, where "10" precedes "9".
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
