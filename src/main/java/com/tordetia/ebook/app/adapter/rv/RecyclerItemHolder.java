package com.tordetia.ebook.app.adapter.rv;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.adapter.base.BaseViewHolder;

/**
 * Holder of one RecyclerArrayAdapter row. The adapter hands the item to bind; helper looks up the
 * row's views.
 */
public class RecyclerItemHolder<T> extends RecyclerView.ViewHolder {
    protected final BaseViewHolder helper;

    public RecyclerItemHolder(ViewGroup parent, @LayoutRes int layoutId) {
        this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    public RecyclerItemHolder(View itemView) {
        super(itemView);
        helper = new BaseViewHolder(itemView.getContext(), itemView);
    }

    public void bind(T item) {
    }
}
