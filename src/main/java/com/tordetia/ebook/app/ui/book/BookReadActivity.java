/*
 * Shows a book one page per pager item, keeping a contiguous run of whole chapters loaded and
 * growing it one chapter at a time at either end as the reader reaches it. Chapter lists, chapter
 * text and source lists are produced on a single-thread executor and handed back through a
 * main-looper Handler, so pages, loadedFrom, loadedTo, currentPosition and chapterIndex are only
 * changed on the main thread, and queued builds finish in the order they were submitted.
 * onPageShown is the point every page change passes through: it updates the position state, saves
 * progress and starts neighbour loading at either end of the loaded run. Font, colour, page mode
 * and brightness come from ReaderSettings, screen, volume-key and fullscreen behaviour from
 * BookManager.
 */
package com.tordetia.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizeBag;
import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.ChapterSourceAdapter;
import com.tordetia.ebook.app.adapter.ReadChapterAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.bean.BookMark;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.ChapterSource;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.tts.SpeechEngine;
import com.tordetia.ebook.app.tts.SpeechPluginManager;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.ui.activity.BookNovelDirActivity;
import com.tordetia.ebook.app.ui.activity.ReadFontActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.BookCacheDialog;
import com.tordetia.ebook.app.widget.viewpager.RecyclerViewPager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reader. It is opened with the extra "collectBook" (a shelf entry; fileType 1 is a local text
 * file whose path is the icon) or "book" (a server book), and optionally "chapterId"/"page" to
 * start at. The chapter list comes from ChapterManager for a local file and from the server
 * (ApiUrls.getBookUrl, GsonDataHelper.formListToChapterBean, stored as ChapterBean rows) for a
 * server book; each chapter's text is cached as a file (BookFilePath) and cut into pages by
 * BookPageCache to the page size and font. The pager shows the pages of the chapters loaded so
 * far, one item per page, and loads the next or previous chapter when the reader reaches an end.
 * Taps at the sides, swipes and (when set) the volume keys turn pages; a tap in the middle shows
 * the menus. Progress is saved per book on every page and a Footprint row is kept.
 */
public class BookReadActivity extends BaseActivity implements SpeechEngine.EngineCallback {

    /**
     * Request codes for startActivityForResult. onActivityResult has branches only for the
     * catalogue and the more-settings screen; REQUEST_FONT has none, and font changes are applied
     * through the refresh_read_font event instead.
     */
    private static final int REQUEST_CATALOGUE = 10;
    private static final int REQUEST_FONT = 11;
    private static final int REQUEST_MORE_SET = 12;
    /** Chapters split from a local file whose files ChapterManager writes itself. */
    public static final String LOCAL_SYNC_THRESHOLD = "5";

    /**
     * Replaced in onCreate by the stored shelf row when one exists, so its read chapter, page and
     * file type are the saved ones.
     */
    private CollectBook collectBook;
    private Book book;
    private String novelId;
    private String bookName;
    /**
     * True only for shelf entries with fileType 1. It decides where the chapter list and chapter
     * files come from, and turns off caching, source switching and error reports.
     */
    private boolean localFile;

    /**
     * The catalogue without marker entries; loadedFrom, loadedTo and chapterIndex are indexes into
     * this list, not chapter ids.
     */
    private final List<ChapterBean> chapters = new ArrayList<>();
    /** The pages in the pager: whole chapters, in reading order, of loadedFrom..loadedTo. */
    private final List<BookChapter> pages = new ArrayList<>();
    /**
     * Both -1 until the first openChapter result arrives; afterwards loadedFrom <= loadedTo and
     * pages holds exactly those chapters.
     */
    private int loadedFrom = -1;
    private int loadedTo = -1;
    /**
     * At most one neighbour load runs at a time; a request made while one is running is dropped,
     * not queued.
     */
    private boolean loadingNeighbour;
    /** A page turn asked for while its chapter was loading: +1 next, -1 previous. */
    private int pendingMove;
    /**
     * Index into pages, not a page number; it grows by the size of a chapter prepended in front of
     * it.
     */
    private int currentPosition;
    private int chapterIndex;
    /**
     * 1-based page inside the current chapter. From the intent it defaults to 0 and is raised to 1
     * when the chapter is opened.
     */
    private int readPage = 1;

    /**
     * Pages cut per chapter oid; cleared whenever the font or the page size changes, because the
     * cut depends on both.
     */
    private BookPageCache pageCache = new BookPageCache();
    /**
     * One worker thread, so list loads, chapter builds and source queries never overlap and run in
     * submission order.
     */
    private ExecutorService loader = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Text area size written by measurePage on the main thread before a build is submitted, and
     * read by buildPages on the worker.
     */
    private float pageWidth;
    private float pageHeight;

    private RecyclerViewPager pager;
    private LinearLayoutManager layoutManager;
    private ReadChapterAdapter adapter;
    private View rootView;
    private View topBar;
    private View bottomBar;
    private View settingsPanel;
    private View ttsPanel;
    private View loadingLayout;
    private TextView loadingText;
    private View reloadLayout;
    private TextView titleText;
    private TextView fontSizeText;
    private TextView ttsSpeedText;
    private SeekBar brightnessBar;
    private boolean menuShown;

    private boolean speaking;
    /**
     * Kept in 0..9 by setTtsSpeed.
     */
    private int ttsSpeed = 5;
    private String ttsVoice = "0";
    /**
     * Position at the start of the current drag, or -1 when no drag is under way; used to spot a
     * swipe that did not move the pager.
     */
    private int dragStartPosition = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before the content view exists so the first layout already has the status bar
        // hidden.
        if (BookManager.getInstance().isFullscreenMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        if (!BookManager.getInstance().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_book_read);
        // Horizontal swipes belong to the pager, so the swipe-back gesture is turned off.
        getSwipeBackLayout().setEnableGesture(false);
        // The detail screen re-reads the shelf state when the reader closes.
        setResult(RESULT_OK);

        Intent intent = getIntent();
        collectBook = (CollectBook) intent.getSerializableExtra("collectBook");
        book = (Book) intent.getSerializableExtra("book");
        String startChapterId = intent.getStringExtra("chapterId");
        // Defaults to 0 when the extra is absent; loadChapterList raises it to page 1.
        readPage = intent.getIntExtra("page", 0);
        if (collectBook != null) {
            novelId = collectBook.getCollectId();
            bookName = collectBook.getName();
        } else if (book != null) {
            novelId = book.getId();
            bookName = book.getName();
        }
        // The saved shelf row, not the caller's copy, holds the latest progress; opening clears NEW.
        CollectBook saved = novelId == null ? null : DataSupport.where("collectId = ?", novelId).findFirst(CollectBook.class);
        if (saved != null) {
            collectBook = saved;
            if (saved.isNew()) {
                ContentValues seen = new ContentValues();
                seen.put("isNew", false);
                DataSupport.updateAll(CollectBook.class, seen, "collectId = ?", novelId);
            }
        }
        localFile = collectBook != null && collectBook.getFileType() == 1;
        // An explicit chapterId from the caller wins; otherwise reading resumes from the shelf
        // row, e.g. readChapterId "120" with readPage 3 opens chapter "120" at its third page.
        if (TextUtils.isEmpty(startChapterId) && collectBook != null) {
            startChapterId = collectBook.getReadChapterId();
            readPage = collectBook.getReadPage();
        }

        initViews();
        applyTheme();
        applyScreenOffMode();
        // Static flag shared with ImmersiveHelper; set here and cleared again in onDestroy.
        ImmersiveHelper.immersiveEnabled = true;
        ImmersiveHelper.applyImmersive(this, true, true);
        // Neither extra gave an id, so no chapter list can be requested.
        if (TextUtils.isEmpty(novelId)) {
            showReloadView();
            return;
        }
        loadChapterList(startChapterId);
    }

    private void initViews() {
        rootView = findViewById(R.id.book_read_root);
        pager = (RecyclerViewPager) findViewById(R.id.book_read_pager);
        topBar = findViewById(R.id.book_read_top_bar);
        bottomBar = findViewById(R.id.book_read_bottom_bar);
        settingsPanel = findViewById(R.id.book_read_settings_panel);
        ttsPanel = findViewById(R.id.book_read_tts_panel);
        loadingLayout = findViewById(R.id.book_read_loading_layout);
        loadingText = (TextView) findViewById(R.id.book_read_loading_txt);
        reloadLayout = findViewById(R.id.book_read_reload_layout);
        titleText = (TextView) findViewById(R.id.book_read_title_txt);
        fontSizeText = (TextView) findViewById(R.id.book_read_font_size_txt);
        ttsSpeedText = (TextView) findViewById(R.id.book_read_tts_speed_txt);
        brightnessBar = (SeekBar) findViewById(R.id.book_read_brightness_bar);
        titleText.setText(bookName);

        int[] clickIds = {R.id.book_read_back, R.id.book_read_source_bt, R.id.book_read_report_bt,
                R.id.book_read_mark_bt, R.id.book_read_prev_chapter_bt, R.id.book_read_next_chapter_bt,
                R.id.book_read_catalogue_bt, R.id.book_read_settings_bt, R.id.book_read_tts_bt,
                R.id.book_read_cache_bt, R.id.book_read_font_small_bt, R.id.book_read_font_big_bt,
                R.id.book_read_night_bt, R.id.book_read_eyeshield_bt, R.id.book_read_page_mode_bt,
                R.id.book_read_font_bt, R.id.book_read_more_set_bt, R.id.book_read_brightness_system_bt,
                R.id.book_read_tts_slow_bt, R.id.book_read_tts_fast_bt, R.id.book_read_tts_voice_bt,
                R.id.book_read_tts_stop_bt, R.id.book_read_reload_bt};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(clickListener);
        }

        // Progress 0..100 maps to window brightness 0.0..1.0; a user value of 0 is stored as 1,
        // giving 0.01 instead of a black screen.
        brightnessBar.setMax(100);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // applyBrightness calls setProgress itself; checking fromUser keeps that call from
                // storing and applying the value a second time.
                if (fromUser) {
                    ReaderSettings.getInstance().setBrightness(Math.max(1, progress));
                    applyBrightness();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        adapter = new ReadChapterAdapter(this, pager);
        // The ad flag is set before any measuring, because measurePage sizes the page footer from
        // the adapter's item layout.
        adapter.setShowAd(AdConfigManager.getInstance().isInsertRectShown() || AdConfigManager.getInstance().isTextLinkShown());
        layoutManager = new LinearLayoutManager(this, orientation(), false);
        pager.setLayoutManager(layoutManager);
        pager.setAdapter(adapter);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The position at the start of a drag is remembered so that, when the pager
                // settles, a swipe that stayed on the last page can be told apart from one that
                // reached it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dragStartPosition = visiblePosition();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = visiblePosition();
                    // Only a drag that started and ended on the last loaded page counts as a swipe
                    // past the end; nextPage then waits for the next chapter or opens the end
                    // screen.
                    if (position == dragStartPosition && position == pages.size() - 1) {
                        // A swipe past the last page of the book.
                        nextPage();
                    } else if (position != RecyclerView.NO_POSITION) {
                        onPageShown(position);
                    }
                    dragStartPosition = -1;
                }
            }
        });
        // Taps are read by a GestureDetector fed from onInterceptTouchEvent, which returns false
        // so the pager still receives and scrolls with the same events.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        pager.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                // Every touch restarts the screen-off timer.
                keepScreenOn();
                return false;
            }
        });
    }

    private int orientation() {
        return ReaderSettings.getInstance().getPageMode() == ReaderSettings.PAGE_MODE_VERTICAL
                ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL;
    }

    private int visiblePosition() {
        // While no page is fully visible, e.g. in the middle of a scroll, the first partly visible
        // page is used instead.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        return position != RecyclerView.NO_POSITION ? position : layoutManager.findFirstVisibleItemPosition();
    }

    // ---- chapter list ----

    private void loadChapterList(final String startChapterId) {
        reloadLayout.setVisibility(View.GONE);
        showLoading();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                List<ChapterBean> list = null;
                try {
                    if (localFile) {
                        // For a local book the file path is kept in the shelf row's icon field;
                        // ChapterManager splits that file into chapters.
                        list = ChapterManager.getInstance().loadChapters(novelId, collectBook.getIcon(), bookName, LOCAL_SYNC_THRESHOLD);
                    } else {
                        list = fetchChapterList(novelId);
                    }
                } catch (Exception e) {
                    // A failure leaves list null, which gives an empty result and then the reload
                    // view.
                    e.printStackTrace();
                }
                final List<ChapterBean> result = new ArrayList<>();
                if (list != null) {
                    for (ChapterBean chapter : list) {
                        // Entries whose url is this marker are dropped, so they get no pages and
                        // are not counted in the progress percentage or in neighbour loading.
                        if (!"ROLLNAME_LAYOUT_KEY".equals(chapter.getUrl())) {
                            result.add(chapter);
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have finished while the worker ran; its views are then
                        // left alone.
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        if (result.isEmpty()) {
                            showReloadView();
                            return;
                        }
                        chapters.clear();
                        chapters.addAll(result);
                        int index = indexOfChapter(startChapterId);
                        // No matching chapter opens the first chapter at page 1; a match opens the
                        // saved page but never below 1, e.g. readPage 0 becomes page 1.
                        openChapter(index < 0 ? 0 : index, index < 0 ? 1 : Math.max(1, readPage));
                        // This runs before openChapter's pages arrive, so chapterIndex has not
                        // moved yet; saveProgress later updates this row's content and time on
                        // every page.
                        writeFootprint();
                    }
                });
            }
        });
    }

    /**
     * The chapter list of a server book: fetched and stored as ChapterBean rows, or the stored
     * rows when the server cannot be reached. Volume rows are included.
     */
    public static List<ChapterBean> fetchChapterList(String novelId) {
        List<ChapterBean> list = null;
        try {
            JSONObject json = HttpRequests.getJsonCached(ApiUrls.getBookUrl(novelId), true);
            if (json != null && json.optJSONObject("data") != null) {
                list = GsonDataHelper.formListToChapterBean(novelId, json);
                if (list != null && !list.isEmpty()) {
                    // Stored rows are replaced only when the answer parsed into a non-empty list,
                    // so a bad answer keeps the previous catalogue.
                    DataSupport.deleteAll(ChapterBean.class, "novelId = ?", novelId);
                    DataSupport.saveAll(list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null || list.isEmpty()) {
            // Used when the request failed, threw or parsed to nothing; it is empty for a book
            // whose catalogue was never stored.
            list = DataSupport.where("novelId = ?", novelId).find(ChapterBean.class);
        }
        return list;
    }

    private int indexOfChapter(String chapterId) {
        // Linear scan over the oids; a null or empty id, or no match, gives -1.
        if (!TextUtils.isEmpty(chapterId)) {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapterId.equals(chapters.get(i).getOid())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void showReloadView() {
        hideLoading();
        reloadLayout.setVisibility(View.VISIBLE);
    }

    // ---- chapters and pages ----

    /** Shows the chapter alone, at the given 1-based page (clamped), then loads its neighbours. */
    private void openChapter(final int index, final int page) {
        showLoading();
        // Measured on the main thread before the task is queued, because it reads view and
        // resource sizes; the worker only reads the stored floats.
        measurePage();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final List<BookChapter> chapterPages = buildPages(index);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        // A direct jump replaces any page turn that was waiting for a neighbour
                        // chapter.
                        pendingMove = 0;
                        pages.clear();
                        pages.addAll(chapterPages);
                        loadedFrom = index;
                        loadedTo = index;
                        refreshAdapter();
                        // The 1-based page is clamped to the chapter, e.g. page 7 of a 5-page
                        // chapter becomes position 4 and page 0 becomes position 0.
                        int position = Math.min(Math.max(page, 1), chapterPages.size()) - 1;
                        pager.scrollToPosition(position);
                        // Position 0 or the last position starts a neighbour load at once; in a
                        // one-page chapter both hold, and only the next chapter is requested.
                        onPageShown(position);
                    }
                });
            }
        });
    }

    /** Loads the chapter after the loaded ones (append) or before them (prepend). */
    private void loadNeighbour(final boolean next) {
        // The chapter just after loadedTo or just before loadedFrom; out-of-range indexes at
        // either end of the book do nothing.
        final int index = next ? loadedTo + 1 : loadedFrom - 1;
        if (loadingNeighbour || index < 0 || index >= chapters.size()) {
            return;
        }
        loadingNeighbour = true;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final List<BookChapter> chapterPages = buildPages(index);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even when the result is thrown away, so later loads can start.
                        loadingNeighbour = false;
                        // openChapter or repaginate may have reset the loaded range while this
                        // build ran; e.g. if loadedTo moved from 4 to 9, index 5 no longer fits
                        // and the pages are discarded.
                        if (isFinishing() || index != (next ? loadedTo + 1 : loadedFrom - 1)) {
                            return;
                        }
                        if (next) {
                            pages.addAll(chapterPages);
                            loadedTo = index;
                            refreshAdapter();
                        } else {
                            // Prepending shifts every loaded page; showing position 0 and adding a
                            // 12-page chapter moves currentPosition to 12 and scrolls there, so
                            // the same page stays on screen.
                            pages.addAll(0, chapterPages);
                            loadedFrom = index;
                            currentPosition += chapterPages.size();
                            refreshAdapter();
                            pager.scrollToPosition(currentPosition);
                        }
                        // A page turn that waited for this chapter is applied now: +1 from the old
                        // last page lands on the new chapter's first page, and -1 after a prepend
                        // lands on the previous chapter's last page because currentPosition was
                        // already shifted.
                        int move = pendingMove;
                        pendingMove = 0;
                        if (move != 0) {
                            // showPosition goes through onPageShown, which may start the next
                            // neighbour load.
                            showPosition(currentPosition + move);
                        }
                    }
                });
            }
        });
    }

    private void refreshAdapter() {
        // The adapter is emptied and refilled from pages every time; pages stays the list that
        // positions refer to.
        adapter.clear();
        adapter.addAll(pages);
        adapter.notifyDataSetChanged();
    }

    /**
     * On a worker thread: the chapter's text from its file, fetching it first when needed, cut
     * into pages. A chapter that cannot be had gives one page marked "LOAD_FAILED".
     */
    private List<BookChapter> buildPages(int index) {
        ChapterBean chapter = chapters.get(index);
        String oid = chapter.getOid();
        // A cached cut skips the file entirely; otherwise the file is made sure of and cut, and
        // paginate's result is read back from the cache.
        List<Vector> cut = pageCache.getPages(oid);
        if (cut == null && ensureChapterFile(chapter)) {
            pageCache.paginate(novelId, oid, chapter.getName(), pageWidth, pageHeight);
            cut = pageCache.getPages(oid);
        }
        List<BookChapter> result = new ArrayList<>();
        int chapterId = chapterIdOf(chapter, index);
        // One page holding the single line LOAD_FAILED stands for a chapter that could not be
        // read; onTap checks for it to retry that chapter.
        if (cut == null || cut.isEmpty()) {
            List<String> failed = new ArrayList<>();
            failed.add("LOAD_FAILED");
            result.add(newPage(chapter, chapterId, 1, 1, failed));
            return result;
        }
        for (int i = 0; i < cut.size(); i++) {
            List<String> lines = new ArrayList<>();
            // Each element of the cut line vector becomes one string line of the page.
            for (Object line : cut.get(i)) {
                lines.add(String.valueOf(line));
            }
            result.add(newPage(chapter, chapterId, i + 1, cut.size(), lines));
        }
        return result;
    }

    private BookChapter newPage(ChapterBean chapter, int chapterId, int page, int allPage, List<String> lines) {
        BookChapter item = new BookChapter();
        item.setNovelid(novelId);
        item.setChapterId(chapterId);
        item.setChapterName(chapter.getName());
        item.setReadPage(page);
        item.setAllPage(allPage);
        item.setValues(lines);
        return item;
    }

    private int chapterIdOf(ChapterBean chapter, int index) {
        try {
            // A numeric oid becomes the page's chapterId; any other oid falls back to the list
            // index, e.g. oid "abc" at index 3 gives 3.
            return Integer.parseInt(chapter.getOid());
        } catch (Exception e) {
            return index;
        }
    }

    /**
     * Makes sure the chapter file exists: a local book's files are written by ChapterManager and
     * AppService (waited for up to 15 s); a server chapter is fetched and written.
     */
    private boolean ensureChapterFile(ChapterBean chapter) {
        if (BookFilePath.hasChapter(novelId, chapter.getOid())) {
            return true;
        }
        if (localFile) {
            // Polls 75 times 200 ms, at most 15 s, for a file written by another thread. An
            // interrupt, such as from shutdownNow in onDestroy, ends the wait with false.
            for (int i = 0; i < 75 && !BookFilePath.hasChapter(novelId, chapter.getOid()); i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return BookFilePath.hasChapter(novelId, chapter.getOid());
        }
        // The chapter's own url, which a chosen source sets, is used before the default chapter
        // url built from the ids.
        String url = TextUtils.isEmpty(chapter.getUrl()) ? ApiUrls.getBookChapterUrl(novelId, chapter.getOid()) : chapter.getUrl();
        String text = parseChapterText(HttpRequests.getString(url));
        // Nothing is written for an empty answer, so buildPages returns the failed page and a
        // later tap tries again.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        BookFilePath.writeChapter(novelId, chapter.getOid(), text);
        return true;
    }

    /**
     * The text of a chapter page from the server: the JSON envelope's data.content (or data as
     * text), or the body itself, with HTML line breaks made newlines and tags removed. Null when
     * the answer holds no text.
     */
    public static String parseChapterText(String body) {
        if (body == null) {
            return null;
        }
        String text = body.trim();
        // Only a body starting with "{" is treated as JSON; if it does not parse, the raw body
        // text is used.
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                Object data = json.opt("data");
                if (data instanceof JSONObject) {
                    text = ((JSONObject) data).optString("content");
                } else if (data instanceof String) {
                    text = (String) data;
                } else {
                    // With no data object or string, the top-level content is used; optString
                    // gives "" when it is absent, which ends as null below.
                    text = json.optString("content");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Line breaks first, then tags: "a<br/>b</p><p>c" becomes "a\nb\nc". &amp; is replaced
        // last, so "&amp;lt;" ends as "&lt;" rather than "<".
        text = text.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return text.trim().length() == 0 ? null : text;
    }

    /** The page size from the pager and the page layout (header, side padding, footer). */
    private void measurePage() {
        // Before the first layout the pager measures 0, so the display size is used instead.
        int width = pager.getWidth() > 0 ? pager.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = pager.getHeight() > 0 ? pager.getHeight() : getResources().getDisplayMetrics().heightPixels;
        int footer = getResources().getDimensionPixelSize(R.dimen.read_page_footer_height);
        // With the ad item layout the footer holds the ad, so its height plus 30 dp replaces the
        // normal footer.
        if (adapter.getItemLayoutId(0) == R.layout.item_read_list_content_adview_layout) {
            footer = AdConfigManager.getInstance().getAdHeight() + DensityUtils.dp2px(30);
        }
        pageWidth = width - 2 * getResources().getDimensionPixelSize(R.dimen.read_page_padding);
        // E.g. a 1920 px pager with a 100 px header and an 80 px footer leaves 1740 px of text
        // height.
        pageHeight = height - getResources().getDimensionPixelSize(R.dimen.read_page_header_height) - footer;
    }

    /** Called whenever a page settles in the pager. */
    private void onPageShown(int position) {
        if (position < 0 || position >= pages.size()) {
            return;
        }
        currentPosition = position;
        BookChapter page = pages.get(position);
        // The chapter is found again from the page's chapterId; when that is an index rather than
        // an oid, no match is found and loadedFrom is used.
        chapterIndex = indexOfChapter(String.valueOf(page.getChapterId()));
        if (chapterIndex < 0) {
            chapterIndex = loadedFrom;
        }
        readPage = page.getReadPage();
        adapter.refreshPage(page);
        // Progress is written for every settled page, not only when leaving.
        saveProgress();
        // Reaching the last page loads the next chapter, reaching the first the previous one;
        // else-if means a single loaded page only asks for the next.
        if (position == pages.size() - 1) {
            loadNeighbour(true);
        } else if (position == 0) {
            loadNeighbour(false);
        }
    }

    private BookChapter currentPage() {
        return currentPosition >= 0 && currentPosition < pages.size() ? pages.get(currentPosition) : null;
    }

    private ChapterBean currentChapter() {
        return chapterIndex >= 0 && chapterIndex < chapters.size() ? chapters.get(chapterIndex) : null;
    }

    private void nextPage() {
        if (pages.isEmpty()) {
            return;
        }
        // Inside the loaded pages it just moves; at the last chapter of the book it opens the end
        // screen; otherwise it waits for the next chapter.
        if (currentPosition < pages.size() - 1) {
            showPosition(currentPosition + 1);
        } else if (loadedTo >= chapters.size() - 1) {
            openReadEnd();
        } else {
            // Set before the load; if a load is already running, loadNeighbour returns at once and
            // the running load applies this move when it lands.
            pendingMove = 1;
            loadNeighbour(true);
        }
    }

    private void prevPage() {
        if (currentPosition > 0) {
            showPosition(currentPosition - 1);
        } else if (loadedFrom <= 0) {
            // At the first page of the book there is nothing to go back to, so only a message is
            // shown.
            ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_read_first_page_txt));
        } else {
            pendingMove = -1;
            loadNeighbour(false);
        }
    }

    private void showPosition(int position) {
        // scrollToPosition jumps without scrolling through states, so the scroll listener does not
        // see it and onPageShown is called directly.
        pager.scrollToPosition(position);
        onPageShown(position);
    }

    private void openReadEnd() {
        startActivity(new Intent(this, BookReadEndActivity.class));
    }

    /** Cuts the loaded chapters again after a font or size change, keeping the reading place. */
    private void repaginate() {
        BookChapter page = currentPage();
        if (page == null) {
            // With no page to keep, only the cached cuts are dropped and the items redrawn.
            pageCache.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        int index = chapterIndex;
        // The place is kept as a fraction of the chapter: page 3 of 10 gives 0.2, and after the
        // chapter is recut into 15 pages that is position 3, page 4.
        float ratio = page.getAllPage() > 0 ? (page.getReadPage() - 1) / (float) page.getAllPage() : 0;
        pageCache.clear();
        final int target = index;
        measurePage();
        final float keep = ratio;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final List<BookChapter> chapterPages = buildPages(target);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the current chapter survives the recut; its neighbours are loaded
                        // again through onPageShown.
                        pages.clear();
                        pages.addAll(chapterPages);
                        loadedFrom = target;
                        loadedTo = target;
                        refreshAdapter();
                        int position = Math.min((int) (keep * chapterPages.size()), chapterPages.size() - 1);
                        pager.scrollToPosition(position);
                        onPageShown(position);
                    }
                });
            }
        });
    }

    /** Fetches a failed or wrong chapter again, dropping its cached file and pages. */
    private void reloadChapter(int index) {
        ChapterBean chapter = index >= 0 && index < chapters.size() ? chapters.get(index) : null;
        if (chapter == null) {
            return;
        }
        // Cached pages are dropped, and for a server book the file too, so ensureChapterFile
        // fetches the chapter again, from its url if a source was chosen. A local book's file is
        // kept.
        pageCache.removePages(chapter.getOid());
        if (!localFile) {
            new File(BookFilePath.getBookFilePath(novelId, "1", chapter.getOid())).delete();
        }
        openChapter(index, 1);
    }

    // ---- progress ----

    private void saveProgress() {
        ChapterBean chapter = currentChapter();
        if (chapter == null) {
            return;
        }
        try {
            // The chapter oid is also passed as the last chapter id.
            BookManager.getInstance().saveReadProgress(novelId, chapter.getOid(), chapter.getName(), readPage, chapter.getOid());
            // saveReadProgress keeps the chapter and page on the shelf row; the percentage read goes
            // beside them.
            ContentValues values = new ContentValues();
            // Whole-chapter percentage with integer division, e.g. chapterIndex 4 of 10 chapters
            // gives 50 and the last chapter gives 100.
            values.put("progress", (chapterIndex + 1) * 100 / chapters.size());
            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", novelId);
            ContentValues footprint = new ContentValues();
            footprint.put("content", chapter.getName());
            footprint.put("readTime", System.currentTimeMillis());
            // Updates the row written by writeFootprint with the chapter now being read and the
            // time.
            DataSupport.updateAll(Footprint.class, footprint, "novelId = ?", novelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One Footprint row per book, replaced each time the book is opened. */
    private void writeFootprint() {
        try {
            // Delete and insert keep a single row per novel.
            DataSupport.deleteAll(Footprint.class, "novelId = ?", novelId);
            Footprint footprint = new Footprint();
            footprint.setNovelId(novelId);
            footprint.setName(bookName);
            // A server book's details are used first; a shelf-only book falls back to its shelf
            // row.
            if (book != null) {
                footprint.setAuthor(book.getAuthor());
                footprint.setCategory(book.getCName());
                footprint.setIcon(book.getImg());
            } else if (collectBook != null) {
                footprint.setAuthor(collectBook.getAuthor());
                footprint.setCategory(collectBook.getBookType());
                footprint.setIcon(collectBook.getIcon());
            }
            ChapterBean chapter = currentChapter();
            footprint.setContent(chapter != null ? chapter.getName() : "");
            footprint.setReadTime(System.currentTimeMillis());
            footprint.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- taps, keys, menus ----

    private void onTap(float x, float y) {
        // While the menu is shown any tap only hides it, whatever part of the page was touched.
        if (menuShown) {
            hideMenu();
            return;
        }
        BookChapter page = pageAt(x, y);
        // Tapping a failed page retries that chapter instead of turning the page.
        if (page != null && page.getValues() != null && !page.getValues().isEmpty()
                && "LOAD_FAILED".equals(page.getValues().get(0))) {
            reloadChapter(indexOfChapter(String.valueOf(page.getChapterId())));
            return;
        }
        boolean vertical = orientation() == LinearLayoutManager.VERTICAL;
        float size = vertical ? pager.getHeight() : pager.getWidth();
        float at = vertical ? y : x;
        // The tap axis is split in thirds, e.g. a 1080 px wide pager: x below 360 goes back, above
        // 720 forward, the middle opens the menu. With fullscreen click-next set, the first third
        // also goes forward.
        if (at < size / 3) {
            if (BookManager.getInstance().isFullscreenClickNext()) {
                nextPage();
            } else {
                prevPage();
            }
        } else if (at > size * 2 / 3) {
            nextPage();
        } else {
            showMenu();
        }
    }

    private BookChapter pageAt(float x, float y) {
        View child = pager.findChildViewUnder(x, y);
        int position = child == null ? RecyclerView.NO_POSITION : pager.getChildAdapterPosition(child);
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && BookManager.getInstance().isVolumeFlipPage() && !menuShown) {
            // Only the first key-down of a press turns a page, so holding the key does not run
            // through pages.
            if (event.getRepeatCount() == 0) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    nextPage();
                } else {
                    prevPage();
                }
            }
            // The key is consumed so the volume does not change while it turns pages.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && menuShown) {
            hideMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && BookManager.getInstance().isVolumeFlipPage() && !menuShown) {
            // The matching key-up is consumed too, for the same keys and conditions.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showMenu() {
        menuShown = true;
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        settingsPanel.setVisibility(View.GONE);
        ImmersiveHelper.applyImmersive(this, false, true);
    }

    private void hideMenu() {
        menuShown = false;
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
        ImmersiveHelper.applyImmersive(this, true, true);
    }

    private final OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            ReaderSettings settings = ReaderSettings.getInstance();
            switch (v.getId()) {
                case R.id.book_read_back:
                    finish();
                    break;
                case R.id.book_read_reload_bt:
                    BookChapter page = currentPage();
                    // Reloads the catalogue and returns to the chapter of the page shown, or to
                    // the saved position when no page exists.
                    loadChapterList(page == null ? null : String.valueOf(page.getChapterId()));
                    break;
                case R.id.book_read_prev_chapter_bt:
                    if (chapterIndex > 0) {
                        // Chapter buttons open the neighbour chapter alone at page 1, dropping the
                        // other loaded chapters.
                        openChapter(chapterIndex - 1, 1);
                    }
                    break;
                case R.id.book_read_next_chapter_bt:
                    if (chapterIndex < chapters.size() - 1) {
                        openChapter(chapterIndex + 1, 1);
                    } else {
                        openReadEnd();
                    }
                    break;
                case R.id.book_read_catalogue_bt:
                    openCatalogue();
                    break;
                case R.id.book_read_settings_bt:
                    settingsPanel.setVisibility(settingsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
                case R.id.book_read_mark_bt:
                    toggleBookMark();
                    break;
                case R.id.book_read_cache_bt:
                    showCacheDialog();
                    break;
                case R.id.book_read_source_bt:
                    showSourceDialog();
                    break;
                case R.id.book_read_report_bt:
                    ChapterBean chapter = currentChapter();
                    if (chapter != null && !localFile) {
                        AppHelper.reportError(BookReadActivity.this, novelId, chapter.getOid());
                    }
                    break;
                case R.id.book_read_tts_bt:
                    hideMenu();
                    SpeechPluginManager.getInstance().prepare(BookReadActivity.this, BookReadActivity.this);
                    break;
                case R.id.book_read_font_small_bt:
                    // Font size changes the page cut, so the pages are recut; the night and
                    // eye-shield toggles below only redraw.
                    settings.setFontSize(settings.getFontSize() - 1);
                    applyTheme();
                    repaginate();
                    break;
                case R.id.book_read_font_big_bt:
                    settings.setFontSize(settings.getFontSize() + 1);
                    applyTheme();
                    repaginate();
                    break;
                case R.id.book_read_night_bt:
                    settings.setNight(!settings.isNight());
                    applyTheme();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.book_read_eyeshield_bt:
                    settings.setEyeShield(!settings.isEyeShield());
                    applyTheme();
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.book_read_page_mode_bt:
                    settings.setPageMode(settings.getPageMode() == ReaderSettings.PAGE_MODE_VERTICAL
                            ? ReaderSettings.PAGE_MODE_HORIZONTAL : ReaderSettings.PAGE_MODE_VERTICAL);
                    // Only the scroll direction changes; the pages stay and the pager returns to
                    // the same position.
                    layoutManager.setOrientation(orientation());
                    applyTheme();
                    pager.scrollToPosition(currentPosition);
                    break;
                case R.id.book_read_brightness_system_bt:
                    // -1 means the system brightness is used.
                    settings.setBrightness(-1);
                    applyBrightness();
                    break;
                case R.id.book_read_font_bt:
                    startActivityForResult(new Intent(BookReadActivity.this, ReadFontActivity.class), REQUEST_FONT);
                    break;
                case R.id.book_read_more_set_bt:
                    startActivityForResult(new Intent(BookReadActivity.this, BookMoreSetActivity.class), REQUEST_MORE_SET);
                    break;
                case R.id.book_read_tts_slow_bt:
                    setTtsSpeed(ttsSpeed - 1);
                    break;
                case R.id.book_read_tts_fast_bt:
                    setTtsSpeed(ttsSpeed + 1);
                    break;
                case R.id.book_read_tts_voice_bt:
                    // The voice switches between "0" and "1" and reading restarts from the current
                    // page.
                    ttsVoice = "0".equals(ttsVoice) ? "1" : "0";
                    SpeechPluginManager.getInstance().setVoice(ttsVoice);
                    speakFromCurrentPage();
                    break;
                case R.id.book_read_tts_stop_bt:
                    stopSpeaking();
                    break;
                default:
                    break;
            }
        }
    };

    /** Colours, the font size label and the brightness follow ReaderSettings. */
    private void applyTheme() {
        ReaderSettings settings = ReaderSettings.getInstance();
        rootView.setBackgroundColor(settings.getBackgroundColor());
        fontSizeText.setText(String.valueOf(settings.getFontSize()));
        findViewById(R.id.book_read_night_bt).setSelected(settings.isNight());
        findViewById(R.id.book_read_eyeshield_bt).setSelected(settings.isEyeShield());
        ((TextView) findViewById(R.id.book_read_page_mode_bt)).setText(settings.getPageMode() == ReaderSettings.PAGE_MODE_VERTICAL
                ? R.string.book_read_page_mode_vertical_txt : R.string.book_read_page_mode_horizontal_txt);
        applyBrightness();
    }

    private void applyBrightness() {
        int brightness = ReaderSettings.getInstance().getBrightness();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // -1 gives BRIGHTNESS_OVERRIDE_NONE; other values are divided by 100, e.g. 40 gives 0.4.
        params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 100f;
        getWindow().setAttributes(params);
        // In system mode the bar shows the middle, 50.
        brightnessBar.setProgress(brightness < 0 ? 50 : brightness);
        findViewById(R.id.book_read_brightness_system_bt).setSelected(brightness < 0);
    }

    private final Runnable screenOffRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /** Screen-off modes 0..4: the system's timeout, 5, 10 or 30 minutes after the last touch, never. */
    private void applyScreenOffMode() {
        // Any pending timer is dropped first so an old mode cannot switch the screen off later.
        handler.removeCallbacks(screenOffRunnable);
        int mode = BookManager.getInstance().getScreenOffMode();
        if (mode == 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            keepScreenOn();
        }
    }

    private void keepScreenOn() {
        int mode = BookManager.getInstance().getScreenOffMode();
        if (mode == 0) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacks(screenOffRunnable);
        // Indexed by mode: 1 gives 5 min, 2 gives 10, 3 gives 30. Mode 4 is past the end, so no
        // timer is set and the screen stays on while this window is shown.
        int[] minutes = {0, 5, 10, 30};
        if (mode < minutes.length) {
            // When it fires only the keep-on flag is cleared and the system timeout takes over;
            // the next touch sets the flag again.
            handler.postDelayed(screenOffRunnable, minutes[mode] * 60 * 1000L);
        }
    }

    // ---- catalogue, bookmarks, cache, source ----

    private void openCatalogue() {
        // The catalogue screen takes a Book, so a shelf-only book gets one built from its id and
        // name.
        Book target = book;
        if (target == null) {
            target = new Book();
            target.setId(novelId);
            target.setName(bookName);
        }
        Intent intent = new Intent(this, BookNovelDirActivity.class);
        intent.putExtra("book", target);
        ChapterBean chapter = currentChapter();
        intent.putExtra("readChapterId", chapter == null ? "" : chapter.getOid());
        startActivityForResult(intent, REQUEST_CATALOGUE);
        hideMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CATALOGUE && resultCode == RESULT_OK && data != null) {
            int index = indexOfChapter(data.getStringExtra("chapterId"));
            // A chapter id not found in the loaded list is ignored.
            if (index >= 0) {
                openChapter(index, Math.max(1, data.getIntExtra("page", 1)));
            }
        } else if (requestCode == REQUEST_MORE_SET) {
            // Runs for any result code, since the settings screen may have changed the screen-off
            // mode or fullscreen.
            applyScreenOffMode();
            ImmersiveHelper.applyImmersive(this, !menuShown, true);
        }
    }

    /** Adds a bookmark at the current page, or removes the one that is there. */
    private void toggleBookMark() {
        ChapterBean chapter = currentChapter();
        if (chapter == null) {
            return;
        }
        String page = String.valueOf(readPage);
        // A bookmark is identified by novel, chapter oid and page number as a string; a second
        // press on the same page removes it.
        BookMark existing = DataSupport.where("novelId = ? and chapterId = ? and page = ?", novelId, chapter.getOid(), page)
                .findFirst(BookMark.class);
        if (existing != null) {
            DataSupport.deleteAll(BookMark.class, "novelId = ? and chapterId = ? and page = ?", novelId, chapter.getOid(), page);
            ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_read_mark_removed_txt));
            return;
        }
        String text = pageCache.getPageText(chapter.getOid(), readPage);
        BookMark mark = new BookMark();
        mark.setNovelId(novelId);
        mark.setChapterId(chapter.getOid());
        mark.setChapterName(chapter.getName());
        mark.setPage(readPage);
        // The stored excerpt is at most 40 characters of the page text.
        mark.setContent(text.length() > 40 ? text.substring(0, 40) : text);
        mark.setTime(System.currentTimeMillis());
        mark.save();
        ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_read_mark_added_txt));
    }

    private void showCacheDialog() {
        if (localFile) {
            ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_read_local_no_net_txt));
            return;
        }
        new BookCacheDialog(this, new OnSingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Whole book, or "from here": the chapters from the one being read on.
                ChapterBean chapter = currentChapter();
                // The "from here" entry passes the current chapter's oid; any other choice passes
                // null, the whole book.
                String from = v.getId() == R.id.pop_book_cache_at_txt && chapter != null ? chapter.getOid() : null;
                AppCleanupManager.getInstance().cacheBook(BookReadActivity.this, novelId, bookName, true, from, null);
            }
        }).show();
        hideMenu();
    }

    private void showSourceDialog() {
        final ChapterBean chapter = currentChapter();
        if (chapter == null || localFile) {
            ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_read_local_no_net_txt));
            return;
        }
        hideMenu();
        showLoading();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                List<ChapterSource> sources = null;
                try {
                    JSONObject json = HttpRequests.getJson(ApiUrls.getUrlSourceUrl(novelId, chapter.getOid(), chapter.getOid()));
                    JSONArray array = json == null ? null : json.optJSONArray("data");
                    if (array != null) {
                        sources = GsonDataHelper.forChapterSource(array);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<ChapterSource> result = sources;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // Null means the request or parse failed; both that and an empty list end
                        // with the same message.
                        if (result == null || result.isEmpty()) {
                            ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_change_source_none_txt));
                            return;
                        }
                        showSources(result);
                    }
                });
            }
        });
    }

    /** The sources of the current chapter; picking one loads the chapter again from that site. */
    private void showSources(final List<ChapterSource> sources) {
        final AppCompatDialog dialog = new AppCompatDialog(this);
        dialog.setTitle(R.string.book_change_source_txt);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        ChapterSourceAdapter sourceAdapter = new ChapterSourceAdapter(this);
        sourceAdapter.addAll(sources);
        sourceAdapter.setOnItemClickListener(new RecyclerArrayAdapter.ArrayItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dialog.dismiss();
                // chapterIndex is read when the source is picked, so it is the chapter shown then.
                ChapterBean chapter = chapters.get(chapterIndex);
                // The chapter url is the source base plus oid plus ".html", e.g. base B and oid
                // "12" give B12.html.
                chapter.setUrl(sources.get(position).getUrl() + chapter.getOid() + ".html");
                reloadChapter(chapterIndex);
            }
        });
        list.setAdapter(sourceAdapter);
        dialog.setContentView(list);
        dialog.show();
    }

    // ---- read aloud ----

    @Override
    public void onInitResult(final boolean ok, boolean sleep) {
        // The engine callback may come on another thread, so the views are changed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ok) {
                    speaking = false;
                    ttsPanel.setVisibility(View.GONE);
                    ToastUtils.show(BookReadActivity.this, ResourceUtils.getString(BookReadActivity.this, R.string.book_read_tts_failed_txt));
                    return;
                }
                // Speed and voice are pushed to the engine only when reading starts; while
                // speaking, the buttons set them directly.
                if (!speaking) {
                    SpeechPluginManager.getInstance().setSpeed(ttsSpeed);
                    SpeechPluginManager.getInstance().setVoice(ttsVoice);
                }
                speakFromCurrentPage();
            }
        });
    }

    /** Reads the rest of the current chapter aloud, page by page, from the current page. */
    private void speakFromCurrentPage() {
        BookChapter page = currentPage();
        ChapterBean chapter = currentChapter();
        if (page == null || chapter == null) {
            return;
        }
        List<SpeechSynthesizeBag> bags = new ArrayList<>();
        // From the current page to the end of this chapter; the next chapter is not queued.
        for (int i = page.getReadPage(); i <= page.getAllPage(); i++) {
            String text = pageCache.getPageTextLenient(chapter.getOid(), i);
            if (!TextUtils.isEmpty(text)) {
                SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
                bag.setText(text);
                // Utterance ids are oid and page, e.g. "12_3".
                bag.setUtteranceId(chapter.getOid() + "_" + i);
                bags.add(bag);
            }
        }
        // No text is treated like a failed call: -1, and any non-zero result from speakBatch,
        // hides the panel.
        int result = bags.isEmpty() ? -1 : SpeechPluginManager.getInstance().speakBatch(bags);
        if (result != 0) {
            speaking = false;
            ttsPanel.setVisibility(View.GONE);
            ToastUtils.show(this, ResourceUtils.getString(this, R.string.book_read_tts_failed_txt));
            return;
        }
        speaking = true;
        ttsSpeedText.setText(String.valueOf(ttsSpeed));
        ttsPanel.setVisibility(View.VISIBLE);
    }

    private void setTtsSpeed(int speed) {
        // Clamped to 0..9, e.g. 10 becomes 9; reading then restarts at the current page at the new
        // speed.
        ttsSpeed = Math.max(0, Math.min(9, speed));
        ttsSpeedText.setText(String.valueOf(ttsSpeed));
        SpeechPluginManager.getInstance().setSpeed(ttsSpeed);
        speakFromCurrentPage();
    }

    private void stopSpeaking() {
        speaking = false;
        ttsPanel.setVisibility(View.GONE);
        SpeechPluginManager.getInstance().release();
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        // Resets the text that chapter-split status messages may have changed.
        loadingText.setText(R.string.book_read_loading_txt);
    }

    // ---- events ----

    @Override
    protected void onEventCallback(EventMessage msg) {
        String key = msg.getKey();
        if (AppConstants.CHAPTER_LOAD_STATUS.equals(key)) {
            // "1" reading the file, "2" splitting it, "3" done.
            String status = String.valueOf(msg.getData());
            if ("1".equals(status)) {
                loadingText.setText(R.string.book_read_loading_file_txt);
            } else if ("2".equals(status)) {
                loadingText.setText(R.string.book_read_loading_split_txt);
            }
        } else if ("refresh_read_font".equals(msg.getTag())) {
            ReadFont font = (ReadFont) msg.getData();
            if (font != null) {
                // The default font entry stores an empty path, any other its local file; the pages
                // are then recut with it.
                ReaderSettings.getInstance().setFontPath("default_font_url".equals(font.getUrl()) ? "" : font.getLocalPath());
                repaginate();
            }
        } else if ("BOOKREAD_IMMERSION_READ".equals(msg.getAction())) {
            if (AppConstants.EVENT_FULLSCREEN.equals(msg.getData())) {
                if (BookManager.getInstance().isFullscreenMode()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            // Immersive mode is reapplied to match whether the menu is shown.
            ImmersiveHelper.applyImmersive(this, !menuShown, true);
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shelf shows the progress and NEW mark saved here.
        EventMessage<String> refresh = new EventMessage<>();
        refresh.setKey("refresh_shelf_book");
        // Sent on every close so the shelf reloads the progress written while reading.
        EventBus.getDefault().post(refresh);
        // Pending posts from the worker are dropped so none touches views after destroy.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the worker, which ends a wait in ensureChapterFile with false.
        loader.shutdownNow();
        adapter.release();
        // The speech engine is released only when reading aloud was running.
        if (speaking) {
            SpeechPluginManager.getInstance().release();
        }
        ImmersiveHelper.immersiveEnabled = false;
    }
}
