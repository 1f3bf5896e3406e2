package com.tordetia.ebook.app.ad;

/**
 * One entry of an ad slot's "list" in the settings: the ad network type ("swl", "xl", "gle",
 * "gleins"), the ad id and the alternative id for small Google ads. The ad id serves as the
 * Google unit id, the SDK ad code and the XuLi position id alike.
 */
public class AdItem {

    private String adpt;
    private String adid;
    private String adidmiddle;

    public AdItem(String adpt, String adid, String adidmiddle) {
        this.adpt = adpt;
        this.adid = adid;
        this.adidmiddle = adidmiddle;
    }

    public String getType() {
        return adpt;
    }

    public String getUnitId() {
        return adid;
    }

    public String getAltUnitId() {
        return adidmiddle;
    }

    public String getCode() {
        return adid;
    }

    public String getAppId() {
        return adid;
    }

    /**
     * The settings carry no image size; the image loader ignores it.
     */
    public String getImageSize() {
        return null;
    }
}
