package com.tordetia.ebook.app.ui;

import android.view.View;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * The paging of a list screen whose root holds easy_recyclerview, view_loadingview and an empty
 * text: load asks for a page (a reload of the LoadingView asks for page 1 again), loadMore for the
 * one after the last page shown. show puts a page that came on the list: null means it failed
 * (told by the LoadingView while the list is empty, else by the "tap to retry" footer); page 1
 * (refresh) replaces the rows and shows the empty text if there are none; an empty page ends it.
 */
public abstract class ListPager<T> implements LoadingView.OnReloadListener {

    public final EasyRecyclerView recyclerView;
    public final LoadingView loadingView;
    private final View emptyView;
    private final RecyclerArrayAdapter<T> adapter;
    private int page = 1;

    public ListPager(View root, int emptyId, RecyclerArrayAdapter<T> adapter) {
        recyclerView = (EasyRecyclerView) root.findViewById(R.id.easy_recyclerview);
        loadingView = (LoadingView) root.findViewById(R.id.view_loadingview);
        emptyView = root.findViewById(emptyId);
        this.adapter = adapter;
        loadingView.setOnReloadListener(this);
    }

    /** Asks for page index of the list. */
    public abstract void load(int index);

    @Override
    public void onReload() {
        load(1);
    }

    public void loadMore() {
        load(page + 1);
    }

    public void showLoading() {
        if (adapter.getCount() == 0) {
            loadingView.setType(LoadingView.LoadingState.loading);
        }
    }

    public void show(List<T> items, boolean refresh) {
        recyclerView.setRefreshing(false);
        if (items == null) {
            if (adapter.getCount() == 0) {
                loadingView.setType(LoadingView.LoadingState.failed);
            } else {
                adapter.pauseMore();
            }
            return;
        }
        if (refresh) {
            adapter.clear();
        }
        add(items, refresh);
    }

    /** show without its failure and emptying part (BookSearchActivity does those itself). */
    public void add(List<T> items, boolean refresh) {
        loadingView.setType(LoadingView.LoadingState.success);
        if (refresh) {
            page = 1;
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (!items.isEmpty()) {
            page++;
        }
        if (items.isEmpty()) {
            adapter.stopMore();
        } else {
            adapter.addAll(items);
        }
    }
}
