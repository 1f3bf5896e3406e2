/*
 * Lists rank entries as plain text rows; every item uses the same single-TextView layout and shows
 * only the rank's name, with no click handling or view types of its own.
 */
package com.tordetia.ebook.app.adapter;

import android.content.Context;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.bean.Rank;

public class MoreRankAdapter extends BaseRecyclerAdapter<Rank> {

    public MoreRankAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_textview_layout;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, Rank item) {
        holder.setText(R.id.item_simple_txt, item.getName());
    }

}
