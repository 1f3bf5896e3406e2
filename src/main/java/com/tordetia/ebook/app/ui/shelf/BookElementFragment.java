package com.tordetia.ebook.app.ui.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.ElementAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.contract.BookElementView;
import com.tordetia.ebook.app.presenter.BookElementPresenter;
import com.tordetia.ebook.app.ui.BaseListFragment;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * One page of the book lists (书单) for the reader's gender, in one order ("new", "commend" or
 * "collect"), paged from ApiUrls.getShudanListUrl through BookElementPresenter. ElementAdapter
 * draws the rows ("commend" with the recommend image). A pull reloads, the list end loads the
 * next page, a tap opens BookListDetailActivity.
 */
public class BookElementFragment extends BaseListFragment<BookElement>
        implements BookElementView, RecyclerArrayAdapter.ArrayItemClickListener {

    private EasyRecyclerView recyclerView;
    private View emptyView;
    private LoadingView loadingView;
    private ElementAdapter adapter;
    private BookElementPresenter presenter;
    private String type;
    private int page = 1;

    public static BookElementFragment newInstance(String type) {
        BookElementFragment fragment = new BookElementFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_element, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        type = getArguments().getString("type");
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        emptyView = getView().findViewById(R.id.element_empty_txt);
        loadingView = (LoadingView) getView().findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                presenter.loadElements(getActivity(), type, 1);
            }
        });
        adapter = new ElementAdapter(getActivity(), type);
        initRecyclerView(recyclerView, adapter, true, true);
        adapter.setOnItemClickListener(this);
        presenter = new BookElementPresenter(this);
        presenter.loadElements(getActivity(), type, 1);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        presenter.loadElements(getActivity(), type, 1);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        presenter.loadElements(getActivity(), type, page + 1);
    }

    @Override
    public void showLoading() {
        if (adapter.getCount() == 0) {
            loadingView.setType(LoadingView.LoadingState.loading);
        }
    }

    @Override
    public void showElements(List<BookElement> elements, boolean loadMore) {
        if (getView() == null) return;
        recyclerView.setRefreshing(false);
        if (elements == null) {
            if (adapter.getCount() == 0) {
                loadingView.setType(LoadingView.LoadingState.failed);
            } else {
                adapter.pauseMore();
            }
            return;
        }
        loadingView.setType(LoadingView.LoadingState.success);
        if (!loadMore) {
            page = 1;
            adapter.clear();
            emptyView.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (!elements.isEmpty()) {
            page++;
        }
        if (elements.isEmpty()) {
            adapter.stopMore();
        } else {
            adapter.addAll(elements);
        }
    }

    @Override
    public void showBooksPage(List<Book> books, boolean loadMore) {
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
        intent.putExtra("bookElement", adapter.getItem(position));
        ActivityNavigator.getInstance().navigate(getActivity(), intent);
    }

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    protected void handleEvent(EventMessage event) {
    }
}
