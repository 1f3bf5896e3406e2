package com.tordetia.ebook.app.ui.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.BookCategoryAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.contract.ClassifyView;
import com.tordetia.ebook.app.presenter.ClassifyPresenter;
import com.tordetia.ebook.app.ui.BaseListFragment;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of BookListCategoryActivity: the books of one category in one order ("hot", "new",
 * "vote" or "over"), paged from ApiUrls.getCategoryPageUrl. A pull reloads, the list end loads
 * the next page, a tap opens BookDetailActivity. With the categoryList ad on, the first page gets
 * an ad row (AppConstants.AD_BOOK_ID) third.
 */
public class BookListFragment extends BaseListFragment<Book>
        implements ClassifyView, RecyclerArrayAdapter.ArrayItemClickListener {

    private EasyRecyclerView recyclerView;
    private View emptyView;
    private LoadingView loadingView;
    private BookCategoryAdapter adapter;
    private ClassifyPresenter presenter;
    private String categoryId;
    private String type;
    private int page = 1;

    public static BookListFragment newInstance(String categoryId, String type) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        categoryId = getArguments().getString("categoryId");
        type = getArguments().getString("type");
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        emptyView = getView().findViewById(R.id.book_list_empty_txt);
        loadingView = (LoadingView) getView().findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                loadPage(1);
            }
        });
        adapter = new BookCategoryAdapter(getActivity());
        initRecyclerView(recyclerView, adapter, true, true);
        adapter.setOnItemClickListener(this);
        presenter = new ClassifyPresenter(this);
        loadPage(1);
    }

    private void loadPage(int index) {
        presenter.loadBooksPage(getActivity(), ApiUrls.getCategoryPageUrl(type, categoryId, String.valueOf(index)), index);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        loadPage(1);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        loadPage(page + 1);
    }

    @Override
    public void showLoading() {
        if (adapter.getCount() == 0) {
            loadingView.setType(LoadingView.LoadingState.loading);
        }
    }

    @Override
    public void showClassifies(List<Classify> classifies) {
    }

    @Override
    public void showBooksPage(List<Book> books, boolean refresh) {
        if (getView() == null) return;
        recyclerView.setRefreshing(false);
        if (books == null) {
            if (adapter.getCount() == 0) {
                loadingView.setType(LoadingView.LoadingState.failed);
            } else {
                adapter.pauseMore();
            }
            return;
        }
        loadingView.setType(LoadingView.LoadingState.success);
        if (refresh) {
            page = 1;
            adapter.clear();
            emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
            if (!books.isEmpty() && AdConfigManager.getInstance().isCategoryListShown()) {
                Book adBook = new Book();
                adBook.setId(AppConstants.AD_BOOK_ID);
                books = new ArrayList<>(books);
                books.add(Math.min(2, books.size()), adBook);
            }
        } else if (!books.isEmpty()) {
            page++;
        }
        if (books.isEmpty()) {
            adapter.stopMore();
        } else {
            adapter.addAll(books);
        }
    }

    @Override
    public void onItemClick(int position) {
        Book book = adapter.getItem(position);
        if (!AppConstants.AD_BOOK_ID.equals(book.getId())) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("book", book);
            ActivityNavigator.getInstance().startActivity(getActivity(), intent);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    protected void handleEvent(EventMessage event) {
    }
}
