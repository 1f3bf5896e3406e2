/*
 * Screen callbacks that receive book elements or pages of books, each with a loadMore flag, plus a
 * loading state.
 */
package com.tordetia.ebook.app.contract;

import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;

import java.util.List;

public interface BookElementView {
    void showElements(List<BookElement> elements, boolean loadMore);

    void showLoading();

    void showBooksPage(List<Book> books, boolean loadMore);
}
