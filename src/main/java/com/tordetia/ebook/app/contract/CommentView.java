/*
 * Comment screen callbacks: a list of comments, a single book, hiding the loading view, and a
 * Context for callers.
 */
package com.tordetia.ebook.app.contract;

import android.content.Context;

import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CommentItem;

import java.util.List;

public interface CommentView {
    void showComments(List<CommentItem> commentsBean);

    void hideLoading();

    void showCommentBook(Book book);

    Context getContext();
}
