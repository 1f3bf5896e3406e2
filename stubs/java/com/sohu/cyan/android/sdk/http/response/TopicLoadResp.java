/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's TopicLoadResp (the SDK is not served): the
 * topic found or made for a source id, with a page of its comments and its comment count.
 */
package com.sohu.cyan.android.sdk.http.response;

import com.sohu.cyan.android.sdk.entity.Comment;

import java.util.List;

public class TopicLoadResp {
    public long topic_id;
    public List<Comment> comments;
    public int cmt_sum;
}
