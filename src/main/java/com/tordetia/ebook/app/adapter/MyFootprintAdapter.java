/*
 * Lists the user's reading footprint with native ad rows mixed in. An item whose novel id equals
 * MY_FOOTPRINT_AD_ID gets view type 2 and is drawn by an AdNativeItemView built on the same
 * book-list layout. Every other item is type 1 and bound from its Footprint fields. Each ad view
 * created is kept, so the host can forward pause, resume and destroy to all of them.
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
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.List;

public class MyFootprintAdapter extends RecyclerArrayAdapter<Footprint> {
    /**
     * Every ad view created, so pauseAd, resumeAd and destroyAd reach all of them.
     */
    private List<AdNativeItemView> adViews = new ArrayList<>();
    public MyFootprintAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerItemHolder itemHolder;
        // The ad holder does no footprint binding; its content comes from the ad view.
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            AdNativeItemView adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getMyFootprint(), view);
            // Added when the holder is created, not when it is bound, so the list grows by one per
            // ad holder the RecyclerView creates.
            adViews.add(adView);
            adView.setShowScore(false);
            itemHolder = new RecyclerItemHolder<Book>(adView) {
            };
        } else {
            itemHolder = new RecyclerItemHolder<Footprint>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void bind(Footprint data) {
                    super.bind(data);
                    BookImageView imageView = (BookImageView) helper.getView(R.id.item_simple_book_image);
                    CoverLoader.load(data.getIcon(), imageView);
                    helper.setText(R.id.item_simple_book_name_txt, data.getName());
                    // Shows, for example, "Fantasy  |  name", with two spaces on each side of the
                    // bar.
                    helper.setText(R.id.item_simple_book_type_txt, data.getCategory() + "  |  " + data.getAuthor());
                    helper.setText(R.id.item_simple_book_simple_info_txt, data.getContent());
                }
            };
        }
        return itemHolder;
    }

    @Override
    protected int itemViewType(int position) {
        // An exception, such as a null item, is printed and the item falls back to the ordinary
        // footprint row.
        try {
            // 广告占位条目
            if (AppConstants.MY_FOOTPRINT_AD_ID.equals(getItem(position).getNovelId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }


    public void pauseAd() {
        for (AdNativeItemView adView : adViews) {
            adView.pause();
        }
    }

    public void resumeAd() {
        for (AdNativeItemView adView : adViews) {
            adView.resume();
        }
    }

    /**
     * Destroys each ad view; the list keeps its references afterwards.
     */
    public void destroyAd() {
        for (AdNativeItemView adView : adViews) {
            adView.destroy();
        }
    }
}
