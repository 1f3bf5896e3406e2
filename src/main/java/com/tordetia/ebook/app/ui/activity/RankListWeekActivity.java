package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookCityRankAdapter;
import com.tordetia.ebook.app.app.ApiUrls;

/**
 * One rank's books, best first, paged: AppHelper.openRankListWeek passes the "title", the gender
 * ("category": man or lady) and the rank tag ("type": hot, over, collect, commend, new, vote); the
 * week list of that rank comes from ApiUrls.getTopListUrl. Each row shows its place (the score
 * field of a rank row); a tap opens BookDetailActivity.
 */
public class RankListWeekActivity extends PagedBooksActivity {

    private String gender;
    private String rankType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        gender = intent.getStringExtra("category");
        rankType = intent.getStringExtra("type");
        init(R.layout.activity_rank_list_week, R.id.rank_list_week_toolbar, intent.getStringExtra("title"), new BookCityRankAdapter(this));
    }

    @Override
    protected String pageUrl(int index) {
        return ApiUrls.getTopListUrl(gender, rankType, "week", String.valueOf(index));
    }
}
