package com.tordetia.ebook.app.presenter;

import android.content.Context;

import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.contract.BookElementView;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of the book lists (书单) for the reader's gender from ApiUrls.getShudanListUrl
 * ({@code data: [BookElement]}), ordered by type ("new", "commend" or "collect"). Page 1
 * replaces the list and is announced with showLoading; an empty page means there is no more; a
 * failed load hands over null.
 */
public class BookElementPresenter {

    private BookElementView view;

    public BookElementPresenter(BookElementView view) {
        this.view = view;
    }

    public void loadElements(Context context, String type, int page) {
        final boolean loadMore = page > 1;
        if (!loadMore) {
            view.showLoading();
        }
        HttpRequests.newRequest(context, HttpRequests.HttpMethod.get).url(ApiUrls.getShudanListUrl(type, String.valueOf(page)))
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        List<BookElement> elements = GsonDataHelper.formClassListToBookElement(json.optJSONArray("data"));
                        view.showElements(elements == null ? new ArrayList<BookElement>() : elements, loadMore);
                    }

                    @Override
                    public void onFailure(String message) {
                        view.showElements(null, loadMore);
                    }
                });
    }
}
