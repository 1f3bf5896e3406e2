/*
 * Binds books by the same author into simple rows showing the cover, the name, the author and the
 * newest chapter. The author and chapter texts carry localized prefixes that are read once in the
 * constructor.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

public class AuthorAdapter extends BaseRecyclerAdapter<Book.SameUserBooksNameBean> {

    private String authorLabel;
    private String newestLabel;

    public AuthorAdapter(Context context) {
        super(context);
        authorLabel = ResourceUtils.getString(context, R.string.author_txt);
        newestLabel = ResourceUtils.getString(context, R.string.newest_txt);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_simple_book_list_view;
    }

    /**
     * A failure at any step is logged and leaves the later fields of that row as they were.
     */
    @Override
    public void convert(BaseViewHolder holder, int position, Book.SameUserBooksNameBean data) {
        try {
            CoverLoader.load(data.getImg(), (BookImageView) holder.getView(R.id.item_simple_book_image));
            holder.setText(R.id.item_simple_book_name_txt, data.getName());
            holder.setText(R.id.item_simple_book_type_txt, authorLabel + data.getAuthor());
            holder.setText(R.id.item_simple_book_simple_info_txt, newestLabel + data.getLastChapter());

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
