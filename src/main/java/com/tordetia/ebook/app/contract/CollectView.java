package com.tordetia.ebook.app.contract;

import android.content.Context;

import com.tordetia.ebook.app.bean.CollectBook;

import java.util.List;

/**
 * Collection screen callbacks; setEditMode toggles editing, while showError and showMessage report
 * separately.
 */
public interface CollectView {
    void showLoading();

    void showMessage(String msg);

    void showCollects(List<CollectBook> collects);

    void setEditMode(boolean edit);

    void showError(String msg);

    void showTitle(String title);

    Context getContext();

    // The names BookshelfPresenter calls, each reaching its counterpart above.
    default void setBookcaseMode(boolean listMode) { setEditMode(listMode); }

    default void showBooks(List<CollectBook> books) { showCollects(books); }

    default void showProgress(String msg) { showTitle(msg); }

    default void hideProgress() { showLoading(); }

    default void updateProgress(String msg) { showError(msg); }
}
