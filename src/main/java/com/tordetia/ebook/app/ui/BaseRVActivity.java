package com.tordetia.ebook.app.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

/**
 * Base of the list screens. initAdapter puts the adapter on the EasyRecyclerView (with a vertical
 * list layout unless one is set) and takes its item clicks to onItemClick; with the flags set,
 * a pull calls onRefresh and reaching the list end calls onLoadMore.
 */
public abstract class BaseRVActivity<T> extends BaseActivity implements RecyclerArrayAdapter.ArrayItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, RecyclerArrayAdapter.OnLoadMoreListener {
    private EasyRecyclerView listView;
    private RecyclerArrayAdapter<T> listAdapter;

    protected void initAdapter(EasyRecyclerView view, RecyclerArrayAdapter<T> adapter, boolean refreshEnabled, boolean loadMoreEnabled) {
        listView = view;
        listAdapter = adapter;
        view.getLayoutManager(this);
        view.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        if (refreshEnabled) view.setRefreshListener(this);
        if (loadMoreEnabled) {
            adapter.setMore(R.layout.view_easyrv_more, R.layout.view_easyrv_nomore, R.layout.view_easyrv_error, this);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    /** Ends the refresh and turns the load-more footer into a "failed, tap to retry" one. */
    protected void loaddingError() {
        listView.setRefreshing(false);
        listAdapter.pauseMore();
    }
}
