/*
 * Shows book categories as a grid or list of icon, name and count. Each category's icon URL is
 * built from its id, and its count is rendered as orange HTML text unless the count is -1. All
 * rows share one view type and one layout.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Classify;

/**
 * 图书分类
 */

public class BookClassifyAdapter extends RecyclerArrayAdapter<Classify> {
    public BookClassifyAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {

        return new RecyclerItemHolder<Classify>(parent, R.layout.item_book_classify) {
            @Override
            public void bind(Classify classify) {
                super.bind(classify);
                try {
                    ImageView icon = (ImageView) helper.getView(R.id.item_book_classify_icon_image);
                    // The icon comes from a URL built from the category id, not from an image
                    // field on the Classify.
                    CoverLoader.loadCover(ApiUrls.getCategoryImageUrl(classify.getId()), icon);
                    helper.setText(R.id.item_book_classify_name_txt, classify.getName());
                    String countStr="";
                    // A count of -1 shows nothing. Any other value, such as 12, becomes
                    // orange-coloured "12" through Html.fromHtml.
                    if (classify.getCount()==-1){
                        countStr="";
                    }else{
                        countStr="<font color='#F89200'>"+classify.getCount()+"</font>";
                    }
                    ((TextView)helper.getView(R.id.item_book_classify_count_txt)).setText(Html.fromHtml(countStr));
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
    }


    /**
     * One view type, so every row uses the same holder.
     */
    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
