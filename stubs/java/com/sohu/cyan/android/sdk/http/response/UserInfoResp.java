/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's UserInfoResp (the SDK is not served): the
 * signed-in commenter.
 */
package com.sohu.cyan.android.sdk.http.response;

public class UserInfoResp {
    public String nickname;
    public String img_url;
}
