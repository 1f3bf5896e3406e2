package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookClassifyListAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.contract.ClassifyView;
import com.tordetia.ebook.app.presenter.ClassifyPresenter;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * The books of one "more" rank of the rank page, paged: the "Classify" extra names the rank (its
 * id and name) and the list it came from (categoryType 19 = the man list, 20 = the lady list),
 * whose books come from ApiUrls.getTopMoreManListUrl / getTopMoreLadyListUrl. A tap opens
 * BookDetailActivity.
 */
public class BookRankListActivity extends BaseRVActivity<Book> implements ClassifyView {

    private EasyRecyclerView recyclerView;
    private BookClassifyListAdapter adapter;
    private LoadingView loadingView;
    private View emptyView;
    private ClassifyPresenter presenter;
    private Classify classify;
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_rank_list);
        Intent intent = getIntent();
        classify = (Classify) intent.getSerializableExtra("Classify");
        initTopBarOnlyTitle(R.id.book_rank_list_toolbar, classify.getName());
        emptyView = findViewById(R.id.book_list_empty_txt);
        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                loadPage(1);
            }
        });
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        adapter = new BookClassifyListAdapter(this);
        initAdapter(recyclerView, adapter, true, true);
        presenter = new ClassifyPresenter(this);
        loadPage(1);
    }

    private void loadPage(int index) {
        String url = classify.getCategoryType() == 20
                ? ApiUrls.getTopMoreLadyListUrl(classify.getId(), String.valueOf(index))
                : ApiUrls.getTopMoreManListUrl(classify.getId(), String.valueOf(index));
        presenter.loadBooksPage(this, url, index);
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
        recyclerView.setRefreshing(false);
        if (books == null) {
            if (adapter.getCount() == 0) {
                loadingView.setType(LoadingView.LoadingState.failed);
            } else {
                loaddingError();
            }
            return;
        }
        loadingView.setType(LoadingView.LoadingState.success);
        if (refresh) {
            page = 1;
            adapter.clear();
            emptyView.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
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
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("book", adapter.getItem(position));
        ActivityNavigator.getInstance().startActivity(this, intent);
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
