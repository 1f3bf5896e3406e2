/*
 * Binds BookElement items through one of two row layouts, chosen by the type string fixed at
 * construction. The value "commend" gives the recommendation layout with the commend image. Any
 * other value gives the element layout with cover, description and a formatted book count.
 * itemViewType returns 0 for every position, so one holder kind serves all rows and the
 * constructor argument alone decides which.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;

public class ElementAdapter extends RecyclerArrayAdapter<BookElement> {

    /**
     * Compared only against "commend"; any other value, including null, picks the element layout.
     */
    private String type;
    /**
     * Shown in both layouts when an item's title is null or empty, since TextUtils.isEmpty covers
     * both.
     */
    private String defaultTitle;

    public ElementAdapter(Context context, String type) {
        super(context);
        this.type = type;

        defaultTitle = ResourceUtils.getString(context, R.string.element_create_element_defult_title_txt);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        if ("commend".equals(type)) {
            return new RecyclerItemHolder<BookElement>(parent, R.layout.item_recomment_book_list_view) {
                @Override
                public void bind(BookElement item) {
                    super.bind(item);

                    try {
                        CoverLoader.load(item.getCommendImage(), (ImageView) helper.getView(R.id.item_simple_book_image));
                        helper.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : defaultTitle);
                        helper.setText(R.id.item_simple_book_simple_info_txt,item.getDescription());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            return new RecyclerItemHolder<BookElement>(parent, R.layout.item_element_book_list_view) {
                @Override
                public void bind(BookElement item) {
                    super.bind(item);

                    try {
                        // Kept in its own try so a failed cover load does not stop the title,
                        // description and count from being set below.
                        CoverLoader.load(item.getCover(), (BookImageView) helper.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        helper.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : defaultTitle);
                        helper.setText(R.id.item_simple_book_simple_info_txt, item.getDescription());
                        // The count is turned into text and formatted into the string resource, so
                        // a count of 12 passes "12".
                        helper.setText(R.id.item_simple_book_type_txt, ResourceUtils.getString(context, R.string.element_book_count_txt, String.valueOf(item.getBookCount())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
