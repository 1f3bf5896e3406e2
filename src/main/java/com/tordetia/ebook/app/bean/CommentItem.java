/*
 * Pairs one SDK comment with a ready-made time string, so a list row can show both without
 * formatting the time itself; both fields start null.
 */
package com.tordetia.ebook.app.bean;

import com.sohu.cyan.android.sdk.entity.Comment;

/**
 * 畅言评论的一条，带显示用的时间文字。
 */
public class CommentItem {
    private Comment comment;
    private String createTime;

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
