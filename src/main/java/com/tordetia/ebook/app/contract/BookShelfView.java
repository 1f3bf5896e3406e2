/*
 * Bookshelf screen callbacks: ad groups, a list of books or an empty state, hiding the loading
 * view, and a Context for callers.
 */
package com.tordetia.ebook.app.contract;

import android.content.Context;

import com.tordetia.ebook.app.ad.AdItem;
import com.tordetia.ebook.app.bean.Book;

import java.util.List;

public interface BookShelfView {
    void showGroups(List<AdItem> adItems);

    void showBooks(List<Book> books);

    void showEmpty();

    void hideLoading();

    Context getContext();
}
