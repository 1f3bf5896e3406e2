/*
 * Feeds a SearchView from four sources: hot keywords read from the SearchStr table on a background
 * thread, a keyword history kept as a JSON array string in the preferences, search platforms
 * fetched from the search engine page, and paged results fetched with the keyword URL-encoded. A
 * page-1 search first writes the keyword into the history and shows the saved list again, then
 * starts the request. Results and platforms reach the view through callbacks.
 */
package com.tordetia.ebook.app.presenter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.SearchPlatform;
import com.tordetia.ebook.app.contract.SearchView;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.utils.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Data of the search screen: the hot keywords (the SearchStr table that
 * ShareManager.refreshHotSearch fills), the search history (the last keywords searched, newest
 * first, kept in the preferences), the search platforms (SearchEngine.html) and the results,
 * 10 books a page from Search.aspx (name or author).
 */
public class SearchPresenter {

    /**
     * Preference key of the history; its value is a JSON array of strings, newest first.
     */
    private static final String HISTORY_KEY = "SP_SEARCH_HISTORY_KEY";
    /**
     * At most this many keywords are written back; older ones drop off the end.
     */
    private static final int HISTORY_MAX = 10;

    private SearchView view;

    public SearchPresenter(SearchView view) {
        this.view = view;
    }

    public void loadHotKeywords() {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> keywords = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // Keywords come out in row id order; a query failure is printed and keeps
                    // whatever was read before it.
                    cursor = DataSupport.findBySQL("select keyword from SearchStr order by id");
                    while (cursor != null && cursor.moveToNext()) {
                        keywords.add(cursor.getString(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on both the normal and the failing path.
                    if (cursor != null) cursor.close();
                }
                return keywords;
            }

            @Override
            protected void onPostExecute(List<String> keywords) {
                view.showHotKeywords(keywords);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadHistory() {
        view.showHistory(getHistory());
    }

    public void clearHistory() {
        PreferenceHelper.getInstance().remove(HISTORY_KEY);
        view.showHistory(new ArrayList<String>());
    }

    private List<String> getHistory() {
        List<String> history = new ArrayList<>();
        try {
            // A missing key reads as "[]", so a fresh install gives an empty list; unparsable text
            // is printed and yields the entries read before the error.
            JSONArray array = new JSONArray(PreferenceHelper.getInstance().getString(HISTORY_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return history;
    }

    private void addHistory(String keyword) {
        List<String> history = getHistory();
        // Removing first moves a repeated keyword to the front instead of storing it twice, e.g.
        // [b, a, c] plus a becomes [a, b, c].
        history.remove(keyword);
        history.add(0, keyword);
        JSONArray array = new JSONArray();
        // With 10 stored keywords and a new one, the list holds 11 and the 11th, the oldest, is
        // not written.
        for (int i = 0; i < history.size() && i < HISTORY_MAX; i++) {
            array.put(history.get(i));
        }
        PreferenceHelper.getInstance().putString(HISTORY_KEY, array.toString());
        // Re-reads the stored list, so the view shows exactly what was saved.
        loadHistory();
    }

    public void loadPlatforms() {
        new AsyncTask<Void, Void, List<SearchPlatform>>() {
            @Override
            protected List<SearchPlatform> doInBackground(Void... params) {
                JSONObject json = HttpRequests.getJsonCached(ApiUrls.getSearchEnginePageUrl(), true, true);
                return json == null ? null : GsonDataHelper.formListToSearchPlatform(json);
            }

            @Override
            protected void onPostExecute(List<SearchPlatform> platforms) {
                // A failed fetch gives null and leaves the shown platforms as they were.
                if (platforms != null) {
                    view.showPlatforms(platforms);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Page 1 starts a new search: the keyword goes to the history and the results are replaced. */
    public void search(Context context, final String keyword, int page) {
        final boolean refresh = page == 1;
        if (refresh) {
            addHistory(keyword);
            view.showLoading();
        }
        String key;
        try {
            // If encoding throws, the raw keyword is sent instead.
            key = URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception e) {
            key = keyword;
        }
        HttpRequests.newRequest(context, HttpRequests.HttpMethod.get).url(ApiUrls.getSearchUrl(key, page)).execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                List<Book> books = GsonDataHelper.formListToBook(json);
                // A missing list becomes empty so the view can tell no results from null, which
                // means the request failed.
                view.showResults(keyword, books == null ? new ArrayList<Book>() : books, refresh);
            }

            @Override
            public void onFailure(String message) {
                view.showResults(keyword, null, refresh);
            }
        });
    }
}
