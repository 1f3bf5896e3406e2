/*
 * Category screen callbacks: the category list, a list of books with a refresh flag, and a loading
 * state.
 */
package com.tordetia.ebook.app.contract;

import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;

import java.util.List;

public interface ClassifyView {
    void showLoading();

    void showClassifies(List<Classify> classifies);

    /**
     * The parameter named bookPageBean holds a plain list of Book, not a page object.
     */
    void showBooksPage(List<Book> bookPageBean, boolean refresh);
}
