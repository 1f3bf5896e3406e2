package com.tordetia.ebook.app.mvp.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.date.DateUtils;

import java.io.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * The shelf: the CollectBook rows in LitePal. Pinned books (non-empty stickTime) come first, the
 * latest pinned on top, then the others by saveTime, newest first. Removing a server book while
 * logged in also removes it from the user's shelf on the server (BookAction.aspx).
 */
public class BookShelfManager {

    /** The most books the shelf holds. */
    private static final int MAX_BOOKS = 200;

    public BookShelfManager() {
    }

    public CollectBook findBook(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        return DataSupport.where("collectId = ?", bookId).findFirst(CollectBook.class);
    }

    public List<CollectBook> getBooks() {
        // stickTime and saveTime are millisecond stamps of equal length, so text order is time
        // order; an unpinned book's empty stickTime sorts after every pinned one.
        List<CollectBook> books = DataSupport.order("stickTime desc, saveTime desc").find(CollectBook.class);
        return books == null ? new ArrayList<CollectBook>() : books;
    }

    /** Shelf books that have a reading position. */
    public List<CollectBook> getReadBooks() {
        List<CollectBook> books = new ArrayList<>();
        for (CollectBook book : getBooks()) {
            if (!TextUtils.isEmpty(book.getReadChapterId())) {
                books.add(book);
            }
        }
        return books;
    }

    public boolean isShelfFull(Context ctx, boolean showTip) {
        boolean full = DataSupport.findAll(CollectBook.class).size() >= MAX_BOOKS;
        if (full && showTip) {
            ToastUtils.show(ctx, ResourceUtils.getString(ctx, R.string.shelf_full_txt));
        }
        return full;
    }

    /** Adds a server book, starting at its first chapter; a book already on the shelf stays as it is. */
    public void addBook(Context ctx, Book book, boolean showTip) {
        if (book == null || findBook(book.getId()) != null) {
            return;
        }
        CollectBook collectBook = new CollectBook();
        collectBook.setCollectId(String.valueOf(book.getId()));
        collectBook.setName(book.getName());
        collectBook.setReadChapterId(book.getFirstChapterId());
        collectBook.setReadChapterName("");
        collectBook.setReadPage(1);
        collectBook.setIcon(book.getImg());
        collectBook.setLastCapterName(book.getLastChapter());
        collectBook.setLastCapterId(book.getLastChapterId());
        collectBook.setFirstChapterId(book.getFirstChapterId());
        collectBook.setLastUpdateTime(TextUtils.isEmpty(book.getLastTime()) ? book.getUpdateTime() : book.getLastTime());
        collectBook.setSaveTime(String.valueOf(System.currentTimeMillis()));
        collectBook.setNew(false);
        collectBook.setAuthor(book.getAuthor());
        collectBook.setStickTime("");
        collectBook.setDesc(book.getDesc());
        collectBook.setBookType(book.getCName());
        collectBook.setLoginName("");
        addBook(ctx, collectBook);
        if (showTip) {
            ToastUtils.show(ctx, book.getName() + ResourceUtils.getString(ctx, R.string.add_bookshlef_txt));
        }
    }

    /** Saves a ready-made shelf row (an imported file or a bundled book) unless its id is there already. */
    public void addBook(Context ctx, CollectBook book) {
        if (book == null || findBook(book.getCollectId()) != null) {
            return;
        }
        if (book.save()) {
            PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
        }
    }

    /**
     * Puts a text file on the shelf as a local book (fileType 1), the way an opened file is: the
     * id is the hash of its path and the path is kept in the icon field. Returns the shelf row.
     */
    public CollectBook addLocalFile(Context ctx, File file) {
        String collectId = "" + file.getPath().hashCode();
        CollectBook book = findBook(collectId);
        if (book != null) {
            return book;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        book = new CollectBook();
        book.setCollectId(collectId);
        book.setName(dot > 0 ? name.substring(0, dot) : name);
        book.setReadChapterId("");
        book.setReadChapterName("");
        book.setReadPage(1);
        book.setIcon(file.getAbsolutePath());
        book.setLastCapterName("");
        book.setLastCapterId("");
        book.setFirstChapterId("0");
        book.setLastUpdateTime(DateUtils.getCurrentDate());
        book.setSaveTime(String.valueOf(System.currentTimeMillis()));
        book.setNew(false);
        book.setAuthor("");
        book.setStickTime("");
        book.setDesc("");
        book.setBookType("本地导入");
        book.setLoginName("");
        book.setFileType(1);
        addBook(ctx, book);
        return book;
    }

    /** Called on the main thread: the local row goes at once, the server shelf is told in the background. */
    public void removeBook(final Context ctx, final String bookId) {
        deleteLocalBooks(new String[]{bookId});
        if (UserManager.getInstance().isLoggedIn()) {
            new Thread(() -> deleteBooks(ctx, new String[]{bookId})).start();
        }
    }

    /**
     * Deletes server books. While logged in the server shelf is asked first, and the local rows
     * go only when it agreed; returns whether the books are gone.
     */
    public boolean deleteBooks(Context ctx, String[] ids) {
        if (ids == null || ids.length == 0) {
            return true;
        }
        if (UserManager.getInstance().isLoggedIn()) {
            Map<String, String> params = new HashMap<>();
            params.put("action", "delbookcase");
            params.put("bookid", TextUtils.join(",", ids));
            JSONObject result = HttpRequests.getJson(ApiUrls.getBookActionUrl(), params);
            if (result == null || result.optInt("status") != 1) {
                return false;
            }
        }
        deleteLocalBooks(ids);
        return true;
    }

    /** Deletes the local rows only (imported files, or after the server agreed). */
    public void deleteLocalBooks(String[] ids) {
        for (String id : ids) {
            DataSupport.deleteAll(CollectBook.class, "collectId = ?", id);
            BookManager.getInstance().removeCollectBook(id);
        }
    }

    /**
     * Fills in the first chapter id of a server book that lacks it (without it the book opens its
     * detail page instead of the reader), from the info page, cached copy first.
     */
    public void updateBook(Context ctx, String collectId) {
        CollectBook book = findBook(collectId);
        if (book == null || book.getFileType() == 1 || !TextUtils.isEmpty(book.getFirstChapterId())) {
            return;
        }
        JSONObject json = HttpRequests.parseJson(ApiUrls.getInfoPageUrl(collectId), true, true, true);
        Book info = json == null ? null : GsonDataHelper.formBook(json);
        if (info != null && !TextUtils.isEmpty(info.getFirstChapterId())) {
            ContentValues values = new ContentValues();
            values.put("firstChapterId", info.getFirstChapterId());
            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", collectId);
        }
    }

}
