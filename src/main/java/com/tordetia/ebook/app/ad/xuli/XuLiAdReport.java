/*
 * Holds one ad report record in which every field, including times and flags, is a String.
 * Extending LitePal's DataSupport lets an instance be saved to and queried from the local
 * database, with each field mapped to a column.
 */
package com.tordetia.ebook.app.ad.xuli;

import org.litepal.crud.DataSupport;

public class XuLiAdReport extends DataSupport {
    private String posid;//广告位ID
    private String planid;//计划ID
    private String adid;//广告ID
    /**
     * Load and close flags are kept as text, so readers compare strings rather than booleans.
     */
    private String isLoaded; //是否加载成功
    /**
     * Times are strings too; their format is whatever the code that fills them writes.
     */
    private String displayTime;//曝光时间
    private String loadTime;//加载时间
    private String clickClose;//是否点击关闭按钮
    private String saveTime;//数据保存时间

    public String getPosid() {
        return posid;
    }

    public void setPosid(String posid) {
        this.posid = posid;
    }

    public String getPlanid() {
        return planid;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getIsLoaded() {
        return isLoaded;
    }

    public void setIsLoaded(String isLoaded) {
        this.isLoaded = isLoaded;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public String getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(String loadTime) {
        this.loadTime = loadTime;
    }

    public String getClickClose() {
        return clickClose;
    }

    public void setClickClose(String clickClose) {
        this.clickClose = clickClose;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
