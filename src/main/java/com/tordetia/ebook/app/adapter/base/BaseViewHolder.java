package com.tordetia.ebook.app.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder for one list row that looks its views up by id once and keeps them, with setters for the
 * common text and image cases.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }

    /**
     * Returns null when the row has no view with this id.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (V) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }

    public ImageView getImageView(int viewId) {
        return getView(viewId);
    }

    public BaseViewHolder setImageResource(int viewId, int resId) {
        ImageView imageView = getView(viewId);
        imageView.setImageResource(resId);
        return this;
    }
}
