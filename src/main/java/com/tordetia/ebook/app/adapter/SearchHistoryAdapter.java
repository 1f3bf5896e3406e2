package com.tordetia.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerItemHolder;

/**
 * Shows each search-history string in one simple text row. Every position reports view type 0, so
 * all rows share one holder kind and bind only sets the text.
 */
public class SearchHistoryAdapter extends RecyclerArrayAdapter<String> {

    public SearchHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerItemHolder<String>(parent, R.layout.item_simple_textview_layout) {
            @Override
            public void bind(String item) {
                super.bind(item);

                // The string itself is the whole row, so a null entry is passed straight to the
                // text view.
                helper.setText(R.id.item_simple_txt, item);


            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
