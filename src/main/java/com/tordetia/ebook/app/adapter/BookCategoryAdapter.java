/*
 * Lists the books of a category and turns placeholder entries into native ad rows. itemViewType
 * marks a book whose id equals the ad book id as type 2. OnCreateViewHolder builds an ad view for
 * that type and a bound book row for every other item. Book rows show the cover, name, category
 * and author, the description and an optional score.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.AdNativeItemView;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

public class BookCategoryAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * Holds the most recently created ad row; each new ad holder replaces it.
     */
    private AdNativeItemView adView;

    private String scoreSuffix;

    public BookCategoryAdapter(Context context) {
        super(context);
        scoreSuffix = ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }


    @Override
    protected int itemViewType(int position) {
        // Any failure reading the item falls back to a plain book row.
        try {
            // 广告占位条目
            if (AppConstants.AD_BOOK_ID.equals(getItem(position).getId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerItemHolder<Book> holder;
        if (2 == viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            // Each ad row gets its own native ad view, built around a freshly inflated list row
            // and the category list ad settings.
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getCategoryList(), convertView);
            // The ad holder does not override bind, so the Book at that position is never bound
            // to it.
            holder = new RecyclerItemHolder<Book>(adView) {};
        } else {
            holder = new RecyclerItemHolder<Book>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void bind(Book data) {
                    super.bind(data);
                    // Cover loading has its own try so that a failed image still lets the texts
                    // bind.
                    try {
                        CoverLoader.load(data.getImg(), (BookImageView) helper.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        helper.setText(R.id.item_simple_book_name_txt, data.getName());
                        // Category "Fantasy" and author "Anon" give "Fantasy  |  Anon".
                        helper.setText(R.id.item_simple_book_type_txt, data.getCName() + "  |  " + data.getAuthor());
                        helper.setText(R.id.item_simple_book_simple_info_txt, data.getDesc());
                        TextView scoreTV = (TextView) helper.getView(R.id.item_simple_book_score_txt);
                        // A score of 0 hides the score view; any other score is shown with the
                        // suffix appended.
                        if (data.getScore() != 0) {
                            scoreTV.setText(String.valueOf(data.getScore()) + scoreSuffix);
                            scoreTV.setVisibility(View.VISIBLE);
                        } else {
                            scoreTV.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return holder;
    }
}
