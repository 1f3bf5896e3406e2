/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's Passport (the SDK is not served): the
 * author of a comment.
 */
package com.sohu.cyan.android.sdk.entity;

public class Passport {
    public String nickname;
    public String img_url;
}
