/*
 * Search screen callbacks: results for a keyword with a refresh flag, hot keywords, search
 * history, search platforms, and a loading state.
 */
package com.tordetia.ebook.app.contract;

import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.SearchPlatform;

import java.util.List;

public interface SearchView {
    void showLoading();

    void showResults(String keyword, List<Book> results, boolean refresh);

    void showHotKeywords(List<String> keywords);

    void showHistory(List<String> history);

    void showPlatforms(List<SearchPlatform> platforms);
}
