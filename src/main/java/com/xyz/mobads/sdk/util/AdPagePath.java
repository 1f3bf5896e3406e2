/*
 * Builds the relative path of an ad page, e.g. "splash" gives "ads/splash.html".
 */
package com.xyz.mobads.sdk.util;

/**
 * 广告页面
 */
public class AdPagePath {

	public static String buildPath(String page) {
		return "ads/" + page + ".html";
	}
}
