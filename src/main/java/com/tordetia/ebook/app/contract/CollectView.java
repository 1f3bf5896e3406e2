package com.tordetia.ebook.app.contract;

import android.content.Context;

import com.tordetia.ebook.app.bean.CollectBook;

import java.util.List;

/**
 * Bookshelf screen callbacks: the books, the list or grid mode, messages, and a progress view that
 * showProgress opens, updateProgress rewrites and hideProgress closes.
 */
public interface CollectView {
    void hideProgress();

    void showMessage(String msg);

    void showBooks(List<CollectBook> books);

    void setBookcaseMode(boolean listMode);

    void updateProgress(String msg);

    void showProgress(String msg);

    Context getContext();
}
