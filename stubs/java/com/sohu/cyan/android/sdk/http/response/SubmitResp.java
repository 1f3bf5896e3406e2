/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's SubmitResp (the SDK is not served): the id
 * of the comment just stored.
 */
package com.sohu.cyan.android.sdk.http.response;

public class SubmitResp {
    public long id;
}
