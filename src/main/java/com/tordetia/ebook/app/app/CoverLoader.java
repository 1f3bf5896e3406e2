/*
 * Loads cover and other images into an ImageView through BqImageLoader, showing a placeholder
 * drawable while loading or when there is no URL. The overloads all end in the three-argument
 * loadImage, using R.drawable.default_cover unless a placeholder is passed. Relative paths are
 * resolved against an image service address read from preferences, falling back to ApiUrls' base
 * URL, and only the file name part is encoded.
 */
package com.tordetia.ebook.app.app;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;

public class CoverLoader {

	public static void loadImage(String url, ImageView img) {
		loadImage(url, img, R.drawable.default_cover);
	}

	public static void load(String url, ImageView img) { loadImage(url, img); }

	public static void load(String url, ImageView img, int defaultImg) { loadImage(url, img, defaultImg); }

	public static void loadCover(String url, ImageView img) { loadImage(url, img); }

	public static void loadCover(String url, ImageView img, int defaultImg) { loadImage(url, img, defaultImg); }

	/**
	 * Any exception is printed and swallowed; because the tag is set before the load begins, a
	 * later call with the same URL is skipped even if this one threw.
	 */
	public static void loadImage(String url, ImageView img, int defaultImg) {
		try {
			// The view's tag records the last URL requested, so a repeat call with the same URL
			// skips the load; with no url the view shows the placeholder.
			if (TextUtils.isEmpty(url)) { img.setTag(null); img.setImageResource(defaultImg); return; }
			if (!url.equals(img.getTag())) {
				img.setTag(url);
				
			    // URLs containing this host are handed to the loader unchanged; every other URL
			    // goes through resolveUrl.
			    if (url.contains("zhuishushenqi.com")) {
			    	BqImageLoader.getInstance().setImage(url, img, defaultImg);
				} else {
					BqImageLoader.getInstance().setImage(resolveUrl(url), img, defaultImg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * "a b.jpg" (no scheme, no slash) becomes getImageBaseUrl() + "a%20b.jpg"; a path with a slash
	 * is appended straight to the service address, so it needs its own leading slash.
	 */
	private static String resolveUrl(String url) {
		if (!url.startsWith("http")) {
			if (!url.contains("/")) {
				// bare file name: lives under the image directory
				url = getImageBaseUrl() + url;
			} else {
				url = getServiceAddress() + url;
			}
		}
		try {
			// Only the text after the last slash is encoded, leaving host and directories
			// untouched.
			int indexOfLastChar = url.lastIndexOf("/");
			String path = url.substring(0, indexOfLastChar + 1);
			String encodedFileName = Uri.encode(url.substring(indexOfLastChar + 1, url.length()));
			url = path + encodedFileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static String getImageBaseUrl() {
		return getServiceAddress() + "/BookFiles/BookImages/";
	}
	
	/**
	 * An empty or absent preference value means the image server is the same as the API base URL.
	 */
	public static String getServiceAddress() {
	    String imageServiceAddress = PreferenceHelper.getInstance().getString("SP_IMAGE_SERVICE_ADDRESS_KEY", "");
	    return TextUtils.isEmpty(imageServiceAddress) ? ApiUrls.getBaseUrl() : imageServiceAddress;
	}

}
