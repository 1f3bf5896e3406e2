/*
 * Lists the size choices an ad view can be given.
 */
package com.xyz.mobads.sdk.bean;

public enum AdSizeManger {
	MATCH_PARENT, WRAP_CONTENT, SIZE_320x50
}
