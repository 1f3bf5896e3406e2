package com.tordetia.ebook.app.ui.shelf;

import android.content.Intent;
import android.os.Bundle;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.ElementAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.contract.BookElementView;
import com.tordetia.ebook.app.presenter.BookElementPresenter;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;

import java.util.List;

/**
 * One page of the book lists (书单) for the reader's gender, in one order ("new", "commend" or
 * "collect"), paged from ApiUrls.getShudanListUrl through BookElementPresenter. ElementAdapter
 * draws the rows ("commend" with the recommend image). A pull reloads, the list end loads the
 * next page, a tap opens BookListDetailActivity.
 */
public class BookElementFragment extends PagedListFragment<BookElement> implements BookElementView {

    private final BookElementPresenter presenter = new BookElementPresenter(this);
    private String type;

    public BookElementFragment() {
        super(R.layout.fragment_book_element, R.id.element_empty_txt);
    }

    public static BookElementFragment newInstance(String type) {
        return withArgs(new BookElementFragment(), "type", type);
    }

    @Override
    protected RecyclerArrayAdapter<BookElement> createAdapter(Bundle args) {
        type = args.getString("type");
        return new ElementAdapter(getActivity(), type);
    }

    @Override
    protected void loadPage(int index) {
        presenter.loadElements(getActivity(), type, index);
    }

    @Override
    public void showElements(List<BookElement> elements, boolean loadMore) {
        showPage(elements, !loadMore);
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
}
