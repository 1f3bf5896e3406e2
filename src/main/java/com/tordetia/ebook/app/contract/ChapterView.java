/*
 * Chapter screen callbacks that show chapters and bookmarks, with a loading indicator turned on by
 * showLoading and off by hideLoading.
 */
package com.tordetia.ebook.app.contract;

import com.tordetia.ebook.app.bean.BookMark;
import com.tordetia.ebook.app.bean.ChapterBean;

import java.util.List;

public interface ChapterView {
    void showChapters(List<ChapterBean> chapters);

    void showBookMarks(List<BookMark> bookMarks);

    void showLoading();

    void hideLoading();
}
