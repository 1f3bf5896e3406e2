/*
 * Shows the bookshelf as a grid of covers and names. A Book whose id matches
 * AppConstants.AD_BOOK_ID gets view type 2 and becomes an ad cell driven by a ShelfAdController
 * instead of book data. pauseAds and resumeAds pass the host's lifecycle on to that controller.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.ShelfAdController;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.widget.BookImageView;

/**
 * 书架网格适配器
 */

public class BookGridAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * Replaced each time a type 2 holder is created, so pause and resume only reach the most
     * recently created ad cell.
     */
    private ShelfAdController shelfAd;


    public BookGridAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // The ad cell's holder overrides no bind, so the placeholder Book's fields are never
        // written into it.
        if (viewType==2 ){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_grid_view, parent, false);

            shelfAd=new ShelfAdController(getContext(), AdConfigManager.getInstance().getCoverLast(),view);
            return new RecyclerItemHolder<CollectBook>(view) {
            };
        }
        return new RecyclerItemHolder<Book>(parent, R.layout.item_book_grid_view) {
            @Override
            public void bind(Book book) {
                super.bind(book);
                try {
                    helper.setText(R.id.item_book_shlef_grid_name, book.getName());
                    BookImageView bookImage = (BookImageView) helper.getView(R.id.item_book_shlef_grid_head);
                    CoverLoader.loadCover(book.getImg(), bookImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    @Override
    protected int itemViewType(int position) {
        try {
            // A null id gives false through equals; an exception, such as a failure in getItem, is
            // printed and the item falls back to type 1.
            if (AppConstants.AD_BOOK_ID.equals(getItem(position).getId())){
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Both methods are no-ops until an ad cell has been created.
     */
    public void pauseAds(){
        if (shelfAd!=null){
            shelfAd.pause();
        }
    }

    public void resumeAds(){
        if (shelfAd!=null){
            shelfAd.resume();
        }
    }
}
