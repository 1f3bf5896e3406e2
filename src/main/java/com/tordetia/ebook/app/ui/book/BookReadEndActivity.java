/*
 * Shows the screen reached after finishing a book. It has a three-column grid of recommended
 * books, a header with a banner ad slot, a book-list card and a recommendation link, and an
 * optional footer of native ad placeholders. onCreate picks a day or night layout and then runs
 * initViews, initBookAdapter and loadBannerAd in that order, since each step uses views made by
 * the step before. A background request fills the card and the grid on the main thread and then
 * shows the read-end ad. Buttons and the volume-up key leave the screen, and onDestroy tears down
 * every ad view.
 */
package com.tordetia.ebook.app.ui.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdBannerView;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.ReadEndAdManager;
import com.tordetia.ebook.app.adapter.BookGridAdapter;
import com.tordetia.ebook.app.adapter.NativeAdListAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;
import com.tordetia.ebook.app.ui.activity.MainActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.FullyLinearLayoutManager;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid taps arrive in onItemClick through the ArrayItemClickListener interface.
 */
public class BookReadEndActivity extends BaseRVActivity<Book> implements RecyclerArrayAdapter.ArrayItemClickListener {
    private EasyRecyclerView recyclerView;
    private BookGridAdapter adapter;
    private View headerView;
    private LinearLayout bookListLayout;
    private TextView bookListName;
    private ImageView bookListImage;
    private TextView bookListDesc;

    private View adViewLayout;
    private AdBannerView adBannerView;

    /**
     * An ad placeholder book, created only when the cover-last ad is enabled; it stays null
     * otherwise, and showBookList then inserts nothing.
     */
    private Book insertedBook;

    /**
     * The native list is built in initNativeAds and destroyed in onDestroy.
     */
    private RecyclerView nativeRecyclerView;
    private NativeAdListAdapter nativeAdAdapter;

    /**
     * Only close code 41 is handled: it hides the banner slot, records bannerReadOverClosed in
     * AdConfigManager and destroys the banner view, while other codes are ignored.
     */
    private AdConfigManager.AdCloseListener adListener = new AdConfigManager.AdCloseListener() {

        @Override
        public void onClosed(int closeCode) {
            switch (closeCode) {
                case 41:
                    adViewLayout.setVisibility(View.GONE);
                    AdConfigManager.getInstance().bannerReadOverClosed = true;
                    if (adBannerView != null) {
                        adBannerView.destroy();
                    }

                    break;
            }

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Either night mode or the eye-shield preference selects the night layout.
        boolean nightMode = PreferenceHelper.getInstance().getBoolean("nightMode", false);
        boolean eyeShieldMode = PreferenceHelper.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false);

        if (nightMode || eyeShieldMode) {
            // The local night mode is set before super.onCreate, and the matching layout is
            // inflated after it.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_readend_night);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_readend);
        }

        initViews();
        initBookAdapter();
        loadBannerAd();
    }

    private void initViews() {
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        recyclerView.setAutoAddItem(false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        // The header is inflated without a parent and kept in headerView; its ad slot and
        // book-list views are looked up here because the adapter header callback and loadBannerAd
        // use them later.
        headerView = View.inflate(this, R.layout.include_read_end_header_view, null);
        this.adViewLayout = headerView.findViewById(R.id.adview_layout);
        bookListLayout = (LinearLayout) headerView.findViewById(R.id.booklist_layout);
        bookListName = (TextView) headerView.findViewById(R.id.item_book_city_blist_name);
        bookListImage = (ImageView) headerView.findViewById(R.id.item_book_city_blist_image);
        bookListDesc = (TextView) headerView.findViewById(R.id.item_book_city_blist_desc);

        findViewById(R.id.read_end_back).setOnClickListener(clickListener);
        findViewById(R.id.read_end_search).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookshelf_bt).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookcity_bt).setOnClickListener(clickListener);
        // The recommend link lives in the header, so it is looked up on headerView instead of the
        // activity layout.
        headerView.findViewById(R.id.read_end_recomment).setOnClickListener(clickListener);
    }

    private void initBookAdapter() {
        adapter = new BookGridAdapter(this);
        // The placeholder's only content is its id; onItemClick recognises READ_END_AD_BOOK_ID and
        // ignores taps on it.
        if (AdConfigManager.getInstance().isCoverLastShown()) {// ad placeholder inserted into the book grid
            insertedBook = new Book();
            insertedBook.setId(AppConstants.READ_END_AD_BOOK_ID);
        }

        // loadBookList runs asynchronously, and its onPostExecute cannot run on the main thread
        // until this method returns, so the header and footer below are registered before any
        // books are added.
        initAdapter(recyclerView, adapter, false, false);
        loadBookList();

        adapter.addHeader(new RecyclerArrayAdapter.HeaderFooterCallback() {

            @Override
            public void onBindView(View view) {
            }

            @Override
            public View onCreateView(ViewGroup parent) {
                // Returns the same headerView every time instead of inflating a new one.
                return headerView;
            }
        });

        initNativeAds();

        adapter.setOnItemClickListener(this);
    }



    /**
     * Builds a footer list of up to three native ad placeholders in slot order 1, 2, 3; the footer
     * is attached to the grid only if at least one slot is enabled.
     */
    private void initNativeAds() {
        View nativeLayout = View.inflate(this, R.layout.include_native_adlist_layout, null);
        nativeRecyclerView = (RecyclerView) nativeLayout.findViewById(R.id.include_native_recyclerView);

        // Sets margins of 10 dp on the left and the right, converted to pixels by DensityUtils.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.leftMargin = DensityUtils.dp2px(10);
        lparams.rightMargin = DensityUtils.dp2px(10);
        nativeRecyclerView.setLayoutParams(lparams);

        nativeRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        nativeRecyclerView.setHasFixedSize(true);
        nativeAdAdapter = new NativeAdListAdapter(this);
        // each enabled slot adds a placeholder item to the native ad list
        if (AdConfigManager.getInstance().isBinfoLast1Shown()) {
            Book book = new Book();
            book.setId(AppConstants.NATIVE_AD_BOOK_ID_1);
            nativeAdAdapter.add(book);
        }
        if (AdConfigManager.getInstance().isBinfoLast2Shown()) {
            Book book = new Book();
            book.setId(AppConstants.NATIVE_AD_BOOK_ID_2);
            nativeAdAdapter.add(book);
        }
        if (AdConfigManager.getInstance().isBinfoLast3Shown()) {
            Book book = new Book();
            book.setId(AppConstants.NATIVE_AD_BOOK_ID_3);
            nativeAdAdapter.add(book);
        }

        if (nativeAdAdapter.getCount() > 0) {
            nativeRecyclerView.setAdapter(nativeAdAdapter);
            adapter.addFooter(new RecyclerArrayAdapter.HeaderFooterCallback() {

                @Override
                public void onBindView(View view) {
                }

                @Override
                public View onCreateView(ViewGroup parent) {
                    return nativeLayout;
                }
            });

        }


    }

    private void loadBookList() {

        // Uses THREAD_POOL_EXECUTOR, not the default serial executor, so the request does not
        // queue behind other AsyncTasks.
        new AsyncTask<Void, Void, List<Book>>() {

            // Written on the worker thread in requestBookList and read on the main thread in
            // showBookList, which AsyncTask runs after doInBackground returns.
            private JSONObject bookList;

            @Override
            protected List<Book> doInBackground(Void... params) {

                return requestBookList(params);

            }

            @Override
            protected void onPostExecute(List<Book> result) {
                showBookList(result);
            }

            protected List<Book> requestBookList(Void... params) {
                JSONObject jsonResult;
                try {
                    String requestUrl = ApiUrls.getRecommendPageUrl();
                    jsonResult = HttpRequests.getJsonCached(requestUrl, true, true);

                    if (jsonResult != null) {
                        // The expected shape is data[0].BookList for the book-list card and
                        // data[1].Books for the grid; when the second element is missing, the card
                        // is still set but the method returns null.
                        JSONArray dataArray = jsonResult.optJSONArray("data");
                        if (dataArray != null && dataArray.length() > 0) {
                            JSONObject jsonObjectItem = dataArray.optJSONObject(0);
                            if (jsonObjectItem != null) {
                                bookList = jsonObjectItem.optJSONObject("BookList");
                            }
                            jsonObjectItem = dataArray.optJSONObject(1);
                            if (jsonObjectItem != null) {
                                JSONArray datas = jsonObjectItem.optJSONArray("Books");
                                return GsonDataHelper.formClassListToBook(datas);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null on any failure or missing data; showBookList then leaves the grid empty but
                // still fills the card if it was parsed, and it still shows the read-end ad.
                return null;
            }

            protected void showBookList(List<Book> datas) {
                super.onPostExecute(datas);
                try {
                    if (bookList != null) {
                        try {
                            bookListLayout.setVisibility(View.VISIBLE);
                            // listId and title are captured as finals for the click listener,
                            // which passes them to BookListDetailActivity inside a BookElement.
                            final String listId = bookList.optString("ListId");
                            final String title = bookList.optString("Title");
                            bookListName.setText(title);

                            CoverLoader.loadCover(bookList.optString("ImgUrl"), bookListImage);
                            bookListImage.setOnClickListener(new OnSingleClickListener() {

                                @Override
                                protected void onSingleClick(View v) {
                                    Intent intent = new Intent(BookReadEndActivity.this, BookListDetailActivity.class);
                                    BookElement bookElement = new BookElement();
                                    bookElement.setListId(listId);
                                    bookElement.setTitle(title);
                                    intent.putExtra("bookElement", bookElement);
                                    ActivityNavigator.getInstance().startActivity(BookReadEndActivity.this, intent);
                                }
                            });
                            if (bookListDesc != null) {
                                bookListDesc.setText(bookList.optString("Description"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (datas != null) {
                        // The placeholder goes in at index 1, so books A, B, C become A,
                        // placeholder, B, C; an empty list gets no placeholder.
                        if (datas.size() > 0 && insertedBook != null) {
                            datas.add(1, insertedBook);
                        }
                        adapter.addAll(datas);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the grid is filled, and also when the request failed or threw.
                showReadEndAd();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Shows the banner only when the read-over slot is enabled and its config exists; the header
     * slot is sized to AdConfigManager's ad height and made visible only if loadAd reports
     * success.
     */
    private void loadBannerAd() {
        if (AdConfigManager.getInstance().isBannerReadOverShown()) {
            JSONObject jobject = AdConfigManager.getInstance().getBannerReadOver();
            if (jobject != null) {
                // Reuses an existing banner view instead of creating another one.
                if (adBannerView == null) {
                    adBannerView = new AdBannerView();
                }
                if (adBannerView.loadAd(adViewLayout, BookReadEndActivity.this, jobject, adListener)) {
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getAdHeight());
                    lparams.rightMargin = DensityUtils.dp2px(10);
                    adViewLayout.setLayoutParams(lparams);
                    adViewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void showReadEndAd() {
        ReadEndAdManager.getInstance().showReadEndAd(this);
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onEventCallback(EventMessage msg) {
    }

    /**
     * Volume up finishes the screen on its first press only (repeat count 0). Volume down is
     * consumed and does nothing, so neither key reaches the default volume handling, while all
     * other keys do.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getRepeatCount() == 0) {
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getRepeatCount() == 0) {
                finish();
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key-up of both volume keys is consumed as well, matching onKeyDown.
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.read_end_back:
                    finish();
                    break;
                case R.id.read_end_search:
                    ImmersiveHelper.openSearch(BookReadEndActivity.this);
                    break;
                // Both MainActivity buttons pass a type extra, 1001 for the shelf and 1002 for the
                // book city, then close this screen and post a shelf refresh event.
                case R.id.book_readend_to_bookshelf_bt:
                    Intent shelfIntent = new Intent(BookReadEndActivity.this, MainActivity.class);
                    shelfIntent.putExtra("type", 1001);
                    startActivity(shelfIntent);

                    finish();
                    notifyShelfRefresh();
                    break;
                case R.id.book_readend_to_bookcity_bt:
                    Intent intent = new Intent(BookReadEndActivity.this, MainActivity.class);
                    intent.putExtra("type", 1002);
                    startActivity(intent);

                    finish();
                    notifyShelfRefresh();
                    break;
                case R.id.read_end_recomment:
                    String tab = ResourceUtils.getString(BookReadEndActivity.this, R.string.rank_category_recommend);
                    // Gender is "lady" unless BookManager reports male.
                    String gender = !BookManager.getInstance().isMale() ? "lady" : "man";
                    String flag = "commend";
                    AppHelper.openRankListWeek(BookReadEndActivity.this, tab, gender, flag);
                    break;
            }
        }
    };

    /**
     * Ads inside the grid adapter are resumed and paused together with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.resumeAds();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pauseAds();
        }
    }

    /**
     * Resets the read-end ad manager, pauses grid ads, destroys the native list and the banner,
     * and turns ImmersiveHelper.immersiveEnabled off.
     */
    @Override
    protected void onDestroy() {
        ReadEndAdManager.getInstance().reset();
        super.onDestroy();
        if (adapter != null) {
            adapter.pauseAds();
        }
        if (nativeAdAdapter != null) {
            nativeAdAdapter.destroy();
        }
        if (adBannerView != null) {
            adBannerView.destroy();
        }
        ImmersiveHelper.immersiveEnabled = false;
    }

    @Override
    public void onItemClick(int position) {
        // The item at this position is passed as the "book" extra; the inserted ad placeholder
        // opens nothing.
        Book book = adapter.getItem(position);
        if (AppConstants.READ_END_AD_BOOK_ID.equals(book.getId())) {
            return;
        }
        Intent intent = new Intent(BookReadEndActivity.this, BookDetailActivity.class);
        intent.putExtra("book", book);
        ActivityNavigator.getInstance().startActivity(BookReadEndActivity.this, intent);
    }

    /**
     * Posts an EventMessage tagged "refresh_shelf_book" on the default EventBus; the shelf and
     * book-city buttons call it right after finish().
     */
    private void notifyShelfRefresh() {
        EventMessage message = new EventMessage<>();
        message.setTag("refresh_shelf_book");
        EventBus.getDefault().post(message);
    }
}
