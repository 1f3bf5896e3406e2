/*
 * Fetches a book's info page off the main thread and hands the parsed Book to the CommentView. It
 * also starts a background fetch of the chapter list and posts a recommendation vote through
 * HttpRequests.
 */
package com.tordetia.ebook.app.presenter;

import android.os.AsyncTask;

import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.contract.CommentView;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.book.BookReadActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 书籍详情的数据：书籍信息页（/info/<id>.html，带评分、同类书和同作者的书），书的目录，
 * 以及推荐票。
 */
public class BookDetailPresenter {
    private CommentView view;

    public BookDetailPresenter(CommentView view) {
        this.view = view;
    }

    /**
     * 在后台读取信息页（请求失败时用缓存），成功时交给 showCommentBook，失败时 hideLoading
     * 让页面显示重试。
     */
    public void loadBookDetail(final String bookId) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than waiting
        // on the default serial executor. onPostExecute runs on the main thread.
        new AsyncTask<Void, Void, Book>() {
            @Override
            protected Book doInBackground(Void... params) {
                JSONObject json = HttpRequests.parseJson(ApiUrls.getInfoPageUrl(bookId), true, false, true);
                // A null page, or a null result from formBook, leads to hideLoading.
                return json == null ? null : GsonDataHelper.formBook(json);
            }

            @Override
            protected void onPostExecute(Book book) {
                if (book != null) {
                    view.showCommentBook(book);
                } else {
                    view.hideLoading();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 在后台取下书的目录并存好（ChapterBean），最新章节一行打开的目录和阅读都用它。
     */
    public void loadBookExtras(final String bookId) {
        // Nothing is returned or shown; the task only fills whatever fetchChapterList stores.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                BookReadActivity.fetchChapterList(bookId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 给书投一张推荐票；data.result：-1 未登录，0 没有推荐票，n 为本书的推荐票总数。
     */
    public void recommendBook(String bookId, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "recommend");
        params.put("bookid", bookId);
        // The request goes through HttpRequests with the view's Context, and the reply is handed
        // straight to the caller's JsonCallback.
        HttpRequests.newRequest(view.getContext(), HttpRequests.HttpMethod.post)
                .url(ApiUrls.getBookActionUrl()).params(params).execute(callback);
    }
}
