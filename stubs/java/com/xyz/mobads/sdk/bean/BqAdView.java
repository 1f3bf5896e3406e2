/*
 * Stand-in for the bundled ad SDK's ad bean (com.xyz.mobads.sdk.bean.BqAdView; not in the
 * project): one ad's texts, link, image URLs (generic and per screen density), the browser flag
 * ("1" = open inside the app) and the raw JSON it came from.
 */
package com.xyz.mobads.sdk.bean;

public class BqAdView {

    private String adid;
    private String adtitle;
    private String addesc;
    private String adurl;
    private String tplid;
    private String stattype;
    private String imgurl;
    private String limgurl;
    private String mimgurl;
    private String himgurl;
    private String xhimgurl;
    private String xxhimgurl;
    private String browser;
    private String json;

    public String getAdid() { return adid; }
    public void setAdid(String adid) { this.adid = adid; }

    public String getAdtitle() { return adtitle; }
    public void setAdtitle(String adtitle) { this.adtitle = adtitle; }

    public String getAddesc() { return addesc; }
    public void setAddesc(String addesc) { this.addesc = addesc; }

    public String getAdurl() { return adurl; }
    public void setAdurl(String adurl) { this.adurl = adurl; }

    public String getTplid() { return tplid; }
    public void setTplid(String tplid) { this.tplid = tplid; }

    public String getStattype() { return stattype; }
    public void setStattype(String stattype) { this.stattype = stattype; }

    public String getImgurl() { return imgurl; }
    public void setImgurl(String imgurl) { this.imgurl = imgurl; }

    public String getLimgurl() { return limgurl; }
    public String getMimgurl() { return mimgurl; }
    public String getHimgurl() { return himgurl; }
    public String getXhimgurl() { return xhimgurl; }
    public String getXxhimgurl() { return xxhimgurl; }

    public String getBrowser() { return browser; }
    public void setBrowser(String browser) { this.browser = browser; }

    public String getJson() { return json; }
    public void setJson(String json) { this.json = json; }
}
