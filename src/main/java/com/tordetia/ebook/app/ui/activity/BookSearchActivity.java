/*
 * initViews sends the keyboard's search key, the search button and taps on hot keywords and
 * history into search(). The presenter gets this activity as its SearchView and answers the loads
 * started in onCreate through showHistory, showHotKeywords and showPlatforms. search() either
 * opens the browser or stores the keyword and asks the presenter for page 1. Later, onLoadMore
 * asks the pager for more, and the pager's load(index) searches again with the stored keyword.
 * showLoading swaps the keyword panel for the result panel, and showResults feeds pages into the
 * pager. The fields keyword and platformIndex are the state these paths share.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.BookClassifyListAdapter;
import com.tordetia.ebook.app.adapter.SearchHistoryAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.SearchPlatform;
import com.tordetia.ebook.app.contract.SearchView;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.presenter.SearchPresenter;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.ui.ListPager;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.KeyboardUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.SearchPlatformPopup;

import java.net.URLEncoder;
import java.util.List;

/**
 * The search screen (ImmersiveHelper.openSearch). Before a search it shows the hot keywords
 * (refreshed through ShareManager.refreshHotSearch, which posts REFRESH_SEARCH_HOT_KEY) and the
 * search history with its clear button; a keyword tap searches it. An empty keyword is refused.
 * The first search platform is this app's own search: its results, 10 books a page, open
 * BookDetailActivity when tapped. Another platform chosen in the platform popup searches the
 * site through Baidu in the in-app browser. Back from the results returns to the keywords.
 */
public class BookSearchActivity extends BaseRVActivity<Book> implements SearchView {

    private EditText inputEt;
    private TextView platformTxt;
    private View keywordLayout;
    private View resultLayout;
    private View resultEmptyTxt;
    private View hotTitleTxt;
    private View historyEmptyTxt;
    private BookClassifyListAdapter adapter;
    private ListPager<Book> pager;
    private SearchHistoryAdapter hotAdapter;
    private SearchHistoryAdapter historyAdapter;
    private SearchPresenter presenter;
    private List<SearchPlatform> platforms;
    private SearchPlatformPopup platformPopup;
    /**
     * Index into platforms of the chosen platform. 0 searches in the app; any higher index sends
     * the keyword to the browser. showPlatforms resets it to 0 and the popup sets it on a tap.
     */
    private int platformIndex;
    /**
     * Trimmed keyword of the latest in-app search. Browser searches never set it. The pager's load
     * and the stale-page check in showResults both read it.
     */
    private String keyword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_search);
        initTopBarOnlyTitle(R.id.search_toolbar, "");
        initViews();
        presenter = new SearchPresenter(this);
        presenter.loadHistory();
        presenter.loadHotKeywords();
        presenter.loadPlatforms();
        // The hot keywords requested two lines up are shown from what is at hand now. When this
        // refresh ends, onEventCallback loads them a second time.
        ShareManager.getInstance().refreshHotSearch();
    }

    private void initViews() {
        inputEt = (EditText) findViewById(R.id.search_input_et);
        inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is taken here. Returning false for any other
                // action leaves it to the EditText's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(inputEt.getText().toString());
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(inputEt.getText().toString());
            }
        });
        platformTxt = (TextView) findViewById(R.id.search_platform_txt);
        platformTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlatformPopup();
            }
        });

        keywordLayout = findViewById(R.id.search_keyword_layout);
        hotTitleTxt = findViewById(R.id.search_hot_title_txt);
        RecyclerView hotRecyclerView = (RecyclerView) findViewById(R.id.search_hot_recyclerview);
        // Hot keywords sit in two columns; the history below is a single column.
        hotRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        hotAdapter = new SearchHistoryAdapter(this);
        hotRecyclerView.setAdapter(hotAdapter);
        hotAdapter.setOnItemClickListener(new RecyclerArrayAdapter.ArrayItemClickListener() {
            @Override
            public void onItemClick(int position) {
                search(hotAdapter.getItem(position));
            }
        });

        historyEmptyTxt = findViewById(R.id.search_history_empty_txt);
        RecyclerView historyRecyclerView = (RecyclerView) findViewById(R.id.search_history_recyclerview);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new SearchHistoryAdapter(this);
        historyRecyclerView.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(new RecyclerArrayAdapter.ArrayItemClickListener() {
            @Override
            public void onItemClick(int position) {
                search(historyAdapter.getItem(position));
            }
        });
        findViewById(R.id.search_history_clear_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearHistory();
            }
        });

        resultLayout = findViewById(R.id.search_result_layout);
        resultEmptyTxt = findViewById(R.id.search_result_empty_txt);
        adapter = new BookClassifyListAdapter(this);
        // Pages after the first come through this load(index). It reads the keyword field rather
        // than the input box, so editing the box without searching does not change what later
        // pages fetch.
        pager = new ListPager<Book>(getWindow().getDecorView(), R.id.search_result_empty_txt, adapter) {
            @Override
            public void load(int index) {
                presenter.search(BookSearchActivity.this, keyword, index);
            }
        };
        initAdapter(pager.recyclerView, adapter, false, true);
    }

    private void search(String text) {
        // The text is trimmed before the empty check, so input of only spaces such as "   "
        // becomes "" and is refused with the toast.
        String key = text.trim();
        if (TextUtils.isEmpty(key)) {
            ToastUtils.show(this, R.string.search_input_empty_txt);
            return;
        }
        // A tapped hot or history keyword is written into the box too, with the cursor put after
        // its last character.
        inputEt.setText(key);
        inputEt.setSelection(key.length());
        KeyboardUtils.hideKeyboard(this);
        // For a browser platform the keyword is URL-encoded as UTF-8, so "a b" becomes "a+b". If
        // encoding throws, the unencoded key is sent. This branch returns before keyword is set,
        // so the in-app result list is left as it was.
        if (platformIndex > 0) {
            try {
                key = URLEncoder.encode(key, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            WebViewActivity.start(this, ApiUrls.getBaiduSearchUrl(key, "0", ShareManager.getInstance().getBdznKey()));
            return;
        }
        // Set before the request so that results for this keyword pass the equality check in
        // showResults, while late pages of an older keyword are dropped.
        keyword = key;
        presenter.search(this, key, 1);
    }

    private void showPlatformPopup() {
        // Until showPlatforms has delivered the list, a tap on the platform label does nothing.
        if (platforms == null) return;
        // The popup is built on the first tap only and then reused.
        if (platformPopup == null) {
            platformPopup = new SearchPlatformPopup(this, platforms, new RecyclerArrayAdapter.ArrayItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    platformIndex = position;
                    platformTxt.setText(platforms.get(position).getSename());
                    platformPopup.dismiss();
                }
            });
        }
        platformPopup.showAsDropDown(platformTxt);
    }

    @Override
    public void showLoading() {
        keywordLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultEmptyTxt.setVisibility(View.GONE);
        // The previous search's books are cleared here, so a new search never shows old rows under
        // its loading state.
        adapter.clear();
        pager.loadingView.setType(LoadingView.LoadingState.loading);
    }

    @Override
    public void showResults(String keyword, List<Book> results, boolean refresh) {
        // A page of an earlier search that comes late is dropped.
        if (!keyword.equals(this.keyword)) return;
        // A null list means the request failed. For the first page (refresh) the loading view
        // shows the failed state; for a later page the base class's load-more error is shown
        // instead.
        if (results == null) {
            if (refresh) {
                pager.loadingView.setType(LoadingView.LoadingState.failed);
            } else {
                loaddingError();
            }
            return;
        }
        pager.add(results, refresh);
    }

    @Override
    public void showHotKeywords(List<String> keywords) {
        hotAdapter.clear();
        hotAdapter.addAll(keywords);
        // The hot title is hidden while there are no hot keywords.
        hotTitleTxt.setVisibility(keywords.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showHistory(List<String> history) {
        historyAdapter.clear();
        historyAdapter.addAll(history);
        // The empty-history text is shown only when the list is empty, in place of the missing
        // rows.
        historyEmptyTxt.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPlatforms(List<SearchPlatform> platforms) {
        this.platforms = platforms;
        // Each new platform list switches back to the first platform, the in-app search, and puts
        // its name on the label.
        platformIndex = 0;
        platformTxt.setText(platforms.get(0).getSename());
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // The pager picks the next page index and calls load(index) above, which searches with the
        // stored keyword.
        pager.loadMore();
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, BookDetailActivity.class);
        // The tapped Book goes to the detail screen as the "book" extra.
        intent.putExtra("book", adapter.getItem(position));
        ActivityNavigator.getInstance().startActivity(this, intent);
    }

    @Override
    public void onBackPressed() {
        // While results are visible, back only returns to the keyword panel. The results stay in
        // the adapter until the next showLoading clears them.
        if (resultLayout.getVisibility() == View.VISIBLE) {
            resultLayout.setVisibility(View.GONE);
            keywordLayout.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onEventCallback(EventMessage event) {
        // Any other event action is ignored.
        if ("REFRESH_SEARCH_HOT_KEY".equals(event.getAction())) {
            presenter.loadHotKeywords();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
