package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookCityRankAdapter;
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
 * One rank's books, best first, paged: AppHelper.openRankListWeek passes the "title", the gender
 * ("category": man or lady) and the rank tag ("type": hot, over, collect, commend, new, vote); the
 * week list of that rank comes from ApiUrls.getTopListUrl. Each row shows its place (the score
 * field of a rank row); a tap opens BookDetailActivity.
 */
public class RankListWeekActivity extends BaseRVActivity<Book> implements ClassifyView {

    private EasyRecyclerView recyclerView;
    private BookCityRankAdapter adapter;
    private LoadingView loadingView;
    private View emptyView;
    private ClassifyPresenter presenter;
    private String gender;
    private String rankType;
    private int page = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_list_week);
        Intent intent = getIntent();
        gender = intent.getStringExtra("category");
        rankType = intent.getStringExtra("type");
        initTopBarOnlyTitle(R.id.rank_list_week_toolbar, intent.getStringExtra("title"));
        emptyView = findViewById(R.id.book_list_empty_txt);
        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                loadPage(1);
            }
        });
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        adapter = new BookCityRankAdapter(this);
        initAdapter(recyclerView, adapter, true, true);
        presenter = new ClassifyPresenter(this);
        loadPage(1);
    }

    private void loadPage(int index) {
        presenter.loadBooksPage(this, ApiUrls.getTopListUrl(gender, rankType, "week", String.valueOf(index)), index);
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
