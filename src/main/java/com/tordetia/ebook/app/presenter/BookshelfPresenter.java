/*
 * Drives the bookshelf screen: it reads and edits locally stored collected books through
 * BookShelfManager and runs three background jobs against the server. syncBookshelf pulls the
 * remote shelf into the LitePal CollectBook table when a user is logged in, refreshes server info
 * for rows with an empty loginName on silent syncs, and then shows the stored list.
 * uploadReadingRecords first asks the server whether uploading is allowed and then sends one
 * addbookmark request per read book. downloadReadingProgress waits for the user to confirm a
 * dialog, then saves each remote reading position through BookManager and posts a
 * refresh_shelf_book event. The isSyncing flag stops a second sync from starting while one is
 * running.
 */
package com.tordetia.ebook.app.presenter;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.helper.SessionStore;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.contract.CollectView;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.DialogTips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Holds the CollectView it reports to for its whole life; every progress, message and list update
 * and every Context used here comes from that view.
 */
public class BookshelfPresenter {
    private CollectView bookshelfView;

    private BookShelfManager bookModel;


    /**
     * References to the most recently started sync, upload and download task; each call that
     * starts a task replaces the previous reference.
     */
    private AsyncTask<Void,Void,List<CollectBook>> syncTask;
    private AsyncTask<Void,Void,Void> uploadTask;
    private AsyncTask<Void,Void,Void> downloadTask;

    /**
     * Set in onPreExecute and cleared in onPostExecute of the sync task; while it is true,
     * syncBookshelf returns without starting another task, so overlapping calls are dropped rather
     * than queued.
     */
    private boolean isSyncing;

    public BookshelfPresenter(CollectView bookshelfView){
        bookModel = new BookShelfManager();
        this.bookshelfView = bookshelfView;
    }

    /**
     * Passes true as BookShelfManager.addBook's third argument, whereas the silent sync path in
     * pullRemoteBooks passes false there.
     */
    public void addBookToShelf(Book book){
        bookModel.addBook(bookshelfView.getContext(),book,true);
    }

    /**
     * getCollectBooks and getShelfBooks both return bookModel.getBooks() unchanged, read on the
     * calling thread.
     */
    public List<CollectBook> getCollectBooks(){
        return bookModel.getBooks();
    }

    public List<CollectBook>  getShelfBooks(){
        return bookModel.getBooks();
    }

    /**
     * Passes the view's Context to the model and returns its result; deleteBooksLocal below calls
     * a separate model method that takes only the ids.
     */
    public boolean deleteBooks(String[] ids){
        return bookModel.deleteBooks(bookshelfView.getContext(),ids);
    }

    public void deleteBooksLocal(String[] ids){
        bookModel.deleteLocalBooks(ids);
    }

    /**
     * Edit mode values below 2 give true and all others give false; for example mode 1 gives true
     * and mode 2 gives false.
     */
    public void updateBookcaseMode(){
        int editMode = BookManager.getInstance().getBookcaseMode();
        bookshelfView.setBookcaseMode(editMode < 2);
    }

    /**
     * Reads the stored books on the calling thread, unlike syncBookshelf, which reads them in the
     * background after pulling.
     */
    public void showCollectBooks(){
        bookshelfView.showBooks(bookModel.getBooks());
    }

    /**
     * showProgress selects between two flows. True shows a progress dialog and makes
     * pullRemoteBooks insert missing books as new rows. False runs without a dialog, makes
     * pullRemoteBooks refresh existing rows, and also runs refreshBookInfo.
     */
    public void syncBookshelf(final boolean showProgress){
        if(!isSyncing) {
            syncTask = new AsyncTask<Void,Void,List<CollectBook>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    isSyncing = true;
                    if (showProgress) {
                        bookshelfView.showProgress(ResourceUtils.getString(bookshelfView.getContext(), R.string.main_bookshelf_sysc_book));
                    }
                }

                @Override
                protected List<CollectBook> doInBackground(Void... params) {
                    // Logged-out users skip the remote pull, but the stored list is still read and
                    // shown.
                    if(UserManager.getInstance().isLoggedIn()){
                        pullRemoteBooks(showProgress);
                    }
                    // Only silent syncs refresh info for books whose loginName is empty.
                    if(!showProgress) {
                        refreshBookInfo();
                    }
                    return bookModel.getBooks();
                }

                @Override
                protected void onPostExecute(List<CollectBook> books) {
                    super.onPostExecute(books);
                    bookshelfView.showBooks(books);
                    // Clears the no-cache flag after every sync, so the next pull omits the
                    // cache:no header unless the flag is set again elsewhere.
                    SessionStore.getInstance().setShelfNoCache(false);
                    if (showProgress) {
                        bookshelfView.hideProgress();
                    }
                    isSyncing = false;
                }
            };
            // Uses the thread pool executor so the sync can run alongside the upload and download
            // tasks instead of queueing behind them on AsyncTask's serial default executor.
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
        }
    }

    // Updates the stored books that are not yet bound to a login name with the latest server info.
    private void refreshBookInfo() {
        // Only rows whose loginName equals "" are selected; each row updated below gets
        // UserManager's current user name as its loginName.
        List<CollectBook> books = DataSupport.where("loginName = ?","").find(CollectBook.class);
        if(books == null || books.size() == 0)
            return;
        for(CollectBook book : books) {
            // Books with fileType 1 are skipped entirely, as in the upload loop, and get neither a
            // network request nor a model update.
            if (book.getFileType() != 1) {
                try {
                    JSONObject mainObject = HttpRequests.parseJson(ApiUrls.getInfoPageUrl(book.getCollectId()), true, false, true);
                    if (mainObject != null) {
                        Book bookObj = GsonDataHelper.formBook(mainObject);
                        ContentValues values = new ContentValues();
                        values.put("name", bookObj.getName());
                        values.put("icon", bookObj.getImg());
                        values.put("loginName", UserManager.getInstance().getUserName());
                        try {
                            // A stored lastCapterId that is null counts as different.
                            if (!TextUtils.equals(book.getLastCapterId(), bookObj.getLastChapterId())) {
                                values.put("lastCapterId", bookObj.getLastChapterId());
                                values.put("lastCapterName", bookObj.getLastChapter());
                                values.put("isNew", true);
                                String lastTime = bookObj.getLastTime();
                                // Falls back to the update time when the server gives no last
                                // time; for example, an empty lastTime with updateTime X stores X.
                                if (TextUtils.isEmpty(lastTime)) {
                                    lastTime = bookObj.getUpdateTime();
                                }
                                values.put("lastUpdateTime", lastTime);
                            }
                            // Name, icon and loginName are always written, but the chapter fields
                            // and isNew only when the chapter changed; rows are matched by the id
                            // the server returned, not by the local row.
                            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", bookObj.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs for every book that is not fileType 1, whether or not the request or the
                // database update succeeded, because both catch blocks only print the failure.
                if (bookModel != null && bookshelfView != null) {
                    bookModel.updateBook(bookshelfView.getContext(), book.getCollectId());
                }
            }
        }
    }

    /**
     * Fetches the remote shelf and merges it into the CollectBook table by collectId. Any
     * exception, including the one raised when getJson returns null, is printed by the outer catch
     * and ends the pull.
     */
    private void pullRemoteBooks(boolean showProgress) {
        Map<String,String> headers = new HashMap<>();
        // The cache header is sent only while SessionStore's shelf no-cache flag is set; the
        // sync's onPostExecute clears that flag.
        if(SessionStore.getInstance().isShelfNoCache()){
            headers.put("cache","no");
        }
        try {
            JSONObject mainObject = HttpRequests.getJson(ApiUrls.getBookshelfUrl(),headers);
            JSONArray mainArray = mainObject.optJSONArray("data");
            if (mainArray != null) {
                List<Book> books = GsonDataHelper.formClassListToBook(mainArray);
                if (books != null && books.size() > 0) {
                    // Runs once: the first pull that returns at least one book sets
                    // IS_ADDBOOK_TO_SHELF and posts CHECK_SHELF_BOOK_EMPTY_KEY, and later pulls
                    // skip this because the preference stays true.
                    boolean isChecked = PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false);
                    if (!isChecked) {
                        PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
                        EventMessage<String> eventMessage = new EventMessage<>();
                        eventMessage.setKey("CHECK_SHELF_BOOK_EMPTY_KEY");
                        EventBus.getDefault().post(eventMessage);
                    }
                    // With progress, missing books are built here and saved in one batch, while
                    // existing rows only get the current loginName. Without progress, existing
                    // rows get a full info refresh and missing books go through bookModel.addBook.
                    if (showProgress) {
                        try {
                            List<CollectBook> booksToAdd = new ArrayList<>();
                            for (Book book : books) {
                                // Looks up by collectId; an existing row keeps its reading
                                // position and other fields, and only its loginName changes.
                                CollectBook book2 = DataSupport.where("collectId = ?", book.getId()).findFirst(CollectBook.class);
                                if (book2 == null) {
                                    book2 = new CollectBook();
                                    book2.setCollectId(String.valueOf(book.getId()));
                                    book2.setName(book.getName());
                                    // New rows start at the first chapter on page 1, are not
                                    // marked new, and take the current time in milliseconds as
                                    // saveTime.
                                    book2.setReadChapterId(book.getFirstChapterId());
                                    book2.setReadChapterName("");
                                    book2.setReadPage(1);
                                    book2.setIcon(book.getImg());
                                    book2.setLastCapterName(book.getLastChapter());
                                    book2.setLastCapterId(book.getLastChapterId());
                                    book2.setFirstChapterId(book.getFirstChapterId());
                                    String lastTime = book.getLastTime();
                                    if (TextUtils.isEmpty(lastTime)) {
                                        lastTime = book.getUpdateTime();
                                    }
                                    book2.setLastUpdateTime(lastTime);
                                    book2.setSaveTime(String.valueOf(System.currentTimeMillis()));
                                    book2.setNew(false);
                                    book2.setAuthor(book.getAuthor());
                                    book2.setStickTime("");
                                    book2.setDesc(book.getDesc());
                                    book2.setBookType(book.getCName());
                                    book2.setLoginName(UserManager.getInstance().getUserName());
                                    booksToAdd.add(book2);
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("loginName", UserManager.getInstance().getUserName());
                                    DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                                }
                            }
                            // Saved only after the loop finishes. An exception on any book
                            // therefore stops the loop and saves none of the new rows, while
                            // loginName updates already made to existing rows stay.
                            DataSupport.saveAll(booksToAdd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            for (Book book : books) {
                                // Login is checked again for each book; if the user logs out
                                // during the loop, the remaining books are left untouched.
                                if (UserManager.getInstance().isLoggedIn()) {
                                    CollectBook book2 = DataSupport.where("collectId = ?", book.getId()).findFirst(CollectBook.class);
                                    if (book2 != null) {
                                        ContentValues values = new ContentValues();
                                        values.put("name", book.getName());
                                        values.put("icon", book.getImg());
                                        values.put("loginName", UserManager.getInstance().getUserName());
                                        try {
                                            // The book is flagged isNew only when the latest
                                            // chapter id differs; a null stored id differs too.
                                            if (!TextUtils.equals(book2.getLastCapterId(), book.getLastChapterId())) {
                                                values.put("lastCapterId", book.getLastChapterId());
                                                values.put("lastCapterName", book.getLastChapter());
                                                values.put("isNew", true);
                                                String lastTime = book.getLastTime();
                                                if (TextUtils.isEmpty(lastTime)) {
                                                    lastTime = book.getUpdateTime();
                                                }
                                                values.put("lastUpdateTime", lastTime);
                                            }
                                            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // showProgress is always false in this branch, because the
                                        // true case is handled above.
                                        bookModel.addBook(bookshelfView.getContext(), book, showProgress);
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }catch (Exception e) {
                e.printStackTrace();
        }

    }

    /**
     * Checks on the calling thread that at least one read book exists, then in the background asks
     * the server for the bookcase limit and uploads bookmarks only when it allows.
     */
    public void uploadReadingRecords(){
        try {
            List<CollectBook> collectBooks = bookModel.getReadBooks();
            // An empty or null list shows a message and returns before any task starts; if
            // getReadBooks throws, the error is printed and the upload still proceeds.
            if(collectBooks == null || collectBooks.size() == 0){
                bookshelfView.showMessage(ResourceUtils.getString(bookshelfView.getContext(),R.string.upload_no_read_book));
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        uploadTask = new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                bookshelfView.showProgress(ResourceUtils.getString(bookshelfView.getContext(),R.string.progress_dialog_holdon));
            }

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    Map<String,String> headers = new HashMap<>();
                    // The bookcaselimit action answers with a status and, in data, the isclose,
                    // canupload, caselimit and alreadyuse fields read below.
                    headers.put("action","bookcaselimit");
                    JSONObject mainObject = HttpRequests.getJson(ApiUrls.getBookActionUrl(),headers);
                    if(mainObject != null){
                        int status = mainObject.optInt("status");
                        // Any status other than 1 is reported with the please-login message.
                        if(status != 1){
                            bookshelfView.showMessage(ResourceUtils.getString(bookshelfView.getContext(),R.string.app_please_login_txt));
                        }else{
                            JSONObject dataObject = mainObject.optJSONObject("data");
                            boolean isClosed = dataObject.optBoolean("isclose");
                            boolean canUpload = dataObject.optBoolean("canupload");
                            if(isClosed){
                                bookshelfView.showMessage(ResourceUtils.getString(bookshelfView.getContext(),R.string.upload_progress_failed));
                            }else{
                                if(!canUpload){
                                    int caseLimit = dataObject.optInt("caselimit");
                                    int alreadyUse = dataObject.optInt("alreadyuse");

                                    // When upload isn't allowed, usage at or above the limit gives
                                    // the max message and anything below gives the wait message;
                                    // for example, caselimit 5 with alreadyuse 5 gives max, and
                                    // alreadyuse 3 gives wait.
                                    if(alreadyUse >= caseLimit)
                                        bookshelfView.showMessage(ResourceUtils.getString(bookshelfView.getContext(),R.string.upload_progress_max));
                                    else
                                        bookshelfView.showMessage(ResourceUtils.getString(bookshelfView.getContext(),R.string.upload_progress_wait));
                                }else{
                                    // Reads the list again in the background instead of reusing
                                    // the earlier check's result.
                                    List<CollectBook> collectBooks = bookModel.getReadBooks();
                                    // total counts every read book; fileType 1 books are skipped
                                    // and counted as done, so only failed uploads give the error
                                    // message.
                                    int total = collectBooks.size();
                                    int successCount = 0;
                                    int progress = 0;
                                    for(CollectBook collectBook : collectBooks){
                                        // progress counts every book, failed ones included, so the
                                        // shown text runs from 1 / total to total / total.
                                        progress ++;
                                        if(collectBook.getFileType() == 1) {
                                            successCount ++;
                                            bookshelfView.updateProgress(progress+" / " + total);
                                            continue;
                                        }

                                        try{
                                            Map<String,String> bookmarkParams= new HashMap<>();
                                            bookmarkParams.put("action","addbookmark");
                                            bookmarkParams.put("bookid",collectBook.getCollectId());
                                            bookmarkParams.put("chapterid",collectBook.getReadChapterId());
                                            bookmarkParams.put("chaptername",collectBook.getReadChapterName());
                                            JSONObject bookmarkResult = HttpRequests.getJson(ApiUrls.getBookActionUrl(),bookmarkParams);
                                            if(bookmarkResult != null){
                                                int bookmarkStatus = bookmarkResult.optInt("status");
                                                // A book counts as uploaded only when status is
                                                // non-zero and data.result is 1. For example, 4
                                                // books with one fileType 1 book and two results of
                                                // 1 give successCount 3, which is below total, so
                                                // the error-count message is shown.
                                                if(bookmarkStatus != 0){
                                                    JSONObject bookmarkData = bookmarkResult.optJSONObject("data");
                                                    int result = bookmarkData.optInt("result");
                                                    if(result == 1){
                                                        successCount ++;
                                                    }
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        bookshelfView.updateProgress(progress+ " / " + total);
                                    }

                                    final String message;
                                    if(total == successCount){
                                        message = ResourceUtils.getString(bookshelfView.getContext(),R.string.upload_progress_success);
                                    }else{
                                        message = ResourceUtils.getString(bookshelfView.getContext(),R.string.upload_progress_finish_error_count);
                                    }
                                    try {
                                        ((AppCompatActivity) bookshelfView.getContext()).runOnUiThread(new Runnable(){
                                            @Override
                                            public void run() {
                                                try {
                                                    DialogTips dialog = new DialogTips(bookshelfView.getContext());
                                                    dialog.setContent(message);
                                                    dialog.setOnConfirmListener(null);
                                                    dialog.setCanceledOnTouchOutside(false);
                                                    dialog.show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Hides the progress dialog on every path, including the ones that only showed a
                // message.
                bookshelfView.hideProgress();
            }
        };
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});

    }

    /**
     * Asks for confirmation first: only onConfirm starts the download task, and cancelling starts
     * nothing.
     */
    public void downloadReadingProgress(){
        DialogTips dialog = new DialogTips(bookshelfView.getContext());
        dialog.setContent(ResourceUtils.getString(bookshelfView.getContext(),R.string.download_progress_tips_txt));
        dialog.setOnCancelListener(null);
        dialog.setOnConfirmListener(new DialogTips.ConfirmListener(){
            @Override
            public void onConfirm() {
                downloadTask = new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        bookshelfView.showProgress(ResourceUtils.getString(bookshelfView.getContext(),R.string.progress_dialog_holdon));
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Map<String,String> headers = new HashMap<>();
                        // Always bypasses the cache, unlike syncBookshelf, which sends cache:no
                        // only while the session flag is set.
                        headers.put("cache","no");
                        JSONObject mainObject = HttpRequests.getJson(ApiUrls.getBookshelfUrl(),headers);
                        if(mainObject != null){
                            int status = mainObject.optInt("status");
                            if(status == 1){
                                JSONArray dataArray = mainObject.optJSONArray("data");
                                if(dataArray != null){
                                    int total = dataArray.length();
                                    for(int i = 0;i < total;i ++){
                                        try {
                                            JSONObject dataObject = dataArray.optJSONObject(i);
                                            if(dataObject != null){
                                                try {
                                                    String bookId = dataObject.optString("Id");
                                                    String chapterId = dataObject.optString("ChapterId");
                                                    String chapterName = dataObject.optString("ChapterName");
                                                    // Entries whose ChapterId is "0" are not saved, but
                                                    // the progress text below still counts them.
                                                    if(!"0".equals(chapterId)) {
                                                        // Saves page 1 and passes the chapter id again as
                                                        // the last argument.
                                                        BookManager.getInstance().saveReadProgress(bookId, chapterId, chapterName, 1, chapterId);
                                                    }
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        bookshelfView.updateProgress((i+1) + " / " + total);
                                    }

                                }

                                // Shown whenever status is 1, even if data was missing or some
                                // entries failed to save.
                                bookshelfView.showMessage(ResourceUtils.getString(bookshelfView.getContext(),R.string.download_progress_success_txt));
                            }else{
                                // Other statuses show the server's info text, or nothing when it
                                // is empty; a null response shows no message at all.
                                String info = mainObject.optString("info");
                                if(!TextUtils.isEmpty(info)){
                                    bookshelfView.showMessage(info);
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        bookshelfView.hideProgress();
                        // Posts refresh_shelf_book after every download attempt, successful or
                        // not, so that listeners can reload the shelf.
                        final EventMessage<String> message = new EventMessage<>();
                        message.setKey("refresh_shelf_book");
                        EventBus.getDefault().post(message);
                    }
                };
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{});
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


}
