/*
 * Supplies native ad rows for a book list from placeholder Book items. itemViewType maps each
 * placeholder's id to a view type, and OnCreateViewHolder picks that slot's ad config from the
 * type. Each ad view created is kept so pause, resume and destroy reach all of them.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.AdNativeItemView;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Every row is a native ad built on the book-list layout. The view type picks the ad config: 1, 2
 * or 3 is the slot binfolast1, binfolast2 or binfolast3.
 */
public class NativeAdListAdapter extends RecyclerArrayAdapter<Book> {


    /**
     * Every ad view created; pause, resume and destroy act on all of them.
     */
    private List<AdNativeItemView> adViews = new ArrayList<>();

    public NativeAdListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // All three branches inflate the same book-list layout, disable play, and differ only in
        // the config they pass.
        RecyclerItemHolder<Book> itemHolder = null;
        AdNativeItemView adView;
        if (1 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getBinfoLast1(), view);
            adView.setPlay(false);
            itemHolder = new RecyclerItemHolder<Book>(adView) {
            };
        } else if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getBinfoLast2(), view);
            adView.setPlay(false);
            itemHolder = new RecyclerItemHolder<Book>(adView) {
            };
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getBinfoLast3(), view);
            adView.setPlay(false);
            itemHolder = new RecyclerItemHolder<Book>(adView) {
            };
        }
        // Added once per holder created, not per bind.
        adViews.add(adView);
        return itemHolder;
    }

    @Override
    protected int itemViewType(int position) {
        try {
            // 不同广告位的占位条目
            Book item = getItem(position);
            // For example, an item whose id equals BINFO_LAST2_AD_ID gets type 2 and a view built
            // with the getBinfoLast2 config.
            if (AppConstants.BINFO_LAST1_AD_ID.equals(item.getId())) {
                return 1;
            } else if (AppConstants.BINFO_LAST2_AD_ID.equals(item.getId())) {
                return 2;
            } else if (AppConstants.BINFO_LAST3_AD_ID.equals(item.getId())) {
                return 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unmatched id or an exception gives type 1, so such items use the slot-1 config.
        return 1;
    }

    /**
     * These reach every ad view created so far, including views whose rows are off screen.
     */
    public void pause() {
        for (AdNativeItemView adView : adViews) {
            adView.pause();
        }
    }

    public void resume() {
        for (AdNativeItemView adView : adViews) {
            adView.resume();
        }
    }

    public void destroy() {
        for (AdNativeItemView adView : adViews) {
            adView.destroy();
        }
    }

}
