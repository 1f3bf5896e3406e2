/*
 * Only getters exist, so the fields are filled by Gson parsing or LitePal loading rather than by
 * setters.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 服务器的一个热修复（Tinker）补丁（表 KtPatch，由 Gson 解析）：pbasever 是适用的版本号，
 * pver 是补丁版本，purl/pmd5 是下载地址和校验值。
 */
public class KtPatch extends DataSupport {
    private String pbasever;
    /**
     * An int field, so a non-numeric pver in the JSON makes Gson parsing fail.
     */
    private int pver;
    private String purl;
    private String pmd5;
    private String publishtype;

    public String getPbasever() {
        return pbasever;
    }

    public int getPver() {
        return pver;
    }

    public String getPurl() {
        return purl;
    }

    public String getPmd5() {
        return pmd5;
    }

    public String getPublishtype() {
        return publishtype;
    }
}
