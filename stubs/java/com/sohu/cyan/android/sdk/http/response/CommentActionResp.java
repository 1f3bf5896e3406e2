/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's CommentActionResp (the SDK is not served):
 * the comment's count after the action (for DING, its support count).
 */
package com.sohu.cyan.android.sdk.http.response;

public class CommentActionResp {
    public int count;
}
