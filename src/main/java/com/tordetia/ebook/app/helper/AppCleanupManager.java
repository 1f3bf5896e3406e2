/*
 * A singleton whose queue, current job and worker pointer are guarded by its own lock. cacheBook
 * starts a worker thread only when none exists; work then drains the queue until it is empty or
 * active is false, and clears worker so that the next cacheBook starts a fresh thread. Pausing,
 * clearing and deleting act only through the active flag and Job.cancelled, which cache checks
 * before each chapter. Toasts and callbacks go through mainHandler, while progress events are
 * posted from whichever thread changed the row.
 */
package com.tordetia.ebook.app.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.CacheFailedBean;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.DownloadBean;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.ui.book.BookFilePath;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.FileUtils;
import com.tordetia.ebook.app.utils.PathUtil;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

/**
 * The chapter cache download manager (offline reading). Books are queued and cached one at a time
 * on a worker thread: the chapter list comes from the book's catalogue page, and each chapter not
 * yet on disk is fetched and written where the reader looks for it (BookFilePath), both through
 * the reader's own fetchChapterList and parseChapterText. Each book's job
 * is a DownloadBean row (progress = chapters on disk out of total), each chapter that could not
 * be fetched a CacheFailedBean row; every change is announced with a CACHE_BOOK_PROGRESS_KEY event
 * carrying the book id.
 */
public class AppCleanupManager {

    /**
     * Event key; the data is the affected book id, or an empty string after refresh.
     */
    public static final String PROGRESS_KEY = "CACHE_BOOK_PROGRESS_KEY";

    /**
     * Values of DownloadBean.state: WAIT on queueing and LOADING while cache runs, then FINISH,
     * FAILED or PAUSE.
     */
    public static final int STATE_WAIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_FINISH = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_PAUSE = 4;

    public interface CacheCallback {
        void onResult(boolean success);
    }

    private static AppCleanupManager instance;

    /**
     * Books waiting to be cached, in FIFO order; guarded by this and taken by the worker with
     * poll.
     */
    private final LinkedList<Job> queue = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The job being cached, or null; together with queue, it decides whether a book is already
     * scheduled.
     */
    private Job current;
    /**
     * Non-null while a worker thread exists, and reset inside the lock when that thread exits, so
     * at most one worker runs at a time.
     */
    private Thread worker;
    /**
     * Volatile because UI threads set it while the worker reads it between chapters; when false,
     * work takes no new job and cache pauses.
     */
    private volatile boolean active = true;

    public static synchronized AppCleanupManager getInstance() {
        if (instance == null) {
            instance = new AppCleanupManager();
        }
        return instance;
    }

    /** Queues a book for caching; a book already queued or caching is not queued twice. */
    public void cacheBook(Context ctx, String bookId, String bookName, boolean showTip, CacheCallback cb) {
        cacheBook(ctx, bookId, bookName, showTip, null, cb);
    }

    /** Caches the book's chapters from fromChapterId on (all of them when it is null). */
    public void cacheBook(Context ctx, String bookId, String bookName, boolean showTip, String fromChapterId, CacheCallback cb) {
        // The application context is kept because the job outlives the caller and its toasts are
        // shown later.
        final Context context = ctx.getApplicationContext();
        synchronized (this) {
            // The duplicate check and the add happen under one lock, so the worker cannot take the
            // job in between.
            if ((current != null && current.bookId.equals(bookId)) || findJob(bookId) != null) {
                if (showTip) {
                    ToastUtils.show(context, ResourceUtils.getString(context, R.string.cache_book_in_queue_txt, bookName));
                }
                return;
            }
            // An existing row is reused with its old total and progress, which stay visible until
            // the worker updates them.
            DownloadBean bean = getDownload(bookId);
            if (bean == null) {
                bean = new DownloadBean();
                bean.setBookId(bookId);
                bean.setBookName(bookName);
            }
            bean.setState(STATE_WAIT);
            bean.save();
            queue.add(new Job(context, bookId, bookName, showTip, fromChapterId, cb));
            // Re-arms after clearCache; a worker that is still running sees true again and keeps
            // draining the queue.
            active = true;
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, "cache-book");
                worker.start();
            }
        }
        if (showTip) {
            ToastUtils.show(context, ResourceUtils.getString(context, R.string.cache_book_start_txt, bookName));
        }
        postProgress(bookId);
    }

    /** Removes a book's cached chapters and its job. */
    public void deleteDownload(Context ctx, String bookId, String bookName) {
        // A queued job is simply dropped, while the running one is only flagged; cache then stops
        // before its next chapter.
        synchronized (this) {
            Job job = findJob(bookId);
            if (job != null) {
                queue.remove(job);
            }
            if (current != null && current.bookId.equals(bookId)) {
                current.cancelled = true;
            }
        }
        // Files and rows are removed outside the lock, while the worker may still be writing its
        // current chapter.
        FileUtils.deleteFile(new File(PathUtil.getCachePath(), bookId).getAbsolutePath());
        DataSupport.deleteAll(DownloadBean.class, "bookId = ?", bookId);
        DataSupport.deleteAll(CacheFailedBean.class, "bookId = ?", bookId);
        ToastUtils.show(ctx, ResourceUtils.getString(ctx, R.string.cache_book_deleted_txt, bookName));
        postProgress(bookId);
    }

    /** The jobs, newest first: those being cached and those cached. */
    public List<DownloadBean> getDownloads() {
        List<DownloadBean> beans = DataSupport.findAll(DownloadBean.class);
        List<DownloadBean> list = new ArrayList<>();
        if (beans != null) {
            for (DownloadBean bean : beans) {
                // Inserting at index 0 reverses the order that findAll returned.
                list.add(0, bean);
            }
        }
        return list;
    }

    public int getFailedCount(String bookId) {
        // Counts the failure rows from the latest run, since cache clears them when it starts a
        // book.
        return DataSupport.where("bookId = ?", bookId).find(CacheFailedBean.class).size();
    }

    /** Lets the worker go on, or stops it after the chapter it is on. */
    public void setActive(boolean active) {
        // Only writes the volatile flag, so setting it to true does not start a worker by itself.
        this.active = active;
    }

    /** Drops the books still waiting; their jobs show as paused. */
    public synchronized void clearQueue() {
        // The running job is not touched here; only a false active flag stops it.
        for (Job job : queue) {
            setState(job.bookId, STATE_PAUSE);
        }
        queue.clear();
    }

    /** Stops caching and forgets the queue (on exit and logout). */
    public void clearCache() {
        // Active goes false before the queue is emptied, so the worker takes nothing new even if
        // it reaches the lock in between; the current job pauses at its next chapter.
        active = false;
        clearQueue();
    }

    /** Brings the job rows in line with the chapter files on disk, after those were cleared. */
    public void refresh() {
        for (DownloadBean bean : getDownloads()) {
            // The count is the number of entries in the book's folder; a missing folder lists null
            // and counts as zero.
            String[] files = new File(PathUtil.getCachePath(), bean.getBookId()).list();
            int count = files == null ? 0 : files.length;
            // For example, 0 files, progress 12 and not queued deletes the row, while 5 files with
            // progress 12 sets progress to 5. A queued book keeps its row even with an empty
            // folder.
            if (count == 0 && !isQueued(bean.getBookId())) {
                DataSupport.deleteAll(DownloadBean.class, "bookId = ?", bean.getBookId());
            } else if (count < bean.getProgress()) {
                bean.setProgress(count);
                bean.save();
            }
        }
        // An empty id stands for one event covering all books instead of one per row.
        postProgress("");
    }

    public synchronized boolean isQueued(String bookId) {
        return (current != null && current.bookId.equals(bookId)) || findJob(bookId) != null;
    }

    private void work() {
        while (true) {
            Job job;
            synchronized (this) {
                // While paused, null is taken even if jobs are waiting, so the thread exits and
                // the queue is left for a later cacheBook.
                job = active ? queue.poll() : null;
                current = job;
                if (job == null) {
                    // Cleared in the same lock as the empty check, so a cacheBook that adds a job
                    // afterwards sees null and starts a new thread.
                    worker = null;
                    return;
                }
            }
            boolean success = false;
            try {
                success = cache(job);
            } catch (Exception e) {
                e.printStackTrace();
                setState(job.bookId, STATE_FAILED);
            }
            synchronized (this) {
                current = null;
            }
            finish(job, success);
        }
    }

    private boolean cache(Job job) {
        setState(job.bookId, STATE_LOADING);
        // the reader's own catalogue and chapter-page handling, so the files are the ones it reads
        List<ChapterBean> chapters = new ArrayList<>();
        // A chapter matching fromChapterId empties the entries collected before it, so only that
        // chapter and those after it remain; a null fromChapterId keeps them all.
        for (ChapterBean chapter : BookReadActivity.fetchChapterList(job.bookId)) {
            if (job.fromChapterId != null && job.fromChapterId.equals(chapter.getOid())) {
                chapters.clear();   // "from here": the chapters before this one are left out
            }
            // Entries whose url is ROLLNAME_LAYOUT_KEY are left out, so they count neither toward
            // the total nor toward progress.
            if (!"ROLLNAME_LAYOUT_KEY".equals(chapter.getUrl())) {
                chapters.add(chapter);
            }
        }
        if (chapters.isEmpty()) {
            setState(job.bookId, STATE_FAILED);
            return false;
        }
        // Failures from earlier runs are removed, so getFailedCount reflects this run only.
        DataSupport.deleteAll(CacheFailedBean.class, "bookId = ?", job.bookId);
        DownloadBean bean = getDownload(job.bookId);
        // The total is set here but saved only together with the first progress update or the
        // final save.
        bean.setTotal(chapters.size());
        int done = 0;
        int failed = 0;
        for (ChapterBean chapter : chapters) {
            // Both flags are checked before each chapter, so a cancel or pause takes effect after
            // at most one more download.
            if (job.cancelled) {
                return false;
            }
            if (!active) {
                setState(job.bookId, STATE_PAUSE);
                return false;
            }
            // Chapters already on disk are not fetched again but still count as done, so a re-run
            // resumes where it left off.
            if (!BookFilePath.hasChapter(job.bookId, chapter.getOid())) {
                String url = TextUtils.isEmpty(chapter.getUrl()) ? ApiUrls.getBookChapterUrl(job.bookId, chapter.getOid()) : chapter.getUrl();
                String text = BookReadActivity.parseChapterText(HttpRequests.getString(url));
                // A null text records a failure row and skips to the next chapter without adding
                // to progress.
                if (text == null) {
                    CacheFailedBean failure = new CacheFailedBean();
                    failure.setBookId(job.bookId);
                    failure.setChapterId(chapter.getOid());
                    failure.setChapterName(chapter.getName());
                    failure.save();
                    failed++;
                    continue;
                }
                BookFilePath.writeChapter(job.bookId, chapter.getOid(), text);
            }
            // done counts the chapters present on disk; for example, 100 chapters with 3 failures
            // ends at progress 97 of 100 with state FAILED.
            done++;
            bean.setProgress(done);
            bean.setState(STATE_LOADING);
            bean.save();
            postProgress(job.bookId);
        }
        bean.setProgress(done);
        bean.setState(failed == 0 ? STATE_FINISH : STATE_FAILED);
        bean.save();
        BookManager.getInstance().refreshBook(job.bookId);
        return failed == 0;
    }

    private void finish(final Job job, final boolean success) {
        // The row is deleted again as well, because cache may have saved it after deleteDownload
        // ran.
        if (job.cancelled) {
            // a chapter may have been written after deleteDownload emptied the folder
            FileUtils.deleteFile(new File(PathUtil.getCachePath(), job.bookId).getAbsolutePath());
            DataSupport.deleteAll(DownloadBean.class, "bookId = ?", job.bookId);
            postProgress(job.bookId);
            return;
        }
        postProgress(job.bookId);
        // The callback receives success, which is false for paused, cancelled-free failures and
        // empty lists alike.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (job.showTip) {
                    ToastUtils.show(job.context, ResourceUtils.getString(job.context,
                            success ? R.string.cache_book_finish_txt : R.string.cache_book_failed_txt, job.bookName));
                }
                if (job.callback != null) {
                    job.callback.onResult(success);
                }
            }
        });
    }

    /**
     * When the row is gone, nothing is saved, but an event is still posted.
     */
    private void setState(String bookId, int state) {
        DownloadBean bean = getDownload(bookId);
        if (bean != null) {
            bean.setState(state);
            bean.save();
        }
        postProgress(bookId);
    }

    private DownloadBean getDownload(String bookId) {
        return DataSupport.where("bookId = ?", bookId).findFirst(DownloadBean.class);
    }

    private Job findJob(String bookId) {
        // A linear scan; the queue holds at most one job per book because cacheBook rejects
        // duplicates.
        for (Job job : queue) {
            if (job.bookId.equals(bookId)) {
                return job;
            }
        }
        return null;
    }

    private void postProgress(String bookId) {
        EventMessage<String> event = new EventMessage<>();
        event.setKey(PROGRESS_KEY);
        event.setData(bookId);
        EventBus.getDefault().post(event);
    }

    private static class Job {
        final Context context;
        final String bookId;
        final String bookName;
        final boolean showTip;
        final String fromChapterId;
        final CacheCallback callback;
        /**
         * Volatile because deleteDownload sets it on a caller thread while the worker reads it.
         */
        volatile boolean cancelled;

        Job(Context context, String bookId, String bookName, boolean showTip, String fromChapterId, CacheCallback callback) {
            this.context = context;
            this.bookId = bookId;
            this.bookName = bookName;
            this.showTip = showTip;
            this.fromChapterId = fromChapterId;
            this.callback = callback;
        }
    }
}
