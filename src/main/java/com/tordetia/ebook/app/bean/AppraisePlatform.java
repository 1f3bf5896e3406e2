/*
 * Plain holder for one app-market entry; only the package name and the default flag can be read
 * back, while id and name have setters only.
 */
package com.tordetia.ebook.app.bean;

/**
 * 应用市场（用于"给个好评"）：id、名称、包名和是否默认。
 */
public class AppraisePlatform {
    private String id;
    private String mktname;
    private String mktpgk;
    /**
     * The default flag is stored as a string rather than a boolean.
     */
    private String defaultX;

    public void setId(String id) {
        this.id = id;
    }

    public void setMktname(String mktname) {
        this.mktname = mktname;
    }

    public String getMktpgk() {
        return mktpgk;
    }

    public void setMktpgk(String mktpgk) {
        this.mktpgk = mktpgk;
    }

    public String getDefaultX() {
        return defaultX;
    }

    public void setDefaultX(String defaultX) {
        this.defaultX = defaultX;
    }
}
