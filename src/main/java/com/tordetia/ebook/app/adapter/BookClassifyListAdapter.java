/*
 * Lists books in a category with cover, name, "category | author" line, description and an
 * optional score label. The score suffix string is loaded once in the constructor and appended to
 * non-zero scores; a zero score hides the label.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

/**
 * 图书列表
 */

public class BookClassifyListAdapter extends RecyclerArrayAdapter<Book> {

    /**
     * Loaded once from resources so each bind does not look it up again.
     */
    private final String scoreSuffix;

    public BookClassifyListAdapter(Context context) {
        super(context);
        scoreSuffix = ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerItemHolder<Book>(parent, R.layout.item_simple_book_list_view) {

            @Override
            public void bind(Book book) {
                super.bind(book);

                try {
                    BookImageView icon = (BookImageView) helper.getView(R.id.item_simple_book_image);
                    CoverLoader.loadCover(book.getImg(), icon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The three text fields share one try, so a failure setting the name also skips
                // the type line and description.
                try {
                    helper.setText(R.id.item_simple_book_name_txt, book.getName());
                    helper.setText(R.id.item_simple_book_type_txt, book.getCName() +
                            "  |  " + book.getAuthor());
                    helper.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    TextView scoreTxt = (TextView) helper.getView(R.id.item_simple_book_score_txt);
                    // A score of exactly 0.0 hides the label. A score of 8.5 shows "8.5" followed
                    // by the suffix.
                    if (book.getScore() != 0.0f) {
                        scoreTxt.setText(book.getScore() + scoreSuffix);
                        scoreTxt.setVisibility(View.VISIBLE);
                    } else {
                        scoreTxt.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * One view type, so all rows use the list layout.
     */
    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
