/*
 * Gives a list adapter one inflated layout per view type. onCreateViewHolder calls createHolder,
 * which inflates getItemLayoutId(viewType) into a BaseViewHolder and attaches a row click through
 * registerHolder. onBindViewHolder runs through bindHolder and bindItemObject to convert with the
 * item at that position. Subclasses supply the layout id and convert. The list methods do not
 * notify the RecyclerView; the caller must.
 */
package com.tordetia.ebook.app.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that inflates one layout per view type (getItemLayoutId) into a BaseViewHolder and
 * binds each item through convert.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    private final List<T> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Copies the elements, so the caller may reuse its list. */
    public void addAll(List<T> list) {
        // A null list is ignored. Nothing is notified, so the caller has to refresh the
        // RecyclerView.
        if (list != null) items.addAll(list);
    }

    public void clear() {
        items.clear();
    }

    public void addItems(List<T> list) {
        addAll(list);
    }

    public void clearItems() {
        clear();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * createHolder inflates whatever this returns, so subclasses must give a real layout id for
     * every view type they use.
     */
    public int getItemLayoutId(int viewType) {
        return 0;
    }

    public void convert(BaseViewHolder holder, int position, T item) {
    }

    /** Number of rows before the items; the click position is counted after them. */
    public int getHeaderCount(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder creates every holder.
        bindHolder((BaseViewHolder) holder, position);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        int layoutId = getItemLayoutId(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        BaseViewHolder holder = new BaseViewHolder(parent.getContext(), view);
        registerHolder(holder);
        return holder;
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        bindItemObject(holder, position, getItem(position));
    }

    @SuppressWarnings("unchecked")
    public void bindItemObject(BaseViewHolder holder, int position, Object item) {
        convert(holder, position, (T) item);
    }

    /** Makes a tap on the holder's row reach the item click listener. */
    public void registerHolder(final BaseViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back while a removed row is still on screen; such taps are
                // dropped.
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    // With one header row, a tap at adapter position 3 reports item 2.
                    onItemClickListener.onItemClick(v, position - getHeaderCount(position));
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnInViewClickListener {
        void onInViewClick(View itemView, View clickedView, Integer position);
    }

    public interface OnInViewLongClickListener {
        void onInViewLongClick(View itemView, View clickedView, Integer position);
    }
}
