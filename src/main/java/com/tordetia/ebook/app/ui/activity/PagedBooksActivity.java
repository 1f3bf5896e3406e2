/*
 * Shared paging logic for book lists. A subclass calls init with its layout and adapter and
 * supplies pageUrl, and every page request goes from the ListPager through
 * ClassifyPresenter.loadBooksPage with that URL. The ClassifyView callbacks showLoading and
 * showBooksPage are forwarded to the pager, and showClassifies is left empty. Refresh reloads page
 * 1, and load-more asks the pager for the next page.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.view.MenuItem;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.Classify;
import com.tordetia.ebook.app.contract.ClassifyView;
import com.tordetia.ebook.app.presenter.ClassifyPresenter;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.ui.ListPager;
import com.tordetia.ebook.app.utils.EventMessage;

import java.util.List;

/**
 * Base of the paged book lists of the rank page (BookRankListActivity, RankListWeekActivity):
 * init shows the layout (its toolbar, easy_recyclerview, view_loadingview and book_list_empty_txt)
 * and loads page 1 from pageUrl; a pull reloads, the list end loads the next page, a tap opens
 * BookDetailActivity.
 */
public abstract class PagedBooksActivity extends BaseRVActivity<Book> implements ClassifyView {

    private RecyclerArrayAdapter<Book> adapter;
    private ListPager<Book> pager;
    private ClassifyPresenter presenter;

    /** The address of page index of this list. */
    protected abstract String pageUrl(int index);

    protected void init(int layout, int toolbarId, String title, RecyclerArrayAdapter<Book> adapter) {
        setContentView(layout);
        initTopBarOnlyTitle(toolbarId, title);
        this.adapter = adapter;
        // The pager is given the decor view of the layout just set and the id of its empty text,
        // and its load builds each request from pageUrl.
        pager = new ListPager<Book>(getWindow().getDecorView(), R.id.book_list_empty_txt, adapter) {
            @Override
            public void load(int index) {
                presenter.loadBooksPage(PagedBooksActivity.this, pageUrl(index), index);
            }
        };
        initAdapter(pager.recyclerView, adapter, true, true);
        // presenter is assigned after the pager is built but before pager.load(1); load reads the
        // field when it runs, so moving the first load above this line would hit a null presenter.
        presenter = new ClassifyPresenter(this);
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

    @Override
    public void showLoading() {
        pager.showLoading();
    }

    @Override
    public void showClassifies(List<Classify> classifies) {
    }

    @Override
    public void showBooksPage(List<Book> books, boolean refresh) {
        pager.show(books, refresh);
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, BookDetailActivity.class);
        // The item comes from the adapter passed to init, so position must index that adapter.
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
