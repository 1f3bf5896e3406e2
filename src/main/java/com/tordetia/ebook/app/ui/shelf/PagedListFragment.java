package com.tordetia.ebook.app.ui.shelf;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.ui.BaseListFragment;
import com.tordetia.ebook.app.ui.ListPager;
import com.tordetia.ebook.app.utils.EventMessage;

import java.util.List;

/**
 * Base of the paged list tabs (BookListFragment, BookElementFragment): the layout holds
 * easy_recyclerview, view_loadingview and the empty text emptyId. Once the view is made the
 * adapter comes from createAdapter and page 1 from loadPage; a pull reloads, the list end loads
 * the next page, a tap goes to onItemClick.
 */
public abstract class PagedListFragment<T> extends BaseListFragment<T> implements RecyclerArrayAdapter.ArrayItemClickListener {

    private final int layout;
    private final int emptyId;
    protected RecyclerArrayAdapter<T> adapter;
    private ListPager<T> pager;

    protected PagedListFragment(int layout, int emptyId) {
        this.layout = layout;
        this.emptyId = emptyId;
    }

    /** Gives the fragment its arguments, as name, value pairs. */
    public static <F extends Fragment> F withArgs(F fragment, String... pairs) {
        Bundle args = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            args.putString(pairs[i], pairs[i + 1]);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** Reads the arguments and makes the list's adapter. */
    protected abstract RecyclerArrayAdapter<T> createAdapter(Bundle args);

    /** Asks for page index of the list. */
    protected abstract void loadPage(int index);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = createAdapter(getArguments());
        pager = new ListPager<T>(getView(), emptyId, adapter) {
            @Override
            public void load(int index) {
                loadPage(index);
            }
        };
        initRecyclerView(pager.recyclerView, adapter, true, true);
        adapter.setOnItemClickListener(this);
        pager.load(1);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        pager.load(1);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        pager.loadMore();
    }

    public void showLoading() {
        pager.showLoading();
    }

    /** Shows a page that came (refresh = page 1; null = it failed), unless the view is gone. */
    protected void showPage(List<T> items, boolean refresh) {
        if (getView() == null) return;
        pager.show(items, refresh);
    }

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    protected void handleEvent(EventMessage event) {
    }
}
