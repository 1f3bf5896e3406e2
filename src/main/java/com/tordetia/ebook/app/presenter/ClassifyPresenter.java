package com.tordetia.ebook.app.presenter;

import android.content.Context;

import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.contract.ClassifyView;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.book.BookManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of a book list ({@code data: [Book]}) for a ClassifyView: a category's books
 * (ApiUrls.getCategoryPageUrl) or a rank's books (getTopListUrl, getTopMore*ListUrl). Page 1
 * replaces the list and is announced with showLoading; an empty page means there is no more; a
 * failed load hands over null. The category list ({@code data: [Classify]},
 * ApiUrls.getBookCategoryUrl) comes the same way.
 */
public class ClassifyPresenter {

    private ClassifyView view;

    public ClassifyPresenter(ClassifyView view) {
        this.view = view;
    }

    public void loadBooksPage(Context context, String url, int page) {
        final boolean refresh = page == 1;
        if (refresh) {
            view.showLoading();
        }
        HttpRequests.newRequest(context, HttpRequests.HttpMethod.get).url(url).execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                List<Book> books = GsonDataHelper.formListToBook(json);
                view.showBooksPage(books == null ? new ArrayList<Book>() : books, refresh);
            }

            @Override
            public void onFailure(String message) {
                view.showBooksPage(null, refresh);
            }
        });
    }

    /** The categories of the reader's gender (categoryType 19 man, 20 lady), or null when the load fails. */
    public void loadClassifies(Context context, String url) {
        view.showLoading();
        HttpRequests.newRequest(context, HttpRequests.HttpMethod.get).url(url).execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                List<Classify> all = GsonDataHelper.formListToClassify(json);
                int type = BookManager.getInstance().isMale() ? 19 : 20;
                List<Classify> classifies = new ArrayList<>();
                for (int i = 0; all != null && i < all.size(); i++) {
                    if (all.get(i).getCategoryType() == type) {
                        classifies.add(all.get(i));
                    }
                }
                view.showClassifies(classifies);
            }

            @Override
            public void onFailure(String message) {
                view.showClassifies(null);
            }
        });
    }
}
