/*
 * Reply screen callbacks: one comment, numbered pages of replies, hiding the loading view, and the
 * host Activity.
 */
package com.tordetia.ebook.app.contract;

import android.app.Activity;

import com.tordetia.ebook.app.bean.CommentItem;

import java.util.List;

public interface CommentReplyView {
    void showReply(CommentItem comment);

    void showRepliesPage(List<CommentItem> replies, int page);

    void hideLoading();

    Activity getActivity();
}
