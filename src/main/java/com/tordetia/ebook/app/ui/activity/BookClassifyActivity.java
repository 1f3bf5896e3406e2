/*
 * Shows the category list from one request. onCreate builds a ListPager over the window and asks
 * it for page 1. The presenter answers through showLoading and showClassifies, and ListPager turns
 * these into the loading, failed, empty or filled state of the screen.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookClassifyAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.contract.ClassifyView;
import com.tordetia.ebook.app.presenter.ClassifyPresenter;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.ui.ListPager;
import com.tordetia.ebook.app.utils.EventMessage;

import java.util.List;

/**
 * Every category of the reader's gender with its book count (ApiUrls.getBookCategoryUrl), reached
 * from the book city's category row. A tap opens the category's books in BookListCategoryActivity
 * with the extras the row's tabs pass ("title", "categoryId").
 */
public class BookClassifyActivity extends BaseRVActivity<Classify> implements ClassifyView {

    private final ClassifyPresenter presenter = new ClassifyPresenter(this);
    private BookClassifyAdapter adapter;
    private ListPager<Classify> pager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_rank_list);
        initTopBarOnlyTitle(R.id.book_rank_list_toolbar, R.string.book_classify_txt);
        adapter = new BookClassifyAdapter(this);
        // The index is ignored, so each call fetches the whole category list again. Refresh and
        // load-more are turned off below, so only the first load and a LoadingView reload after a
        // failure reach it.
        pager = new ListPager<Classify>(getWindow().getDecorView(), R.id.book_list_empty_txt, adapter) {
            @Override
            public void load(int index) {
                presenter.loadClassifies(BookClassifyActivity.this, ApiUrls.getBookCategoryUrl());
            }
        };
        initAdapter(pager.recyclerView, adapter, false, false);
        pager.load(1);
    }

    @Override
    public void showLoading() {
        // The loading state only shows while the adapter has no rows, so a reload over a filled
        // list keeps the rows visible.
        pager.showLoading();
    }

    @Override
    public void showClassifies(List<Classify> classifies) {
        // The list is always treated as page 1, so the rows are replaced. An empty list shows the
        // empty text, and null shows the LoadingView's failed state while no rows are shown.
        pager.show(classifies, true);
    }

    @Override
    public void showBooksPage(List<Book> books, boolean refresh) {
    }

    @Override
    public void onItemClick(int position) {
        // position indexes the adapter's rows, so the Classify sent on is the row that was tapped.
        Classify classify = adapter.getItem(position);
        Intent intent = new Intent(this, BookListCategoryActivity.class);
        intent.putExtra("title", classify.getName());
        intent.putExtra("categoryId", classify.getId());
        ActivityNavigator.getInstance().navigate(this, intent);
    }

    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        // With 0, NoBackBaseActivity inflates no menu; the back arrow still works through
        // BaseActivity.
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
