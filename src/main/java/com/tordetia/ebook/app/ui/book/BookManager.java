/*
 * Keeps the reader, shelf and app settings in the default SharedPreferences, one key per setting,
 * and holds the book currently set for reading in a lazily created process-wide instance. Reading
 * progress is not kept in preferences; it is written straight to the matching CollectBook row
 * through LitePal. Chapter names are read once per novel from the stored ChapterBean rows and held
 * in a map until refreshBook or removeCollectBook drops that novel. Every setter commits with
 * apply, so the disk write is asynchronous, but later getters on the same preferences object
 * already see the new value.
 */
package com.tordetia.ebook.app.ui.book;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushManager;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.CollectBook;

import org.litepal.crud.DataSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * 阅读、书架和应用的设置（保存在 SharedPreferences 中，每个设置一个键），当前的书、阅读进度，
 * 以及章节名（按书缓存，refreshBook 后重新读取）。
 */
public class BookManager {

    private static final String KEY_SHELF_MODE = "SP_SHELF_MODE_KEY";
    private static final String KEY_MALE = "SP_GENDER_MALE_KEY";
    private static final String KEY_SCREEN_OFF_MODE = "SP_SCREEN_OFF_MODE_KEY";
    private static final String KEY_VOLUME_FLIP_PAGE = "SP_VOLUME_FLIP_PAGE_KEY";
    private static final String KEY_FULLSCREEN_CLICK_NEXT = "SP_FULLSCREEN_CLICK_NEXT_KEY";
    private static final String KEY_FULLSCREEN_MODE = "SP_READ_FULLSCREEN_KEY";
    private static final String KEY_LANDSCAPE = "SP_READ_LANDSCAPE_KEY";
    private static final String KEY_READ_MODE = "SP_READ_MODE_KEY";
    private static final String KEY_PUSH_ENABLED = "SP_PUSH_ENABLED_KEY";

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from
     * building two instances.
     */
    private static BookManager instance;

    private final SharedPreferences preferences;

    private Book book;

    /**
     * novelId → (章节 id → 章节名)
     */
    private final Map<String, Map<String, String>> chapterNames = new HashMap<>();

    private BookManager() {
        // The preferences come from AppContext, so getInstance needs no Context argument and can
        // be called from anywhere.
        preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    public static synchronized BookManager getInstance() {
        if (instance == null) {
            instance = new BookManager();
        }
        return instance;
    }

    // ---- 性别 ----

    public boolean isMale() {
        // When the key has never been written this returns true, so a fresh install counts as male
        // until selectGender is called.
        return preferences.getBoolean(KEY_MALE, true);
    }

    public boolean isMaleMode() {
        return isMale();
    }

    public void selectGender(boolean male) {
        preferences.edit().putBoolean(KEY_MALE, male).apply();
    }

    // ---- 书架样式：0 大图列表，1 小图列表，2 三列宫格，3 四列宫格 ----

    public int getShelfMode() {
        // 0, the large-cover list, is used until setShelfMode stores another value; no range check
        // is made on what is stored.
        return preferences.getInt(KEY_SHELF_MODE, 0);
    }

    public int getBookcaseMode() {
        return getShelfMode();
    }

    public int getShelfStyle() {
        return getShelfMode();
    }

    public void setShelfMode(int mode) {
        preferences.edit().putInt(KEY_SHELF_MODE, mode).apply();
    }

    // ---- 当前的书和阅读进度 ----

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * 把书架上这本书的阅读位置记为 chapterId 章（名称 chapterName）第 page 页。
     * lastChapterId 是服务器书签记下的章节，与 chapterId 相同。
     */
    public void saveReadProgress(String bookId, String chapterId, String chapterName, int page, String lastChapterId) {
        ContentValues values = new ContentValues();
        values.put("readChapterId", chapterId);
        values.put("readChapterName", chapterName);
        values.put("readPage", page);
        // Rows are matched by collectId only, so a book that has no shelf row gets no progress
        // stored here.
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", bookId);
    }

    /**
     * 书 novelId 的 chapterId 章的名称，取自保存的目录；找不到时为空字符串。
     */
    public String getChapterName(String novelId, int chapterId) {
        Map<String, String> names;
        // The lookup, the database read and the put all happen under one lock, so two threads
        // asking for the same novel read its catalogue once. The inner map is not changed after it
        // is put, which is why the name lookup below runs outside the lock.
        synchronized (chapterNames) {
            names = chapterNames.get(novelId);
            if (names == null) {
                names = new HashMap<>();
                for (ChapterBean chapter : DataSupport.where("novelId = ?", novelId).find(ChapterBean.class)) {
                    names.put(chapter.getOid(), chapter.getName());
                }
                chapterNames.put(novelId, names);
            }
        }
        // Keys are the oid strings, so chapterId 12 is looked up as "12"; an oid stored as "012"
        // would not match and gives "".
        String name = names.get(String.valueOf(chapterId));
        return name == null ? "" : name;
    }

    /**
     * 书的目录或章节已更新：丢弃缓存的章节名，下次重新读取。
     */
    public void refreshBook(String bookId) {
        synchronized (chapterNames) {
            chapterNames.remove(bookId);
        }
    }

    /**
     * 从书架上移除这本书：删除它的书架行和目录。
     */
    public void removeCollectBook(String collectId) {
        DataSupport.deleteAll(CollectBook.class, "collectId = ?", collectId);
        DataSupport.deleteAll(ChapterBean.class, "novelId = ?", collectId);
        refreshBook(collectId);
        // The current book is dropped only when it is the one removed; the null checks keep a
        // missing id or an unset book from throwing.
        if (book != null && collectId != null && collectId.equals(book.getId())) {
            book = null;
        }
    }

    /**
     * 阅读模式：1 不显示章节名和页码，2 不显示广告。
     */
    public int getReadMode() {
        // 0 when never set, which is neither of the two modes.
        return preferences.getInt(KEY_READ_MODE, 0);
    }

    // ---- 屏幕方向 ----

    public boolean isLandscape() {
        return preferences.getBoolean(KEY_LANDSCAPE, false);
    }

    public boolean isPortrait() {
        return !isLandscape();
    }

    // ---- 阅读设置 ----

    /**
     * 锁屏时间：0 跟随系统，1、2、3 三档时间，4 常亮。
     */
    public void setScreenOffMode(int mode) {
        preferences.edit().putInt(KEY_SCREEN_OFF_MODE, mode).apply();
    }

    public int getScreenOffMode() {
        // 0 when never set, meaning the screen follows the system timeout.
        return preferences.getInt(KEY_SCREEN_OFF_MODE, 0);
    }

    public void setVolumeFlipPage(boolean enable) {
        preferences.edit().putBoolean(KEY_VOLUME_FLIP_PAGE, enable).apply();
    }

    public boolean isVolumeFlipPage() {
        return preferences.getBoolean(KEY_VOLUME_FLIP_PAGE, false);
    }

    public void setFullscreenClickNext(boolean enable) {
        preferences.edit().putBoolean(KEY_FULLSCREEN_CLICK_NEXT, enable).apply();
    }

    public boolean isFullscreenClickNext() {
        return preferences.getBoolean(KEY_FULLSCREEN_CLICK_NEXT, false);
    }

    public void setFullscreenMode(boolean enable) {
        preferences.edit().putBoolean(KEY_FULLSCREEN_MODE, enable).apply();
    }

    public boolean isFullscreenMode() {
        return preferences.getBoolean(KEY_FULLSCREEN_MODE, false);
    }

    public boolean isReadingFullScreen() {
        return isFullscreenMode();
    }

    // ---- 推送 ----

    public boolean isPushEnabled() {
        return preferences.getBoolean(KEY_PUSH_ENABLED, false);
    }

    /**
     * 开启推送：在 handler 的线程上启动百度推送并绑定；绑定成功后（onPushBindSuccess）推送记为已开启。
     */
    public void startPush(Context ctx, Handler handler) {
        final Context appContext = ctx.getApplicationContext();
        // startWork runs on the thread that owns the handler's looper, not on the caller's thread.
        // Push is not marked enabled here; only onPushBindSuccess sets the flag.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PushManager.startWork(appContext, 0, "YOUR_BAIDU_PUSH_API_KEY");
            }
        });
    }

    public void onPushBindSuccess() {
        // Only ever set to true in this class; nothing here turns push off again.
        preferences.edit().putBoolean(KEY_PUSH_ENABLED, true).apply();
    }
}
