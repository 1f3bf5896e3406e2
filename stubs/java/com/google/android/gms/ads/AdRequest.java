/*
 * Stand-in for Google Mobile Ads' old AdRequest and its Builder (com.google.android.gms.ads,
 * play-services-ads, not served here). The request carries nothing; the stand-in ads need no
 * targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code reported when the settings give no ad unit: "no ad". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
