/*
 * Binds same-category book entries into one grid layout, showing each entry's cover and name. The
 * cover load is wrapped in its own try, so a failed image still lets the name be set. Every row
 * uses the same layout whatever the view type.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.widget.BookImageView;

/**
 * 同类推荐的图文的适配器
 *
 */

public class RecommendAdapter extends BaseRecyclerAdapter<Book.SameCategoryBooksNameBean> {

    public RecommendAdapter(Context context) {
        super(context);
    }


    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_book_detail_grid_view;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, Book.SameCategoryBooksNameBean item) {
        BookImageView imageView = (BookImageView) holder.getView(R.id.item_simple_book_image);

        try {
            // Placed in a try of its own so an exception here does not skip setting the name
            // below.
            CoverLoader.load(item.getImg(), imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.setText(R.id.item_simple_book_name_txt, item.getName());

    }
}
