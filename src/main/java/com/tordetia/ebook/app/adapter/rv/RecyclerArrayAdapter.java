/*
 * Lays out adapter positions as headers, then items, then footers, then at most one load-more row.
 * getItemViewType gives each header and footer its own type from -1000 down, delegates items to
 * itemViewType and encodes the load-more state as TYPE_MORE minus the state. onCreateViewHolder
 * decodes those ranges, and onBindViewHolder asks for the next page when a loading-state row is
 * bound. The loading flag blocks repeat requests until new data arrives or stopMore, pauseMore or
 * clear resets it. Item types must stay above TYPE_MORE, or they are taken for load-more rows.
 */
package com.tordetia.ebook.app.adapter.rv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Array adapter with header and footer views and an optional load-more footer. Adapter positions
 * are offset by the header count; every position given to listeners and to getItem is a data
 * position. Subclasses give the view type per data position (itemViewType) and create the holders
 * (OnCreateViewHolder); the holder's bind hooks receive the item.
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The load-more row's type is TYPE_MORE minus the state: LOADING gives -11, NO_MORE -12 and
     * ERROR -13. NONE would give -10, but hasMoreView hides the row then.
     */
    private static final int TYPE_MORE = -10;
    private static final int MORE_NONE = 0, MORE_LOADING = 1, MORE_NO_MORE = 2, MORE_ERROR = 3;

    protected Context context;
    private final List<T> items = new ArrayList<>();
    private final List<ItemView> headers = new ArrayList<>();
    private final List<ItemView> footers = new ArrayList<>();
    /** Each header and footer has a view type of its own, from -1000 down. */
    private final Map<ItemView, Integer> spTypes = new HashMap<>();
    /**
     * The first header or footer gets -1000 and the next -1001. Removed types are not reused, so
     * types never collide.
     */
    private int nextSpType = -1000;
    private ArrayItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private final SparseArray<BaseRecyclerAdapter.OnInViewClickListener> inViewClickListeners = new SparseArray<>();
    private final SparseArray<BaseRecyclerAdapter.OnInViewLongClickListener> inViewLongClickListeners = new SparseArray<>();

    private OnLoadMoreListener loadMoreListener;
    private int moreLayout, noMoreLayout, errorLayout;
    private int moreState = MORE_NONE;
    /**
     * Set when onLoadMore is called and cleared by add, addAll, addTop, clear, stopMore and
     * pauseMore, so onLoadMore is not called again until one of those runs.
     */
    private boolean loading;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract int itemViewType(int position);

    public abstract RecyclerItemHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    // ---- data ----

    public void add(T item) {
        items.add(item);
        dataChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        if (collection != null) items.addAll(collection);
        dataChanged();
    }

    /** Inserts at a data index. */
    public void addTop(int index, T item) {
        items.add(index, item);
        dataChanged();
    }

    /**
     * Uses notifyDataSetChanged directly, so unlike add this leaves the loading flag as it is.
     */
    public T remove(int position) {
        T item = items.remove(position);
        notifyDataSetChanged();
        return item;
    }

    public boolean remove(T item) {
        boolean removed = items.remove(item);
        notifyDataSetChanged();
        return removed;
    }

    /** Empties the list; a load-more footer that was stopped or failed starts over. */
    public void clear() {
        items.clear();
        // After stopMore or pauseMore, a clear puts the loading row back, so the next page of data
        // can trigger loading again.
        if (loadMoreListener != null) moreState = MORE_LOADING;
        loading = false;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    public List<T> getAllData() {
        // A copy, so changing it does not touch the adapter.
        return new ArrayList<>(items);
    }

    private void dataChanged() {
        loading = false;
        notifyDataSetChanged();
    }

    // ---- headers, footers and load-more ----

    public void addHeader(ItemView view) {
        headers.add(view);
        // Registers the header's type before the refresh, so getItemViewType can find it.
        spTypes.put(view, nextSpType--);
        notifyDataSetChanged();
    }

    public void removeHeader(ItemView view) {
        headers.remove(view);
        spTypes.remove(view);
        notifyDataSetChanged();
    }

    public void addFooter(ItemView view) {
        footers.add(view);
        spTypes.put(view, nextSpType--);
        notifyDataSetChanged();
    }

    /**
     * Linear search; an unknown type gives null.
     */
    private ItemView spView(int viewType) {
        for (Map.Entry<ItemView, Integer> entry : spTypes.entrySet()) {
            if (entry.getValue() == viewType) return entry.getKey();
        }
        return null;
    }

    public int getHeaderCount() {
        return headers.size();
    }

    /**
     * Shows moreLayout after the items; each time it comes into view the listener is asked for
     * the next page. stopMore switches it to noMoreLayout, pauseMore to errorLayout (a tap on it
     * loads again).
     */
    public void setMore(int moreLayout, int noMoreLayout, int errorLayout, OnLoadMoreListener listener) {
        this.moreLayout = moreLayout;
        this.noMoreLayout = noMoreLayout;
        this.errorLayout = errorLayout;
        this.loadMoreListener = listener;
        // Starts in the loading state, so the row asks for a page as soon as it is bound.
        moreState = MORE_LOADING;
        notifyDataSetChanged();
    }

    public void stopMore() {
        if (loadMoreListener == null) return;
        moreState = MORE_NO_MORE;
        loading = false;
        notifyDataSetChanged();
    }

    public void pauseMore() {
        if (loadMoreListener == null) return;
        moreState = MORE_ERROR;
        loading = false;
        notifyDataSetChanged();
    }

    private boolean hasMoreView() {
        // No load-more row while the list is empty, so the first page has to be loaded elsewhere.
        return moreState != MORE_NONE && items.size() > 0;
    }

    // ---- listeners ----

    public void setOnItemClickListener(ArrayItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnInViewClickListener(int viewId, BaseRecyclerAdapter.OnInViewClickListener listener) {
        // Keyed by child view id; a second listener for the same id replaces the first.
        inViewClickListeners.put(viewId, listener);
    }

    public void setOnInViewLongClickListener(int viewId, BaseRecyclerAdapter.OnInViewLongClickListener listener) {
        inViewLongClickListeners.put(viewId, listener);
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        // One header, five items, no footers and a load-more row give 7.
        return headers.size() + items.size() + footers.size() + (hasMoreView() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With one header, position 0 is the header, 1 to 5 map to itemViewType(0) to
        // itemViewType(4), and 6 is the load-more row.
        if (position < headers.size()) return spTypes.get(headers.get(position));
        position -= headers.size();
        if (position < items.size()) return itemViewType(position);
        position -= items.size();
        if (position < footers.size()) return spTypes.get(footers.get(position));
        return TYPE_MORE - moreState;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // -1000 and below are headers and footers; the next branch covers -10 to -999.
        if (viewType <= -1000) {
            view = spView(viewType).onCreateView(parent);
            // A header whose view is not there yet takes no room.
            if (view == null) view = new View(parent.getContext());
            // onCreateView may hand back the same instance each time, so it is detached from any
            // earlier parent before reuse.
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        } else if (viewType <= TYPE_MORE) {
            // For example -13 decodes to state 3 and so to errorLayout.
            int state = TYPE_MORE - viewType;
            int layout = state == MORE_NO_MORE ? noMoreLayout : state == MORE_ERROR ? errorLayout : moreLayout;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the error row returns to loading. pauseMore already cleared the
                    // loading flag, so the rebind asks for the page again.
                    if (moreState == MORE_ERROR) {
                        moreState = MORE_LOADING;
                        notifyDataSetChanged();
                    }
                }
            });
        }
        if (view != null) {
            // In a staggered grid these rows span every column.
            if (parent instanceof RecyclerView
                    && ((RecyclerView) parent).getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setFullSpan(true);
                view.setLayoutParams(params);
            }
            return new RecyclerItemHolder<Object>(view);
        }
        final RecyclerItemHolder holder = OnCreateViewHolder(parent, viewType);
        // A row that handles its own taps (an ad view) keeps them.
        if (!holder.itemView.hasOnClickListeners()) holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = dataPosition(holder);
                if (itemClickListener != null && position >= 0) itemClickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = dataPosition(holder);
                // The long press counts as handled only when a listener exists and returns true
                // for a data row.
                return itemLongClickListener != null && position >= 0 && itemLongClickListener.onItemLongClick(position);
            }
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        if (type <= -1000) {
            spView(type).onBindView(viewHolder.itemView);
        } else if (type <= TYPE_MORE) {
            // The loading flag makes repeated binds of the same row call onLoadMore only once
            // until data or a state change arrives.
            if (moreState == MORE_LOADING && !loading) {
                loading = true;
                loadMoreListener.onLoadMore();
            }
        } else {
            RecyclerItemHolder<T> holder = (RecyclerItemHolder<T>) viewHolder;
            // Subtracting the headers turns the adapter position into a data index.
            T item = items.get(position - headers.size());
            holder.bind(item);
            bindInViewListeners(holder);
        }
    }

    /**
     * Header positions give negative numbers and positions past the items give -1, so callers use
     * only values of zero or more.
     */
    private int dataPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition() - headers.size();
        return position < items.size() ? position : -1;
    }

    /**
     * Runs on every bind and replaces any listener left on the child by an earlier item; rows
     * without that child are skipped.
     */
    private void bindInViewListeners(final RecyclerItemHolder<T> holder) {
        for (int i = 0; i < inViewClickListeners.size(); i++) {
            final BaseRecyclerAdapter.OnInViewClickListener listener = inViewClickListeners.valueAt(i);
            View child = holder.itemView.findViewById(inViewClickListeners.keyAt(i));
            if (child == null) continue;
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = dataPosition(holder);
                    if (position >= 0) listener.onInViewClick(holder.itemView, v, position);
                }
            });
        }
        for (int i = 0; i < inViewLongClickListeners.size(); i++) {
            final BaseRecyclerAdapter.OnInViewLongClickListener listener = inViewLongClickListeners.valueAt(i);
            View child = holder.itemView.findViewById(inViewLongClickListeners.keyAt(i));
            if (child == null) continue;
            child.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = dataPosition(holder);
                    if (position >= 0) listener.onInViewLongClick(holder.itemView, v, position);
                    // Reports the press as handled only for data rows.
                    return position >= 0;
                }
            });
        }
    }

    /**
     * onCreateView may return null, which yields an empty row; onBindView runs on every bind of
     * that row.
     */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    public interface HeaderFooterCallback extends ItemView {
    }

    public interface ArrayItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemClickListener extends ArrayItemClickListener {
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
