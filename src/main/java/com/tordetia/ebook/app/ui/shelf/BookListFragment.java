/*
 * PagedListFragment handles paging and the list views; this class supplies the adapter, the page
 * loader and the ad row. The presenter calls back showBooksPage, which may add the ad row before
 * passing the page on to showPage.
 */
package com.tordetia.ebook.app.ui.shelf;

import android.content.Intent;
import android.os.Bundle;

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
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of BookListCategoryActivity: the books of one category in one order ("hot", "new",
 * "vote" or "over"), paged from ApiUrls.getCategoryPageUrl. A pull reloads, the list end loads
 * the next page, a tap opens BookDetailActivity. With the categoryList ad on, the first page gets
 * an ad row (AppConstants.AD_BOOK_ID) third.
 */
public class BookListFragment extends PagedListFragment<Book> implements ClassifyView {

    /**
     * Reports pages through showBooksPage; showClassifies is also part of ClassifyView.
     */
    private final ClassifyPresenter presenter = new ClassifyPresenter(this);
    private String categoryId;
    private String type;

    public BookListFragment() {
        super(R.layout.fragment_book_list, R.id.book_list_empty_txt);
    }

    public static BookListFragment newInstance(String categoryId, String type) {
        return withArgs(new BookListFragment(), "categoryId", categoryId, "type", type);
    }

    @Override
    protected RecyclerArrayAdapter<Book> createAdapter(Bundle args) {
        // loadPage builds its url from these two fields.
        categoryId = args.getString("categoryId");
        type = args.getString("type");
        return new BookCategoryAdapter(getActivity());
    }

    @Override
    protected void loadPage(int index) {
        // The page index goes into the url as text and is also passed on to the presenter.
        presenter.loadBooksPage(getActivity(), ApiUrls.getCategoryPageUrl(type, categoryId, String.valueOf(index)), index);
    }

    @Override
    public void showClassifies(List<Classify> classifies) {
    }

    @Override
    public void showBooksPage(List<Book> books, boolean refresh) {
        // Only a refreshed, non-empty first page gets the ad row, and only while the view exists
        // and the categoryList ad is on.
        if (refresh && books != null && !books.isEmpty() && getView() != null
                && AdConfigManager.getInstance().isCategoryListShown()) {
            Book adBook = new Book();
            adBook.setId(AppConstants.AD_BOOK_ID);
            // The ad row goes into a copy, leaving the presenter's list untouched.
            books = new ArrayList<>(books);
            // Five books put the ad at index 2, the third row; one book puts it at index 1, after
            // that book.
            books.add(Math.min(2, books.size()), adBook);
        }
        showPage(books, refresh);
    }

    @Override
    public void onItemClick(int position) {
        Book book = adapter.getItem(position);
        // Taps on the ad row open nothing.
        if (!AppConstants.AD_BOOK_ID.equals(book.getId())) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("book", book);
            ActivityNavigator.getInstance().startActivity(getActivity(), intent);
        }
    }
}
