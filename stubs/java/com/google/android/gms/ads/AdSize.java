/*
 * Stand-in for Google Mobile Ads' old AdSize (com.google.android.gms.ads, play-services-ads, not
 * served here): a width and height in dp; a negative width means full width.
 */
package com.google.android.gms.ads;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
