/*
 * Shows one book's detail screen with its cover, metadata, score, intro, same-category and
 * same-author lists, a short comment preview, native and banner ads, and actions for reading,
 * shelving, caching, recommending and feedback. onCreate builds the views first, then loadData
 * reads the "book" extra and asks the presenters for the details, the comments and the extras. The
 * presenters report back through showCommentBook, showComments and hideLoading. The book field
 * starts as the object passed in and is replaced by the server copy once details arrive. inShelf
 * mirrors the shelf store and is re-read on create, on resume, when the reader returns and after
 * every shelf change made here.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.AdBannerView;
import com.tordetia.ebook.app.adapter.AuthorAdapter;
import com.tordetia.ebook.app.adapter.CommentAdapter;
import com.tordetia.ebook.app.adapter.NativeAdListAdapter;
import com.tordetia.ebook.app.adapter.RecommendAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.CommentItem;
import com.tordetia.ebook.app.contract.CommentView;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.presenter.BookDetailPresenter;
import com.tordetia.ebook.app.presenter.CommentPresenter;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.BookImageView;
import com.tordetia.ebook.app.widget.BookScoreDialog;
import com.tordetia.ebook.app.widget.ExpandableTextView;
import com.tordetia.ebook.app.widget.FullyLinearLayoutManager;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.StarBar;
import com.tordetia.ebook.app.widget.decoration.DividerItemDecoration;
import com.tordetia.ebook.app.widget.fancybuttons.FancyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Both presenters are handed this activity. The overridden getContext, hideLoading,
 * showCommentBook and showComments are the points where loaded data comes back into the screen.
 */
public class BookDetailActivity extends BaseActivity implements CommentView {
    private BookImageView coverView;
    private TextView nameText, authorText;//书籍名字、作者
    private TextView otherBooksText;//其他该作者的书籍
    private TextView sourceText, newChapterTimeText, newChapterTitleText;//分类与状态、最新时间、最新章节
    private LinearLayout commentMoreLayout;
    private TextView scoreText;
    private StarBar starBar;
    private ExpandableTextView introText;//简介
    private TextView authorMoreText;//该作者其他书籍点击更多的TextView
    private FancyButton addShelfButton;//添加到书架按钮
    private LoadingView loadingView;

    private AdBannerView adViewHelper;//广告帮助类
    private View adLayout;

    /**
     * True when shelfManager finds a record for the book id. It decides whether the shelf button
     * removes or adds the book, and whether caching must first check for a free shelf slot.
     */
    private boolean inShelf;

    /**
     * Starts as the intent extra, which may carry only id, name and image when this screen is
     * opened from a related-book list. showCommentBook replaces it with the full server copy.
     */
    private Book book;

    private RecyclerView recommendRecyclerView, authorRecyclerView, commentRecyclerView, nativeAdRecyclerView;
    private RecommendAdapter recommendAdapter;
    private AuthorAdapter authorAdapter;
    private CommentAdapter commentAdapter;
    private NativeAdListAdapter nativeAdAdapter;

    /**
     * The full same-category list is kept so the refresh button can draw a new random pick from it
     * without another request.
     */
    private List<Book.SameCategoryBooksNameBean> sameCategoryBooks;
    /**
     * The full same-author list is kept so the "more" toggle can expand from three rows to all of
     * them and collapse back.
     */
    private List<Book.SameUserBooksNameBean> sameAuthorBooks;


    /**
     * Loads the comments shown in the preview list.
     */
    private CommentPresenter commentPresenter;
    private BookShelfManager shelfManager;
    private BookDetailPresenter detailPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        initViews();
        loadData();
        loadAd();
    }

    /**
     * Each presenter call has its own try block, so a failure in one request does not stop the
     * others from being sent. If the "book" extra is missing, book is null and each call throws
     * and is caught, leaving the loading view in its loading state.
     */
    private void loadData() {
        shelfManager = new BookShelfManager();
        detailPresenter = new BookDetailPresenter(this);
        commentPresenter = new CommentPresenter(this);
        book = (Book) getIntent().getSerializableExtra("book");
        try {
            detailPresenter.loadBookDetail(String.valueOf(book.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            commentPresenter.loadComments(book.getId(), book.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailPresenter.loadBookExtras(book.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs last because it reads book and writes to addShelfButton, which initViews has
        // already set up. It passes false because nothing has changed on the shelf yet.
        refreshShelfState(false);
    }

    /**
     * Re-reads shelf membership instead of trusting inShelf, then relabels the button to match.
     * Pass eventbus as true only after this screen has changed the shelf; that posts
     * "refresh_shelf_book" so subscribers reload. Passive rechecks pass false.
     */
    private void refreshShelfState(boolean eventbus) {
        try {
            // A null manager and a missing record both count as "not in shelf", so the button then
            // offers to add the book.
            if (shelfManager != null && shelfManager.findBook(book.getId()) != null) {
                addShelfButton.setText(ResourceUtils.getString(BookDetailActivity.this, R.string.txt_remove_bookshlef_txt));
                inShelf = true;
            } else {
                addShelfButton.setText(ResourceUtils.getString(BookDetailActivity.this, R.string.txt_add_bookshlef_txt));
                inShelf = false;
            }
            if(eventbus){
                EventMessage event = new EventMessage();
                event.setAction("refresh_shelf_book");
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.book_detail_actionbar, R.string.book_detail_txt);
        nameText = (TextView) findViewById(R.id.activity_book_detail_name_txt);
        authorText = (TextView) findViewById(R.id.activity_book_detail_author_txt);
        introText = (ExpandableTextView) findViewById(R.id.book_detail_intro_text);
        coverView = (BookImageView) findViewById(R.id.activity_book_detail_icon);
        otherBooksText = (TextView) findViewById(R.id.book_detail_author_othder_books_txt);
        sourceText = (TextView) findViewById(R.id.activity_book_detail_source_txt);
        newChapterTimeText = (TextView) findViewById(R.id.activity_book_detail_newchapter_time_txt);
        newChapterTitleText = (TextView) findViewById(R.id.activity_book_detail_newchapter_title_txt);

        // The loading view starts in the loading state. showCommentBook moves it to success and
        // hideLoading moves it to failed, which offers the reload below.
        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setType(LoadingView.LoadingState.loading);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // A retry always asks for the details again. It asks for comments only if no
                // comment adapter exists yet or it is empty, so a list that already loaded is not
                // fetched twice.
                try {
                    loadingView.setType(LoadingView.LoadingState.loading);
                    detailPresenter.loadBookDetail(book.getId());
                    if (null == commentAdapter || commentAdapter.getCount() == 0) {
                        commentPresenter.loadComments(book.getId(), book.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        scoreText = (TextView)findViewById(R.id.activity_book_detail_starbar_txt);
        starBar = (StarBar) findViewById(R.id.activity_book_detail_starbar);
        // The star bar here only displays the score; tapping the surrounding layout opens
        // BookScoreDialog for the current book.
        starBar.setOpenStar(false);
        findViewById(R.id.activity_book_detail_starbar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BookScoreDialog(BookDetailActivity.this, book).show();
            }
        });
        authorRecyclerView = (RecyclerView) findViewById(R.id.book_detail_author_recyclerView);
        // These lists sit inside the page's own scrolling layout, so they use
        // FullyLinearLayoutManager and have nested scrolling turned off to avoid scrolling on
        // their own.
        authorRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        authorRecyclerView.setHasFixedSize(true);
        authorRecyclerView.setNestedScrollingEnabled(false);

        recommendRecyclerView = (RecyclerView) findViewById(R.id.book_detail_recommend_recyclerView);
        // Four columns match the four books that pickRecommendBooks draws when it has more than
        // four to choose from.
        recommendRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recommendRecyclerView.setHasFixedSize(true);
        recommendRecyclerView.setNestedScrollingEnabled(false);

        commentRecyclerView = (RecyclerView) findViewById(R.id.book_detail_comment_recyclerview);
        commentRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        commentRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        commentRecyclerView.setHasFixedSize(true);
        commentRecyclerView.setNestedScrollingEnabled(false);
        // Both "more" layouts and the comment button lead to the same full comment screen through
        // clickListener.
        findViewById(R.id.book_detail_comment_more_layout).setOnClickListener(clickListener);

        commentMoreLayout = (LinearLayout) findViewById(R.id.comment_more_layout);
        commentMoreLayout.setOnClickListener(clickListener);
        // The "more" row is a shared item layout, so its label text and colour are set here rather
        // than in the layout file.
        TextView moreBt = (TextView)commentMoreLayout.findViewById(R.id.item_more_bt);
        moreBt.setText(getResources().getString(R.string.comment_more_txt));
        moreBt.setTextColor(getResources().getColor(R.color.color_3498DB));

        findViewById(R.id.activity_book_detail_read_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_recommend_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_share_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_error_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_comment_bt).setOnClickListener(clickListener);
        addShelfButton = (FancyButton) findViewById(R.id.activity_book_detail_add_shelf_bt);
        addShelfButton.setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_cache_bt).setOnClickListener(clickListener);
        findViewById(R.id.book_detail_author_book_more_layout).setOnClickListener(clickListener);
        authorMoreText = (TextView) findViewById(R.id.book_detail_author_book_more_txt);
        findViewById(R.id.book_detail_other_refresh).setOnClickListener(clickListener);
        findViewById(R.id.book_detail_new_chapter_layout).setOnClickListener(clickListener);

        nativeAdRecyclerView = (RecyclerView) findViewById(R.id.book_detail_native_recyclerView);
        nativeAdRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        nativeAdRecyclerView.setHasFixedSize(true);
        nativeAdRecyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * This screen handles no events; shelf changes are re-read through refreshShelfState instead.
     */
    @Override
    protected void onEventCallback(EventMessage event) {
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_book_detail;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This screen is finished after starting MainActivity, so pressing Back there does not
            // return to this detail page.
            case R.id.book_detail_to_book_shelf:
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("type", 1001);
                startActivity(intent);
                finish();
                break;
        }


    }

    /**
     * The item is made visible every time the menu is prepared. The catch covers a menu without
     * that item, where findItem gives null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem menuItem = menu.findItem(R.id.book_detail_to_book_shelf);
            menuItem.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Every registered child view (the praise layout and the time text, registered in
     * showComments) opens the full comment list. The switch has only a default branch, so the id
     * of the tapped child is not used.
     */
    private BaseRecyclerAdapter.OnInViewClickListener commentClickListener = new BaseRecyclerAdapter.OnInViewClickListener() {
        @Override
        public void onInViewClick(View view, View childView, Integer position) {
            try {
                switch (childView.getId()) {
                    default:
                        Intent intent = new Intent(BookDetailActivity.this, CommentActivity.class);
                        intent.putExtra("id", book.getId());
                        intent.putExtra("title", book.getName());
                        ActivityNavigator.getInstance().startActivity(BookDetailActivity.this, intent);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * A single handler for all buttons on this screen, chosen by view id. Every branch checks book
     * for null because the intent extra may have been missing.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                // Request code 5 makes onActivityResult re-read the shelf state when the reader
                // closes, so the shelf button is current again.
                case R.id.activity_book_detail_read_bt:
                    if (book != null) {
                        Intent intent = new Intent(BookDetailActivity.this, BookReadActivity.class);
                        intent.putExtra("book", book);
                        ActivityNavigator.getInstance().startActivityForResult(BookDetailActivity.this, intent, 5);
                    }
                    break;
                case R.id.activity_book_detail_add_shelf_bt:
                    if (book != null) {
                        // After adding or removing, refreshShelfState(true) re-reads the shelf
                        // instead of just flipping inShelf. That way the label shows what the
                        // shelf really holds, and the other screens are told to refresh.
                        if (inShelf) {
                            shelfManager.removeBook(BookDetailActivity.this, book.getId());
                        } else {
                            shelfManager.addBook(BookDetailActivity.this, book, true);
                        }
                        refreshShelfState(true);
                    }
                    break;
                case R.id.activity_book_detail_cache_bt:
                    if (book != null) {
                        // Caching goes ahead when the book is already shelved or the shelf still
                        // has room. When the shelf is full and the book is not on it, this tap
                        // does nothing.
                        if (inShelf || !shelfManager.isShelfFull(BookDetailActivity.this, false)) {
                            AppCleanupManager.getInstance().cacheBook(BookDetailActivity.this, String.valueOf(book.getId()), book.getName(), true, new AppCleanupManager.CacheCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // A successful cache also puts an unshelved book on the shelf.
                                    // The state is refreshed and broadcast whether or not the
                                    // cache succeeded.
                                    if (success) {
                                        if (!inShelf) {
                                            shelfManager.addBook(BookDetailActivity.this, book, true);
                                        }
                                    }
                                    refreshShelfState(true);
                                }
                            });
                        }
                    }
                    break;
                case R.id.book_detail_new_chapter_layout:
                    try {
                        if (book != null) {
                            Intent intent = new Intent(BookDetailActivity.this, BookNovelDirActivity.class);
                            intent.putExtra("book", book);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.comment_more_layout:
                case R.id.book_detail_comment_more_layout:
                case R.id.activity_book_detail_comment_bt:
                    if (book != null) {
                        Intent intent = new Intent(BookDetailActivity.this, CommentActivity.class);
                        intent.putExtra("id", book.getId());
                        intent.putExtra("title", book.getName());
                        ActivityNavigator.getInstance().startActivity(BookDetailActivity.this, intent);
                    }

                    break;
                case R.id.activity_book_detail_recommend_bt:
                    if (book != null) {
                        // A user who is not logged in is sent to the login screen, and the break
                        // leaves the switch before any request is made.
                        if (!UserManager.getInstance().isLoggedIn()) {
                            Intent intent = new Intent(BookDetailActivity.this, LoginActivity.class);
                            ActivityNavigator.getInstance().startActivity(BookDetailActivity.this, intent);
                            break;
                        }
                        detailPresenter.recommendBook(String.valueOf(book.getId()), new JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                try {
                                    // The server's data.result is read as an int. -1 means not
                                    // logged in, 0 means no tickets left, and a positive value is
                                    // a count put into the success text; for example, "3" formats
                                    // recommend_ticket_txt with "3". Any other negative value
                                    // keeps the generic failure text. A non-numeric result is
                                    // caught below and shows no toast.
                                    int tips = Integer.parseInt(response.optJSONObject("data").optString("result"));
                                    String notes = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_faild_txt);
                                    if (tips == -1) {
                                        notes = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_faild_not_login_txt);
                                    } else if (tips == 0) {
                                        notes = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_faild_no_ticket_txt);
                                    } else if (tips > 0) {
                                        notes = ResourceUtils.getFormatString(BookDetailActivity.this, R.string.recommend_ticket_txt, String.valueOf(tips));
                                    }
                                    ToastUtils.show(BookDetailActivity.this, notes);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                ToastUtils.show(BookDetailActivity.this, error);
                            }
                        });
                    }
                    break;
                case R.id.activity_book_detail_share_bt:
                    if (book != null) {
                        AppHelper.shareBook(BookDetailActivity.this, book.getName(), 2);
                    }
                    break;
                case R.id.activity_book_detail_error_bt:
                    if (book != null) {
                        // The feedback title is the problem-feedback text formatted with the book
                        // name, passed on with an empty second value.
                        String name = ResourceUtils.getFormatString(BookDetailActivity.this, R.string.problem_feedback_txt, book.getName());
                        AppHelper.sendFeedback(BookDetailActivity.this, name, "");
                    }
                    break;
                case R.id.book_detail_author_book_more_layout:
                    try {
                        int resid = 0;
                        // The current label tells which way to toggle. If it reads "more", the
                        // list expands to every same-author book and the label becomes "pack up".
                        // Otherwise the list collapses to the first three rows. The more layout is
                        // only shown when there are over three books, so rows 0 to 2 exist
                        // whenever a collapse happens.
                        if (ResourceUtils.getString(BookDetailActivity.this, R.string.tips_more_txt).equals(authorMoreText.getText())) {
                            authorAdapter.clearItems();
                            authorAdapter.addItems(sameAuthorBooks);
                            authorAdapter.notifyDataSetChanged();
                            authorMoreText.setText(ResourceUtils.getString(BookDetailActivity.this, R.string.tips_pack_up_txt));
                            resid = R.drawable.sjxq_up_arrow;
                        } else {
                            List<Book.SameUserBooksNameBean> temp = new ArrayList<>();
                            temp.add(authorAdapter.getItem(0));
                            temp.add(authorAdapter.getItem(1));
                            temp.add(authorAdapter.getItem(2));
                            authorAdapter.clearItems();
                            authorAdapter.addItems(temp);
                            authorAdapter.notifyDataSetChanged();
                            authorMoreText.setText(ResourceUtils.getString(BookDetailActivity.this, R.string.tips_more_txt));
                            resid = R.drawable.sjxq_down_arrow;
                        }
                        Drawable drawable = BookDetailActivity.this.getResources().getDrawable(resid);
                        // setCompoundDrawables draws nothing for a drawable without bounds, so the
                        // arrow is given its minimum width and height first.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        authorMoreText.setCompoundDrawables(null, null, drawable, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.book_detail_other_refresh:
                    try {
                        // Only redraws when the same-category list has books. Each tap calls
                        // pickRecommendBooks again, so with more than four books a new random set
                        // of four appears.
                        if (null != sameCategoryBooks && sameCategoryBooks.size() > 0) {
                            recommendAdapter.clearItems();
                            recommendAdapter.addItems(pickRecommendBooks());
                            recommendAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    };

    @Override
    public Context getContext() {
        return BookDetailActivity.this;
    }

    @Override
    public void hideLoading() {
        // Switches to the failed state, which shows the reload option wired up in initViews.
        if (null != loadingView) {
            loadingView.setType(LoadingView.LoadingState.failed);
        }
    }

    @Override
    public void showCommentBook(Book data) {
        //同步书架中该书的章节信息并通知书架刷新
        try {
            // Checks the book passed in, before it is replaced below. If that book has no first
            // chapter id, the chapter fields from the server copy are written into any CollectBook
            // rows whose collectId matches, and the shelf is told to refresh. A book that is not
            // on the shelf simply updates no rows.
            if(TextUtils.isEmpty(book.getFirstChapterId())){
                ContentValues values = new ContentValues();
                values.put("firstChapterId", data.getFirstChapterId());
                values.put("lastCapterId", data.getLastChapterId());
                values.put("lastCapterName", data.getLastChapter());
                String newTime = data.getLastTime();
                // Uses lastTime when present and falls back to updateTime when it is empty.
                values.put("lastUpdateTime", TextUtils.isEmpty(newTime) ? data.getUpdateTime() : newTime);
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", data.getId());
                EventMessage event = new EventMessage();
                event.setAction("refresh_shelf_book");
                EventBus.getDefault().post(event);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != loadingView) {
            loadingView.setType(LoadingView.LoadingState.success);
        }
        // From here on book is the full server copy. Each field below is set in its own try block,
        // so one missing value does not leave the rest of the screen blank.
        book = data;
        try {
            CoverLoader.load(data.getImg(), coverView);
        } catch (Exception e) {
        }
        try {
            nameText.setText(data.getName());
        } catch (Exception e) {
        }
        try {
            authorText.setText(ResourceUtils.getString(BookDetailActivity.this, R.string.book_detail_author_txt)+data.getAuthor());
        } catch (Exception e) {
        }
        try {
            // The star bar gets half the score, so a score of 8 shows 4 stars, while the text
            // shows the raw score followed by its suffix.
            starBar.setStarMark(book.getBookVote().getScore() / 2f);
            scoreText.setText(book.getBookVote().getScore()+ResourceUtils.getString(BookDetailActivity.this, R.string.book_detail_score_txt));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            otherBooksText.setText(ResourceUtils.getFormatString(BookDetailActivity.this, R.string.book_detail_author_book_txt, data.getAuthor()));
        } catch (Exception e) {
        }
        try {
            sourceText.setText(ResourceUtils.getString(BookDetailActivity.this, R.string.book_detail_category_txt)+data.getCName() + "  |  " + data.getBookStatus());
        } catch (Exception e) {
        }
        try {
            newChapterTimeText.setText(data.getLastTime());
        } catch (Exception e) {
        }
        try {
            newChapterTitleText.setText(data.getLastChapter());
        } catch (Exception e) {
        }
        try {
            introText.setText(data.getDesc());
        } catch (Exception e) {
        }
        try {
            showSameCategoryBooks(data.getSameCategoryBooks());
        } catch (Exception e) {
        }
        try {
            showSameAuthorBooks(data.getSameUserBooks());
        } catch (Exception e) {
        }
        try {
            // Shares the loaded book with BookManager, which other screens may read.
            BookManager.getInstance().setBook(book);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Native ads are loaded only after details arrive, so the ad list appears together with
        // the book content.
        loadNativeAds();

    }

    /**
     * Adds one placeholder Book for each native slot that AdConfigManager enables, using that
     * slot's constant as its id, so the adapter gets up to three entries. The section is shown and
     * the adapter attached only when at least one slot was added.
     */
    private void loadNativeAds(){
        try {
            if (nativeAdAdapter != null) nativeAdAdapter.destroy();
            nativeAdAdapter = new NativeAdListAdapter(this);
            if(AdConfigManager.getInstance().isBinfoLast1Shown()){
                Book book = new Book();
                book.setId(AppConstants.NATIVE_AD_ID_1);
                nativeAdAdapter.add(book);
            }
            if(AdConfigManager.getInstance().isBinfoLast2Shown()){
                Book book = new Book();
                book.setId(AppConstants.NATIVE_AD_ID_2);
                nativeAdAdapter.add(book);
            }
            if(AdConfigManager.getInstance().isBinfoLast3Shown()){
                Book book = new Book();
                book.setId(AppConstants.NATIVE_AD_ID_3);
                nativeAdAdapter.add(book);
            }
            if(nativeAdAdapter.getCount() > 0){
                findViewById(R.id.book_detail_adlist_layout).setVisibility(View.VISIBLE);
                nativeAdRecyclerView.setAdapter(nativeAdAdapter);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The section is shown only for a non-empty list. A null list throws and is caught, leaving
     * the section hidden. With more than three books, only the first three are listed and the
     * "more" toggle appears; for example, five books show three, and "more" expands to all five.
     */
    public void showSameAuthorBooks(List<Book.SameUserBooksNameBean> books) {
        try{
            if(books.size() > 0){
                findViewById(R.id.book_detail_author_layout).setVisibility(View.VISIBLE);
            }
            sameAuthorBooks = books;
            authorAdapter = new AuthorAdapter(this);
            if (books.size() > 3) {
                List<Book.SameUserBooksNameBean> temp = new ArrayList<>();
                temp.add(books.get(0));
                temp.add(books.get(1));
                temp.add(books.get(2));
                authorAdapter.addItems(temp);
                findViewById(R.id.book_detail_author_book_more_layout).setVisibility(View.VISIBLE);
            } else {
                authorAdapter.addItems(books);
            }
            authorRecyclerView.setAdapter(authorAdapter);
            authorAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        Book.SameUserBooksNameBean data = authorAdapter.getItem(position);
                        Book b = new Book();
                        b.setId(data.getId());
                        b.setName(data.getName());
                        b.setImg(data.getImg());
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("book", b);
                        ActivityNavigator.getInstance().startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * sameCategoryBooks must be stored before pickRecommendBooks runs, because that method reads
     * the field rather than taking an argument. A null list throws and is caught, leaving the
     * section hidden.
     */
    public void showSameCategoryBooks(List<Book.SameCategoryBooksNameBean> books) {
        try{
            if(books.size() > 0){
                findViewById(R.id.book_detail_same_layout).setVisibility(View.VISIBLE);
            }
            sameCategoryBooks = books;
            recommendAdapter = new RecommendAdapter(this);
            recommendAdapter.addItems(pickRecommendBooks());
            recommendRecyclerView.setAdapter(recommendAdapter);

            recommendAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        Book.SameCategoryBooksNameBean data = recommendAdapter.getItem(position);
                        Book b = new Book();
                        b.setId(data.getId());
                        b.setName(data.getName());
                        b.setImg(data.getImg());
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("book", b);
                        ActivityNavigator.getInstance().startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public void showComments(List<CommentItem> datas) {
        // The preview shows at most the first three comments. The list and its "more" row are made
        // visible only when there is at least one comment; a later empty result does not hide them
        // again.
        try {
            List<CommentItem> books = new ArrayList<>();
            if(datas.size() > 0){
                if (datas.size() > 3) {
                    books.add(datas.get(0));
                    books.add(datas.get(1));
                    books.add(datas.get(2));
                }else{
                    books.addAll(datas);
                }
                commentRecyclerView.setVisibility(View.VISIBLE);
                commentMoreLayout.setVisibility(View.VISIBLE);
            }
            // The adapter is created and its child-click listeners registered only once. Later
            // calls, such as a retry, replace its contents in place.
            if (null == commentAdapter) {
                commentAdapter = new CommentAdapter(this, 3);
                commentAdapter.addAll(books);
                commentRecyclerView.setAdapter(commentAdapter);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_praise_layout, commentClickListener);
                commentAdapter.setOnInViewClickListener(R.id.item_comment_time_txt, commentClickListener);
            } else {
                commentAdapter.clear();
                commentAdapter.addAll(books);
                commentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With more than four books, four distinct indices are drawn by rejection: a drawn index
     * already marked is redrawn. For example, with six books the draws 2, 5, 2, 0, 3 give indices
     * 2, 5, 0 and 3. The loop always ends because fewer picks are needed than there are books.
     * With four or fewer, the stored list itself is returned, not a copy. A null list is caught
     * and gives an empty result.
     */
    private List<Book.SameCategoryBooksNameBean> pickRecommendBooks() {
        List<Book.SameCategoryBooksNameBean> result = new ArrayList<>();
        try {
            int size = sameCategoryBooks.size();
            if (size > 4) {
                Random random = new Random();
                boolean[] bool = new boolean[size];
                for (int i = 0; i < 4; i++) {
                    int x = random.nextInt(size);
                    while (bool[x]) {//当这个数被选过 就继续随机
                        x = random.nextInt(size);
                    }
                    bool[x] = true;
                    result.add(sameCategoryBooks.get(x));
                }
            } else {
                result = sameCategoryBooks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void loadAd(){
        try{
            // A banner appears only when the detail banner is enabled and its JSON config exists.
            // The helper is created once and then reused.
            if(AdConfigManager.getInstance().isBannerDetailShown()){
                JSONObject json = AdConfigManager.getInstance().getBannerDetail();
                if(null != json){
                    adLayout = findViewById(R.id.adview_layout);
                    if(adViewHelper == null){
                        adViewHelper = new AdBannerView();
                    }
                    // The layout is resized to the configured ad height, and the placeholder tag
                    // view is hidden, only when show reports that the banner was shown.
                    if(adViewHelper.show(adLayout,this,json, adListener)){
                        adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getAdHeight()));
                        findViewById(R.id.adview_tag_siew).setVisibility(View.GONE);
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Handles only tag 41. It hides the banner, shows the tag view again, and destroys the helper.
     * The closed flag is set on the AdConfigManager singleton, so it outlives this screen.
     */
    private AdConfigManager.AdCloseListener adListener = new AdConfigManager.AdCloseListener() {
        @Override
        public void onClosed(int tag) {
            switch (tag){
                case 41:
                    try {
                        findViewById(R.id.adview_tag_siew).setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.GONE);
                        AdConfigManager.getInstance().bannerDetailClosed = true;
                        if(null != adViewHelper){
                            adViewHelper.destroy();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Matches the request code used when the reader is started, so returning from reading
            // re-reads shelf membership.
            case 5:
                refreshShelfState(false);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Ad helpers exist only after loadAd or showCommentBook created them, hence the null
        // checks. The shelf is re-read on each resume because another screen may have changed it.
        if (null != adViewHelper) {
            adViewHelper.resume();
        }
        if(nativeAdAdapter != null){
            nativeAdAdapter.resume();
        }
        refreshShelfState(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner and native ads together with the activity, so they stay in step with
        // its lifecycle.
        if (null != adViewHelper) {
            adViewHelper.pause();
        }
        if(nativeAdAdapter != null){
            nativeAdAdapter.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner and native ad resources when the activity ends. Either may still be
        // null if its ad was never loaded.
        if (null != adViewHelper) {
            adViewHelper.destroy();
        }
        if(nativeAdAdapter != null){
            nativeAdAdapter.destroy();
        }
    }

}
