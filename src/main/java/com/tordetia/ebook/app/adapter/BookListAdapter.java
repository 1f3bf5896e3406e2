package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdNativeItemView;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.AppConstants;

import org.json.JSONObject;

/**
 * The books of one book list (书单). The row whose id is AppConstants.placeholderBookId shows a
 * native ad of the slot config given to the constructor; every other row is a book row as in
 * BookCategoryAdapter (cover, name, category | author, intro, score). resume, pause and destroy
 * reach the ad row.
 */
public class BookListAdapter extends BookCategoryAdapter {

    private JSONObject adConfig;
    private AdNativeItemView adView;

    public BookListAdapter(Context context, JSONObject adConfig) {
        super(context);
        this.adConfig = adConfig;
    }

    @Override
    protected int itemViewType(int position) {
        try {
            // 广告占位条目
            if (AppConstants.placeholderBookId.equals(getItem(position).getId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        if (2 == viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), adConfig, convertView);
            adView.setShowScore(false);
            return new RecyclerItemHolder<Book>(adView) {
            };
        }
        return super.OnCreateViewHolder(parent, viewType);
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
