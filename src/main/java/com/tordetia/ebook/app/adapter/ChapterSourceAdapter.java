/*
 * Lists the sources a chapter can be loaded from. Each row shows a numbered title built from a
 * string resource with the row's number and the source's site name.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;
import com.tordetia.ebook.app.bean.ChapterSource;
import com.tordetia.ebook.app.utils.ResourceUtils;

/**
 * 换源适配器
 */

public class ChapterSourceAdapter extends RecyclerArrayAdapter<ChapterSource> {
    public ChapterSourceAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerItemHolder<ChapterSource>(parent, R.layout.item_change_source_layout) {
            @Override
            public void bind(ChapterSource chapterSource) {
                super.bind(chapterSource);
                // The number shown is the row's position plus 1.
                String title = ResourceUtils.getString(context, R.string.book_change_source_title_txt,
                        String.valueOf(getAdapterPosition() - getHeaderCount() + 1) + ".",
                        chapterSource.getWebName());
                // At adapter position 3 with 1 header, the first format argument is "3.", followed
                // by the site name.
                helper.setText(R.id.item_source_title_txt, title);
            }
        };
    }

    /**
     * One view type, so all rows use the same source layout.
     */
    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
