/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's TopicCommentsResp (the SDK is not served):
 * one page of a topic's comments, newest first, and the topic's comment count.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

public class TopicCommentsResp {
    public List<Comment> comments;
    public int cmt_sum;
}
