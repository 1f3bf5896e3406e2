/*
 * Feeds a ranking list whose rows are chosen directly by each Book's category type. Type 1 is a
 * section title with its top and more views hidden. Type 3 is a ranked book row with cover, name,
 * category and author, description, and a rank taken from the score. Any other type gets a "more"
 * row that binds no data.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.widget.BookImageView;
import com.tordetia.ebook.app.widget.RankView;

public class BookCityRankAdapter extends RecyclerArrayAdapter<Book> {

    public BookCityRankAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types 1 and 3 have their own rows; every other type falls through to the "more"
        // holder at the end.
        if (viewType == 1) {
            return new RecyclerItemHolder<Book>(parent, R.layout.item_simple_book_title_view) {

                @Override
                public void bind(Book book) {
                    super.bind(book);
                    try {
                        helper.getView(R.id.item_simple_book_title_color_view).setBackgroundColor(context.getResources().getColor(R.color.app_normal_color));
                        helper.setText(R.id.item_simple_book_title_title_txt, book.getName());
                        helper.getView(R.id.item_simple_book_top_view).setVisibility(View.GONE);
                        helper.getView(R.id.item_simple_book_view_more).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (viewType == 3) {
            return new RecyclerItemHolder<Book>(parent, R.layout.item_book_city_rank_view) {
                @Override
                public void bind(Book book) {
                    super.bind(book);
                    try {
                        BookImageView icon = (BookImageView) helper.getView(R.id.item_simple_book_image);
                        CoverLoader.loadCover(book.getImg(), icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each field is set in its own try, so one failing setter does not stop the
                    // rest.
                    try {
                        helper.setText(R.id.item_simple_book_name_txt, book.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        helper.setText(R.id.item_simple_book_type_txt, book.getCName() +
                                "  |  " + book.getAuthor());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        helper.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The cast truncates the score: 4.7 becomes rank 4.
                        int rank = (int) book.getScore();
                        ((RankView) helper.getView(R.id.item_book_rank_view)).setRankTxt(rank);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        // This holder overrides nothing, so the item's data never reaches the "more" layout.
        return new RecyclerItemHolder<Book>(parent, R.layout.item_more_view){

        };
    }


    /**
     * Returns the raw category type with no fallback, so type 2 or 0 gets the "more" row.
     */
    @Override
    protected int itemViewType(int position) {
        return getItem(position).getCategoryType();
    }


}
