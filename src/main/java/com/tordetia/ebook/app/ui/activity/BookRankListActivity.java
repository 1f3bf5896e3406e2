package com.tordetia.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookClassifyListAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Classify;

/**
 * The books of one "more" rank of the rank page, paged: the "Classify" extra names the rank (its
 * id and name) and the list it came from (categoryType 19 = the man list, 20 = the lady list),
 * whose books come from ApiUrls.getTopMoreManListUrl / getTopMoreLadyListUrl. A tap opens
 * BookDetailActivity.
 */
public class BookRankListActivity extends PagedBooksActivity {

    private Classify classify;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classify = (Classify) getIntent().getSerializableExtra("Classify");
        init(R.layout.activity_book_rank_list, R.id.book_rank_list_toolbar, classify.getName(), new BookClassifyListAdapter(this));
    }

    @Override
    protected String pageUrl(int index) {
        return classify.getCategoryType() == 20
                ? ApiUrls.getTopMoreLadyListUrl(classify.getId(), String.valueOf(index))
                : ApiUrls.getTopMoreManListUrl(classify.getId(), String.valueOf(index));
    }
}
