/*
 * Shows one book list, passed in as a serialized BookElement: a header with its cover, title, book
 * count, date, intro, banner ad and first comment, followed by the list's books in a recycler.
 * onCreate binds the header and calls loadDetail. loadDetail fetches the list JSON on a background
 * AsyncTask, caches the list-level fields (cover, title, forMan, description, addTime, bookCount)
 * in activity fields, then fills the header and adapter on the UI thread. Binding the header also
 * requests the banner ad and the comments through CommentPresenter, which answers through the
 * CommentView callbacks. collect reuses the cached fields to mirror a collected list in a local
 * LitePal table, so it depends on loadDetail having finished.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdBannerView;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.BookListAdapter;
import com.tordetia.ebook.app.adapter.CommentAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.CommentItem;
import com.tordetia.ebook.app.contract.CommentView;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.presenter.CommentPresenter;
import com.tordetia.ebook.app.ui.BaseRVActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.TimeUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.BookImageView;
import com.tordetia.ebook.app.widget.ExpandableTextView;
import com.tordetia.ebook.app.widget.FullyLinearLayoutManager;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.decoration.DividerItemDecoration;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookListDetailActivity extends BaseRVActivity<Book> implements CommentView {
    /**
     * Stays null until loadDetail copies it from bookElement; the recommend and collect clicks are
     * skipped while it is empty.
     */
    private String listId;
    /**
     * Rebuilt on every loadComments call; its results come back through showComments.
     */
    private CommentPresenter commentPresenter;
    private BookElement bookElement;
    private BookImageView coverImage;
    private TextView nameText;
    private TextView authorText;
    private TextView dateText;
    private ExpandableTextView introText;
    private LoadingView loadingView;
    private BookListAdapter bookAdapter;
    private LinearLayout commentMoreLayout;
    private RecyclerView commentRecyclerView;
    private CommentAdapter commentAdapter;
    private EasyRecyclerView easyRecyclerView;

    /**
     * Non-null only when the ad config enables the in-list slot; showBooks inserts it among the
     * books and onItemClick ignores its id.
     */
    private Book placeholderBook;
    private AdBannerView adManager;
    private View adLayout;

    /**
     * The detail request in flight; loadDetail cancels it before starting a new one, so a reload
     * does not apply two results.
     */
    private AsyncTask<Void, Void, List<Book>> loadTask;
    /**
     * These fields are written by loadBooks on the background thread and read on the UI thread by
     * showBooks and collect.
     */
    private String cover;
    private boolean forMan;
    private String title;
    private String description;
    private String addTime;
    /**
     * Raw JSON array from the last response; the header's book count uses its length.
     */
    private JSONArray bookList;
    /**
     * Updated only when BookList is non-empty, so it keeps its previous value (0 at first)
     * otherwise; it is saved into the collected BookElement.
     */
    private int bookCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booklist_detail);

        // May be null if the extra is missing; loadDetail then sends no request and the loading
        // view stays in the loading state.
        bookElement = (BookElement) getIntent().getSerializableExtra("bookElement");

        // initViews must run first: it creates loadingView and placeholderBook, which initRecycler
        // and the load result read.
        initViews();
        initRecycler();
    }

    @Override
    protected void onEventCallback(EventMessage updateMessage) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem parentMenuId) {

    }

    private void initViews() {
        this.initTopBarOnlyTitle(R.id.activity_element_detail_actionbar,
                R.string.element_detail_txt);

        easyRecyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);

        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setType(LoadingView.LoadingState.loading);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // Retry after a failed load repeats the same three requests that the header bind
                // starts: detail, ad and comments.
                loadingView.setType(LoadingView.LoadingState.loading);
                loadDetail();

                loadAd();
                loadComments();
            }
        });

        if (AdConfigManager.getInstance().isShudanListShown()) {
            placeholderBook = new Book();
            placeholderBook.setId(AppConstants.placeholderBookId);
        }
    }

    private void initRecycler() {
        // The adapter gets the in-list ad configuration from AdConfigManager.
        bookAdapter = new BookListAdapter(this, AdConfigManager.getInstance().getShudanList());
        this.initAdapter(easyRecyclerView, bookAdapter, false, false);

        // The header is inflated and bound up front, so its text views exist before loadDetail
        // delivers; the header callback below returns this same view instance.
        View view = View.inflate(this, R.layout.include_booklist_detail_header, null);
        bindHeader(view);
        // Shown, sized and hidden by loadAd and adListener.
        adLayout = view.findViewById(R.id.adview_layout);

        bookAdapter.addHeader(new RecyclerArrayAdapter.HeaderFooterCallback() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return view;
            }

            @Override
            public void onBindView(View headerView) {
                // Runs when the adapter binds the header; the first bind sets the comment recycler
                // up before comments are requested, so showComments finds it ready. Later binds
                // leave it, the ad and the comments as they are (the retry reloads those).
                if (commentRecyclerView != null) return;
                commentRecyclerView = (RecyclerView) headerView.findViewById(R.id.element_detail_comment_recyclerview);
                commentRecyclerView.setLayoutManager(new FullyLinearLayoutManager(BookListDetailActivity.this));
                commentRecyclerView.addItemDecoration(new DividerItemDecoration(BookListDetailActivity.this,
                        LinearLayoutManager.VERTICAL));
                commentRecyclerView.setHasFixedSize(true);

                loadAd();
                loadComments();
            }
        });

        // Started only after the header is attached, so the result fills an existing header.
        loadDetail();
        bookAdapter.setOnItemClickListener(this);
    }

    private void loadComments() {
        try {
            commentPresenter = new CommentPresenter(this);
            // Comments are keyed by "**" plus the list id, the same key openComments passes to
            // CommentActivity. Any exception, such as a null bookElement, is only logged.
            commentPresenter.loadComments("**" + listId, bookElement.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindHeader(View headerView) {
        coverImage = (BookImageView) headerView.findViewById(R.id.act_element_detail_book_image);
        nameText = (TextView) headerView.findViewById(R.id.act_element_detail_book_name_txt);
        authorText = (TextView) headerView.findViewById(R.id.act_element_detail_book_author_txt);
        dateText = (TextView) headerView.findViewById(R.id.act_element_detail_book_date_txt);
        introText = (ExpandableTextView) headerView.findViewById(R.id.book_detail_intro_text);
        // Both this link and the comment_more_layout open the full comment screen.
        headerView.findViewById(R.id.act_element_detail_book_hot_comment_more).setOnClickListener(clickListener);

        commentMoreLayout = (LinearLayout) headerView.findViewById(R.id.comment_more_layout);
        commentMoreLayout.setOnClickListener(clickListener);

        TextView moreText = (TextView) commentMoreLayout.findViewById(R.id.item_more_bt);
        moreText.setText(getResources().getString(R.string.comment_more_txt));
        moreText.setTextColor(getResources().getColor(R.color.color_3498DB));

        headerView.findViewById(R.id.act_booklist_recommend_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.act_booklist_collect_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.act_booklist_error_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.act_booklist_comment_bt).setOnClickListener(clickListener);
    }

    /**
     * get list detail
     */
    private void loadDetail() {
        // Without a bookElement nothing is requested.
        if (bookElement != null) {
            listId = String.valueOf(bookElement.getListId());

            if (loadTask != null) {
                // A cancelled AsyncTask does not get onPostExecute, so the old result never
                // reaches showBooks.
                loadTask.cancel(true);
            }
            loadTask = new AsyncTask<Void, Void, List<Book>>() {
                @Override
                protected List<Book> doInBackground(Void... params) {
                    return loadBooks(params);
                }

                @Override
                protected void onPostExecute(List<Book> bookList) {
                    showBooks(bookList);
                }

                protected List<Book> loadBooks(Void... voids) {
                    try {
                        // Fetches and parses the detail for listId; a null response or a missing
                        // "data" object falls through to return null, which showBooks shows as a
                        // failure.
                        JSONObject responseObj = HttpRequests.parseJson(ApiUrls.getShudanDetailUrl(listId), true, false, true);
                        if (responseObj != null) {
                            JSONObject dataObj = responseObj.optJSONObject("data");
                            if (dataObj != null) {
                                List<Book> books = new ArrayList<Book>();
                                try {
                                    dataObj.optString("UserName");
                                    cover = dataObj.optString("Cover");
                                    title = dataObj.optString("Title");
                                    forMan = dataObj.optBoolean("ForMan");
                                    description = dataObj.optString("Description");
                                    addTime = dataObj.optString("AddTime");
                                    dataObj.optString("UpdateTime");

                                    // Example: a BookList of 5 entries sets bookCount to 5 and
                                    // yields five parsed books. A missing or empty array yields an
                                    // empty list, which counts as success but leaves the adapter
                                    // untouched.
                                    bookList = dataObj.optJSONArray("BookList");
                                    if (bookList != null && bookList.length() > 0) {
                                        bookCount = bookList.length();
                                        books = new ArrayList<Book>();
                                        for (int i = 0; i < bookCount; i++) {
                                            JSONObject bookObj = bookList.optJSONObject(i);
                                            books.add(parseBook(bookObj));
                                        }
                                    }
                                    // Returns a non-null list whenever "data" was present, even if
                                    // it holds no books.
                                    return books;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // null marks a failed request or parse for showBooks.
                    return null;
                }

                protected void showBooks(List<Book> bookList) {
                    super.onPostExecute(bookList);
                    try {
                        // null switches the loading view to failed, where its reload listener can
                        // retry.
                        if (bookList != null) {
                            if (loadingView != null) {
                                loadingView.setType(LoadingView.LoadingState.success);
                            }

                            // Header values come from the fields cached by loadBooks, not from the
                            // list argument.
                            CoverLoader.load(cover, coverImage);
                            nameText.setText(title);
                            // The count uses the JSON array length, so it never includes the
                            // placeholder added below.
                            authorText.setText(getString(R.string.element_book_count_txt, String.valueOf(BookListDetailActivity.this.bookList == null ? 0 : BookListDetailActivity.this.bookList.length())));
                            dateText.setText(addTime);
                            introText.setText(description);

                            if (bookList != null && bookList.size() > 0) {
                                // 添加占位Book
                                if (placeholderBook != null) {
                                    // Places the ad slot as the third row when possible. Example:
                                    // 2 books give index 2 (appended, third); 5 books insert at
                                    // index 2, giving 6 rows with the slot third; 1 book puts it
                                    // second.
                                    if (bookList.size() < 3) {
                                        bookList.add(placeholderBook);
                                    } else {
                                        bookList.add(2, placeholderBook);
                                    }
                                }
                                // Clearing first makes a reload replace the rows instead of
                                // appending to them.
                                bookAdapter.clear();
                                bookAdapter.addAll(bookList);

                                bookAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (loadingView != null) {
                                loadingView.setType(LoadingView.LoadingState.failed);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * optString turns missing keys into empty strings. Score is set last, so if parseFloat throws
     * on an empty or non-numeric value, the other fields are already filled and the book is still
     * returned.
     */
    private Book parseBook(JSONObject bookObj) {
        Book book = new Book();
        try {
            book.setName(bookObj.optString("BookName"));
            book.setId(bookObj.optString("BookId"));
            book.setImg(bookObj.optString("BookImage"));
            book.setAuthor(bookObj.optString("Author"));
            book.setCName(bookObj.optString("CategoryName"));
            book.setDesc(bookObj.optString("Description"));
            book.setScore(Float.parseFloat(bookObj.optString("Score")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return book;
    }

    /**
     * 书单收藏／取消收藏：isCollect 为 true 时收藏，否则取消收藏
     */
    private void collect(final boolean isCollect, final String listId) {
        // Posts "addcollect" when isCollect is true and "removecollect" otherwise, with the list
        // id.
        Map<String, String> params = new HashMap<>();
        params.put("action", (isCollect ? "addcollect" : "removecollect"));
        params.put("listid", listId);

        HttpRequests.newRequest(this, HttpRequests.HttpMethod.post)
                .setNeedCache(true)
                .setUrl(ApiUrls.getUserListUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // The server's "info" text is shown on every successful response.
                            String info = response.optString("info");
                            ToastUtils.show(BookListDetailActivity.this, info);

                            //remove the element
                            DataSupport.deleteAll(BookElement.class, "ListId = ? and type = ?", listId, "my_collect");

                            // Any local "my_collect" row for this list is deleted first, so
                            // collecting again leaves one row. On add, the new row is built from
                            // fields cached by loadBooks, which are still null, false or 0 if the
                            // detail has not loaded.
                            if (isCollect) {
                                BookElement bookElement = new BookElement();
                                bookElement.setListId(listId);
                                bookElement.setUserName(UserManager.getInstance().getUserName());
                                bookElement.setCover(cover);
                                bookElement.setForMan(forMan);
                                bookElement.setTitle(title);
                                bookElement.setDescription(description);
                                bookElement.setBookCount(bookCount);
                                // Both times are stamped with the collect moment, not the list's
                                // own dates.
                                bookElement.setAddTime(TimeUtils.DateUtils.now());
                                bookElement.setUpdateTime(TimeUtils.DateUtils.now());
                                bookElement.setType("my_collect");
                                bookElement.save();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(BookListDetailActivity.this, ResourceUtils.getString(BookListDetailActivity.this, R.string.element_detail_failed_txt));
                    }
                });
    }

    /**
     * 发起书单推荐
     */
    private void recommend(String listId) {
        // Posts "addcommend" to getUserListUrl (as collect does); only a toast
        // results and no local state changes.
        Map<String, String> params = new HashMap<>();
        params.put("action", "addcommend");
        params.put("listid", listId);

        HttpRequests.newRequest(this, HttpRequests.HttpMethod.post)
                .setNeedCache(true)
                .setUrl(ApiUrls.getUserListUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        String info = response.optString("info");
                        ToastUtils.show(BookListDetailActivity.this, info);
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(BookListDetailActivity.this, ResourceUtils.getString(BookListDetailActivity.this, R.string.element_detail_failed_txt));
                    }
                });
    }

    @Override
    public Context getContext() {
        // Lets CommentPresenter, built with this activity, reach a context.
        return this;
    }

    @Override
    public void hideLoading() {
        //do nothing
    }

    @Override
    public void showCommentBook(Book book) {
        //do nothing
    }

    @Override
    public void showComments(List<CommentItem> commentItems) {
        // Only the first comment is shown. With no comments the views keep their layout
        // visibility, and a null list throws and is only logged.
        try {
            List<CommentItem> items = new ArrayList<>();
            if (commentItems.size() > 0) {
                commentRecyclerView.setVisibility(View.VISIBLE);
                commentMoreLayout.setVisibility(View.VISIBLE);

                //只显示第一条评论
                items.add(commentItems.get(0));
            }

            // The first delivery creates the adapter and routes praise and time taps to the
            // comment screen; later deliveries replace its contents.
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(this, 3);
                commentAdapter.addAll(items);

                commentRecyclerView.setAdapter(commentAdapter);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_praise_layout, commentClickListener);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_time_txt, commentClickListener);
            } else {
                commentAdapter.clear();
                commentAdapter.addAll(items);

                commentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View view) {
            // Each branch has its own try so a failing action is only logged.
            switch (view.getId()) {
                case R.id.act_element_detail_book_hot_comment_more:
                case R.id.comment_more_layout:
                    try{
                        openComments();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_recommend_bt:
                    try {
                        // Needs listId from loadDetail.
                        if (!TextUtils.isEmpty(listId)) {
                            recommend(listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_collect_bt:
                    try {
                        if (!TextUtils.isEmpty(listId)) {
                            collect(true, listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_error_bt:
                    try {
                        // Feedback builds a text that contains the list title and sends it
                        // through AppHelper.
                        String query = ResourceUtils.getString(BookListDetailActivity.this, R.string.problem_feedback_booklist_txt, bookElement.getTitle());
                        AppHelper.sendFeedback(BookListDetailActivity.this, query, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_comment_bt:
                    try {
                        openComments();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private BaseRecyclerAdapter.OnInViewClickListener commentClickListener = new BaseRecyclerAdapter.OnInViewClickListener() {
        @Override
        public void onInViewClick(View v, View inView, Integer position) {
            // Every in-item tap, whichever view, opens the comment screen.
            switch (inView.getId()) {
                default:
                    openComments();
                    break;
            }
        }
    };

    private void openComments() {
        try {
            Intent intent = new Intent(BookListDetailActivity.this, CommentActivity.class);
            // Same "**" key as loadComments, so both screens show the same comment thread.
            intent.putExtra("id", "**" + listId);
            intent.putExtra("title", bookElement.getTitle());
            ActivityNavigator.getInstance().navigate(BookListDetailActivity.this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = bookAdapter.getItem(position);
            // Both placeholder ids are filtered out, so an ad row never opens BookDetailActivity.
            if (!AppConstants.placeholderBookId.equals(book.getId()) && !AppConstants.placeholderBookId2.equals(book.getId())) {
                Intent intent = new Intent(BookListDetailActivity.this, BookDetailActivity.class);
                intent.putExtra("book", book);
                ActivityNavigator.getInstance().navigate(BookListDetailActivity.this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdConfigManager.AdCloseListener adListener = new AdConfigManager.AdCloseListener() {
        @Override
        public void onClosed(int adType) {
            // Only type 41 is handled: the banner is hidden, AdConfigManager's bannerShudanClosed
            // flag is set, and the view is closed; other types are ignored.
            switch (adType) {
                case 41:
                    adLayout.setVisibility(View.GONE);
                    AdConfigManager.getInstance().bannerShudanClosed = true;
                    if (adManager != null) {
                        adManager.close();
                    }

                    break;
            }
        }
    };

    private void loadAd() {
        try {
            if (AdConfigManager.getInstance().isBannerShudanShown()) {
                JSONObject bannerConfig = AdConfigManager.getInstance().getBannerShudan();
                if (bannerConfig != null) {
                    // One AdBannerView is created and reused across reloads.
                    if (adManager == null) {
                        adManager = new AdBannerView();
                    }
                    // The layout is sized to the configured ad height and shown only when show
                    // reports success; otherwise it is left as it was.
                    if (adManager.show(adLayout, this, bannerConfig, adListener)) {
                        adLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getAdHeight()));
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwards the activity lifecycle to the adapter and the banner, which get resume, pause
        // and destroy in the same order.
        if (bookAdapter != null) {
            bookAdapter.resume();
        }
        if (adManager != null) {
            adManager.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (bookAdapter != null) {
            bookAdapter.pause();
        }
        if (adManager != null) {
            adManager.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bookAdapter != null) {
            bookAdapter.destroy();
        }
        if (adManager != null) {
            adManager.destroy();
        }
        // A cancelled load never reaches the views of this closed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
