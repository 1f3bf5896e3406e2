/*
 * Robolectric tests that drive the bookshelf screen, Wi-Fi upload, local file import, the download
 * manager and the remembered login, checking what the user sees against the shelf rows in the
 * database and the stub server's recorded state. The @Before method resets shared state first: a
 * new server on a free port, empty LitePal tables, and fresh login and ad singletons. Each test
 * then seeds rows through BookShelfManager, the server API or raw column updates, opens
 * MainActivity, and acts through clicks, long presses, touch events and dialogs. The waits come
 * from until, which polls a condition or lookup, and settle, which lets delayed work run, both
 * from ServerTest. Results are read back from the adapter, views, toasts, dialogs, the database
 * and the server's /admin/state JSON.
 */
package com.tordetia.ebook.app;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.CacheFailedBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.DownloadBean;
import com.tordetia.ebook.app.bean.User;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.SessionStore;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookNovelDirActivity;
import com.tordetia.ebook.app.ui.activity.DownloadManagerActivity;
import com.tordetia.ebook.app.ui.activity.ImportFileActivity;
import com.tordetia.ebook.app.ui.activity.LoginActivity;
import com.tordetia.ebook.app.ui.activity.MainActivity;
import com.tordetia.ebook.app.ui.activity.MyBookListActivity;
import com.tordetia.ebook.app.ui.activity.WifiBookActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.ui.book.ReaderSettings;
import com.tordetia.ebook.app.ui.shelf.BookShelfFragment;
import com.tordetia.ebook.app.ui.shelf.HomeFragment;
import com.tordetia.ebook.app.utils.PathUtil;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;
import com.tordetia.ebook.app.wifi.WifiTransferManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookshelf tab (list, sync, menus, edit mode, progress), Wi-Fi and local import, the download manager. */
public class ShelfTest extends ServerTest {
    /**
     * Used to seed shelf rows before the UI opens and to read rows back by id (findBook) after the
     * UI has changed them.
     */
    private final BookShelfManager shelf = new BookShelfManager();

    /** Each test runs as a new user's first run: a fresh stand-in server, no login, no shelf rows. */
    @Before
    public void newUser() throws Exception {
        // The inherited server is replaced rather than reused, so bookmarks and progress stored by
        // one test never reach the next; port 0 lets the OS pick a free port.
        server.stop();
        server = StubServer.start(0);
        // Set before any seeding below, because book() builds its info-page URL through ApiUrls,
        // which must point at this server's base URL.
        System.setProperty("ebook.server", server.baseUrl());
        // CacheBean is not in this list, so the bundled-archive record survives between tests;
        // only the first-start test deletes it.
        for (Class<?> table : new Class<?>[]{User.class, CollectBook.class, DownloadBean.class, CacheFailedBean.class}) {
            DataSupport.deleteAll(table);
        }
        // singletons that earlier tests may have filled: the login, and the ad slots (no shelf ad rows here)
        forget(UserManager.class, AdConfigManager.class);
        AdConfigManager.getInstance().requested = true;
        // With publishEnabled false, MainActivity shows BookShelfFragment; the publish-mode test
        // sets it to true and gets HomeFragment instead.
        AdConfigManager.getInstance().publishEnabled = false;
        // Mode 0 undoes the grid test's switch to mode 2, which would otherwise persist in the
        // BookManager singleton.
        BookManager.getInstance().setShelfMode(0);
        PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", false);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fetches the info page JSON from the stub server and converts it with GsonDataHelper, so
     * seeded books carry the same fields the app would get online; the three flags are passed to
     * parseJson as they stand.
     */
    private static Book book(String id) {
        return GsonDataHelper.formBook(HttpRequests.parseJson(ApiUrls.getInfoPageUrl(id), true, false, true));
    }

    /**
     * The first line is a chapter heading, so the local file parses into at least one named
     * chapter; the file sits at the external storage root, where the import screen lists it.
     */
    private static File txt(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), "第一章 开始\n本地的书。\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Writes one column of the row whose collectId matches, bypassing the bean; values are
     * strings, such as "1" for isNew or a millisecond stamp for stickTime, and an id with no row
     * changes nothing.
     */
    private static void set(String id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", id);
    }

    private static void login() throws Exception {
        // The login call returns before the state changes, so the wait below is what makes later
        // steps see a logged-in user.
        UserManager.getInstance().login("test", "123456");
        assertTrue(until(() -> UserManager.getInstance().isLoggedIn()));
    }

    /**
     * Polls the activity's fragments until one of the wanted type has its view created; returning
     * null tells until to keep waiting.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) throws Exception {
        return until(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            }
            return null;
        });
    }

    private static BookShelfFragment openShelf() throws Exception {
        // setup() takes the activity through create, start and resume, which attaches the shelf
        // fragment and starts its sync on opening.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookShelfFragment f = fragment(main, BookShelfFragment.class);
        settle(3000);   // the sync on opening and its spinner end
        return f;
    }

    /**
     * EasyRecyclerView wraps the real RecyclerView together with its pull-to-refresh layout;
     * adapters and view holders live on the inner one.
     */
    private static RecyclerView list(Fragment f) {
        return ((EasyRecyclerView) f.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(Fragment f) {
        RecyclerArrayAdapter<CollectBook> adapter = (RecyclerArrayAdapter<CollectBook>) list(f).getAdapter();
        List<String> ids = new ArrayList<>();
        // The adapter null check returns an empty list while the fragment has not yet bound its
        // data, so callers can poll with contains.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) ids.add(adapter.getItem(i).getCollectId());
        return ids;
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // RecyclerView binds holders only for laid-out positions, so the row is scrolled into view
        // and then polled for until a holder appears.
        list.scrollToPosition(position);
        return until(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /** Opens the toolbar's More menu and taps one of its entries (single-click listeners ignore repeats within 500 ms). */
    private static void more(BookShelfFragment f, int entry) throws Exception {
        // Waiting 600 ms clears the 500 ms repeat guard, so a tap made just before in the same
        // test cannot swallow this one.
        settle(600);
        Toolbar toolbar = f.getView().findViewById(R.id.fragment_shelf_toolbar);
        // The fragment's menu handler is called directly with the toolbar's More item, which opens
        // the popup whose entry is then clicked.
        f.onMenuItemClick(toolbar.getMenu().findItem(R.id.book_shelf_action_more));
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /**
     * Presses confirm on whichever dialog was shown last, so callers invoke it right after the
     * action that opens a tips dialog.
     */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
    }

    /** Drops the singletons' instances, so the next getInstance makes them anew. */
    private static void forget(Class<?>... singles) throws Exception {
        for (Class<?> single : singles) {
            // Each class must declare a static field named exactly "instance", or getDeclaredField
            // throws and the test fails; setAccessible lets a private field be written.
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            // The first null is the receiver, which reflection ignores for a static field; the
            // second clears the stored singleton.
            instance.set(null, null);
        }
    }

    /** A new start of the app: what it keeps is the database, the preferences and the cookies stored there. */
    private static void newStart() throws Exception {
        // UserManager and SessionStore are rebuilt from storage on next use, and HttpRequests.init
        // sets up the network layer again, as a cold start would.
        forget(UserManager.class, SessionStore.class);
        HttpRequests.init(app());
    }

    @SuppressWarnings("unchecked")
    private static CollectBook item(Fragment f, String id) {
        RecyclerArrayAdapter<CollectBook> adapter = (RecyclerArrayAdapter<CollectBook>) list(f).getAdapter();
        // The id must be on the shelf, since indexOf gives -1 for an absent id and that index goes
        // straight to getItem.
        return adapter.getItem(ids(f).indexOf(id));
    }

    /** Taps the shelf row of the book and starts the screen that the tap asks for. */
    private static <T extends android.app.Activity> ActivityController<T> tapBook(BookShelfFragment f, String id, Class<T> screen) throws Exception {
        // The tap lands on the row's inner layout view, which holds the click listener, not on the
        // item view itself.
        row(list(f), ids(f).indexOf(id)).findViewById(R.id.item_book_shelf_layout).performClick();
        Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The activity is built from the intent the tap produced, so the extras the shelf put
        // there (the book or collect row) reach the screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        settle(300);
        return controller;
    }

    private static BookReadActivity read(ActivityController<BookReadActivity> reader) throws Exception {
        // Waits until the reader's page adapter has pages, which means the chapter text has loaded
        // and been laid out.
        assertTrue(until(() -> ReaderTest.pages(reader.get()).getItemCount() > 0));
        settle(200);
        return reader.get();
    }

    private static JSONObject serverMark(String bookId) throws Exception {
        // Reads the server's state as JSON under data.users.test.shelf, the shelf of the user that
        // login() signs in.
        JSONArray marks = new JSONObject(HttpRequests.getString(server.baseUrl() + "/admin/state"))
                .getJSONObject("data").getJSONObject("users").getJSONObject("test").getJSONArray("shelf");
        for (int i = 0; i < marks.length(); i++) {
            // Returns the first mark whose bookId matches, or null once the loop ends, which tests
            // use to check that a deletion reached the server.
            if (bookId.equals(marks.getJSONObject(i).getString("bookId"))) return marks.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void shelfListsBooksPinnedFirstWithNewFlagAndSwitchesToGrid() throws Exception {
        shelf.addBook(app(), book("1001"), false);
        shelf.addBook(app(), book("1002"), false);
        // The local file is added last and not pinned, so it neither leads the list nor carries
        // the pin mark.
        shelf.addLocalFile(app(), txt("本地小说.txt"));
        set("1001", "stickTime", String.valueOf(System.currentTimeMillis()));
        set("1002", "lastCapterId", "100201");

        BookShelfFragment f = openShelf();
        // The sync on opening finds a newer chapter of 1002 and flags it NEW.
        assertTrue(shelf.findBook("1002").isNew());
        List<String> ids = ids(f);
        assertEquals("the pinned book comes first though added first", "1001", ids.get(0));
        RecyclerView list = list(f);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_book_shelf_stick_view).getVisibility());
        // Pinning alone does not set the NEW flag, so the pinned 1001 row shows its pin mark but
        // no flag.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        assertEquals(View.VISIBLE, row(list, ids.indexOf("1002")).findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());

        // More → display mode → "3 column grid".
        more(f, R.id.main_more_menu_mode);
        RecyclerView modes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_shelf_list_mode_rv);
        // Entry 2 of the mode dialog is the three-column grid; the assertions then check the
        // stored mode, the layout manager's span count, and an unchanged book order.
        row(modes, 2).performClick();
        assertEquals(2, BookManager.getInstance().getShelfMode());
        StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) list.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        assertEquals(ids, ids(f));
    }

    @Test
    public void emptyShelfShowsFourButtonsAndCategoryOpensMainWithType1003() throws Exception {
        BookShelfFragment f = openShelf();
        // With no rows, the four recommendation entries (featured, ranking, category, search) are
        // shown in place of the list.
        for (int id : new int[]{R.id.fragment_book_shelf_recommend_choiceness, R.id.fragment_book_shelf_recommend_rank,
                R.id.fragment_book_shelf_recommend_category, R.id.fragment_book_shelf_recommend_search}) {
            assertTrue(f.getView().findViewById(id).isShown());
        }
        f.getView().findViewById(R.id.fragment_book_shelf_recommend_category).performClick();
        Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The category button restarts MainActivity with the int extra type set to 1003; the
        // default 0 would show up if the extra were missing.
        assertEquals(1003, next.getIntExtra("type", 0));
    }

    @Test
    public void loginSyncsTheServerShelfAndOnlyAForcedRefreshSyncsWithinFiveMinutes() throws Exception {
        BookShelfFragment f = openShelf();
        login();
        // After login the server shelf of user "test" (1001 and 1003) is merged in, and the two
        // rows are stored under loginName "test".
        assertTrue(until(() -> ids(f).containsAll(Arrays.asList("1001", "1003"))));
        assertEquals(2, DataSupport.where("loginName = ?", "test").find(CollectBook.class).size());
        assertFalse(f.getView().findViewById(R.id.fragment_book_shelf_recommend_category).isShown());

        // The user adds 1002 on another device.
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbookmark");
        params.put("bookid", "1002");
        // The bookmark is added straight through the book-action API, so only the server knows
        // about 1002 until the shelf syncs again.
        assertEquals(1, HttpRequests.getJson(ApiUrls.getBookActionUrl(), params).getInt("status"));
        settle(3000);
        // An unforced refresh within five minutes of the last sync makes no request, so 1002 is
        // still missing locally afterwards.
        f.refreshShelf(false);
        settle(3000);
        assertNull("no second sync within five minutes", shelf.findBook("1002"));
        // Passing true skips the five-minute check and pulls 1002 from the server.
        f.refreshShelf(true);
        assertTrue(until(() -> ids(f).contains("1002")));

        // A pull down the list, with no row swiped open, starts the refresh; its spinner stops on its own.
        PtrClassicFrameLayout ptr = ((EasyRecyclerView) f.getView().findViewById(R.id.easy_recyclerview)).getPtrClassicFrameLayout();
        settle(3000);
        assertFalse(ptr.isRefreshing());
        long t = SystemClock.uptimeMillis();
        // Each row is {action, y}: down at y=50, moves to 100 and 700, up at 700, a 650-pixel
        // downward drag at x=100; all events share one timestamp, as both down time and event
        // time.
        for (int[] m : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}}) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        }
        assertTrue(ptr.isRefreshing());
        settle(3000);
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void tapOpensReaderOrDetailAndLongPressShowsTheBookOrLocalFileMenu() throws Exception {
        shelf.addBook(app(), book("1001"), false);
        // The row is saved with only an id and a name, so it has no first chapter and a tap opens
        // the detail screen with a Book extra instead of the reader.
        CollectBook gone = new CollectBook();   // a shelf book without a first chapter (its info page is gone)
        gone.setCollectId("1099");
        gone.setName("下架的书");
        gone.save();
        String local = shelf.addLocalFile(app(), txt("本地小说.txt")).getCollectId();
        set(local, "saveTime", "1");
        BookShelfFragment f = openShelf();
        assertEquals(3, ids(f).size());
        RecyclerView list = list(f);

        row(list, ids(f).indexOf("1001")).findViewById(R.id.item_book_shelf_layout).performClick();
        Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(BookReadActivity.class.getName(), next.getComponent().getClassName());
        // A readable book goes to the reader with the whole CollectBook row as a serializable
        // extra under "collectBook".
        assertEquals("1001", ((CollectBook) next.getSerializableExtra("collectBook")).getCollectId());
        row(list, ids(f).indexOf("1099")).findViewById(R.id.item_book_shelf_layout).performClick();
        next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1099", ((Book) next.getSerializableExtra("book")).getId());

        row(list, ids(f).indexOf("1001")).findViewById(R.id.item_book_shelf_layout).performLongClick();
        RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_book_recyclerview);
        // The online book's long-press menu has eight entries, against four for a local file,
        // because a local file skips the online actions.
        assertEquals(8, menu.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(ids(f).indexOf(local) > 0);
        row(list, ids(f).indexOf(local)).findViewById(R.id.item_book_shelf_layout).performLongClick();
        menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_book_recyclerview);
        assertEquals(4, menu.getAdapter().getItemCount());
        // Entry 0 of the local file's menu is pin; the wait covers the asynchronous reload that
        // reorders the list.
        row(menu, 0).performClick();   // pin: the local file moves to the top
        assertTrue(until(() -> ids(f).indexOf(local) == 0));
    }

    @Test
    public void editModeDeletesThroughTheServerWhenLoggedInAndTheRowButtonDeletesALocalFile() throws Exception {
        String local = shelf.addLocalFile(app(), txt("本地小说.txt")).getCollectId();
        BookShelfFragment f = openShelf();
        login();
        assertTrue(until(() -> ids(f).containsAll(Arrays.asList("1001", "1003", local))));

        // Entering edit mode at 1003's position selects that row, so the bottom bar's delete
        // button shows a count of 1 and the main toolbar header is hidden.
        f.setEditMode(true, ids(f).indexOf("1003"));
        View bar = shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals("删除(1)", ((TextView) bar.findViewById(R.id.edit_delete_bt)).getText().toString());
        assertEquals(View.GONE, f.getActivity().findViewById(R.id.main_toolbar_head_layout).getVisibility());
        // Waits past the repeat guard of the click listeners before pressing delete.
        settle(600);
        bar.findViewById(R.id.edit_delete_bt).performClick();
        // While logged in, confirming removes the bookmark on the server too; 1001 staying there
        // shows that only the selected book was sent.
        confirm();
        assertTrue(until(() -> !ids(f).contains("1003")));
        assertNull(shelf.findBook("1003"));
        assertNull("gone from the server shelf", serverMark("1003"));
        assertTrue(serverMark("1001") != null);

        f.getActivity().onBackPressed();   // back leaves edit mode
        assertFalse(f.isEditMode());
        assertEquals(View.VISIBLE, f.getActivity().findViewById(R.id.main_toolbar_head_layout).getVisibility());
        // Outside edit mode the row's own delete button removes a local file at once, with no
        // dialog, and reports it in a toast.
        row(list(f), ids(f).indexOf(local)).findViewById(R.id.item_book_shelf_delete).performClick();
        assertTrue(until(() -> !ids(f).contains(local)));
        assertNull(shelf.findBook(local));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressUploadNeedsLoginThenDownloadAndUploadReachBothSides() throws Exception {
        shelf.addBook(app(), book("1002"), false);
        BookShelfFragment f = openShelf();
        // Without a login, uploading progress opens LoginActivity instead of sending anything.
        more(f, R.id.main_more_upload_progress);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());

        login();
        assertTrue(until(() -> shelf.findBook("1001") != null));
        more(f, R.id.main_more_download_progress);
        confirm();
        // Downloading progress copies the server's reading position for 1001, chapter 100102, into
        // the local row once the tips dialog is confirmed.
        assertTrue(until(() -> "云端阅读进度已同步到本地".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("100102", shelf.findBook("1001").getReadChapterId());

        // Records a reading position for 1002 in chapter 100202, which the upload below must carry
        // to the server mark.
        BookManager.getInstance().saveReadProgress("1002", "100202", "第二章", 1, "100202");
        set(shelf.addLocalFile(app(), txt("读过的.txt")).getCollectId(), "readChapterId", "0");   // read, local: not uploaded
        more(f, R.id.main_more_upload_progress);
        // Success is shown as a message in a tips dialog, not a toast, so the test polls the
        // latest dialog's message text.
        assertTrue(until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && "阅读进度上传成功".equals(((TextView) d.findViewById(R.id.dialog_tips_message)).getText().toString());
        }));
        assertEquals("100202", serverMark("1002").getString("chapterId"));
    }

    @Test
    public void wifiScreenShowsItsAddressTakesAnUploadAndAsksBeforeLeavingDuringATransfer() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityController<WifiBookActivity> screen = Robolectric.buildActivity(WifiBookActivity.class).setup();
        assertEquals("http://192.168.1.23:12580",
                ((TextView) screen.get().findViewById(R.id.wifi_book_connection_address_txt)).getText().toString());

        // The transfer server runs inside the test process, so the upload goes to the loopback
        // address on the same port.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:12580/upload").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = upload.getOutputStream()) {
            // A single multipart part named file with boundary XyZ; the closing boundary ends in
            // two dashes, and the part holds one heading line and one text line.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"无线小说.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n第一章 无线\n经由WiFi传来的书。\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, upload.getResponseCode());
        // The shelf row takes the file name without its .txt extension as its name and gets
        // fileType 1, as local files do here.
        assertEquals(1, DataSupport.where("name = ?", "无线小说").findFirst(CollectBook.class).getFileType());
        assertTrue(until(() -> "无线小说.txt已加入书架".equals(ShadowToast.getTextOfLatestToast())));

        // With transferring set, back shows a confirmation instead of finishing; only confirming
        // ends the screen.
        WifiTransferManager.transferring = true;
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        confirm();
        assertTrue(screen.get().isFinishing());
        // The rest of the lifecycle is run so the screen tears down its Wi-Fi transfer work before
        // the next test.
        screen.pause().stop().destroy();
    }

    @Test
    public void importScreenPutsTheTappedTextFileOnTheShelf() throws Exception {
        File file = txt("导入小说.txt");
        ImportFileActivity screen = Robolectric.buildActivity(ImportFileActivity.class).setup().get();
        ListView files = screen.findViewById(R.id.import_file_listview);
        int position = -1;
        // The adapter's items are File objects, so the row is found by File.equals; position stays
        // -1 if the file is not listed.
        for (int i = 0; i < files.getAdapter().getCount(); i++) if (file.equals(files.getAdapter().getItem(i))) position = i;
        // performItemClick needs the row view, position and id, so the adapter builds a view for
        // the found position and passes it in.
        files.performItemClick(files.getAdapter().getView(position, null, files), position, position);
        CollectBook row = DataSupport.where("name = ?", "导入小说").findFirst(CollectBook.class);
        assertEquals(1, row.getFileType());
        // For a local file the row's icon column holds the file's absolute path and fileType is 1.
        assertEquals(file.getAbsolutePath(), row.getIcon());
    }

    @Test
    public void cachedBookShowsInTheDownloadManagerAndDeletingRemovesFilesAndRow() throws Exception {
        // Passing true caches the whole book; the wait ends once the book leaves the queue, and by
        // then the three-chapter book has three files in its cache directory.
        AppCleanupManager.getInstance().cacheBook(app(), "1001", "星河剑歌", true, null);
        assertTrue(until(() -> !AppCleanupManager.getInstance().isQueued("1001")));
        DownloadBean bean = DataSupport.where("bookId = ?", "1001").findFirst(DownloadBean.class);
        assertEquals(AppCleanupManager.STATE_FINISH, bean.getState());
        assertEquals(3, bean.getProgress());
        assertEquals(3, bean.getTotal());
        File dir = new File(PathUtil.getCachePath(), "1001");
        assertEquals(3, dir.list().length);

        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        ListView rows = screen.findViewById(R.id.download_manager_listview);
        View row = until(() -> rows.getChildAt(0));
        // The row's state text reads 已缓存 3 章 with the finished chapter count.
        assertEquals("已缓存 3 章", ((TextView) row.findViewById(R.id.item_download_state_txt)).getText().toString());
        row.findViewById(R.id.item_download_delete_bt).performClick();
        // Confirming the delete removes the cache directory and the DownloadBean row, and the list
        // empties after it reloads.
        confirm();
        assertFalse(dir.exists());
        assertNull(DataSupport.where("bookId = ?", "1001").findFirst(DownloadBean.class));
        assertTrue(until(() -> rows.getAdapter().getCount() == 0));

        // "from here" (the reader's cache dialog) caches the chapters from the given one on
        AppCleanupManager.getInstance().cacheBook(app(), "1001", "星河剑歌", false, "100102", null);
        assertTrue(until(() -> !AppCleanupManager.getInstance().isQueued("1001")));
        assertEquals(2, DataSupport.where("bookId = ?", "1001").findFirst(DownloadBean.class).getTotal());
        assertFalse(new File(dir, "100101").exists() || new File(dir, "100101.txt").exists());
        assertEquals(2, dir.list().length);
    }

    @Test
    public void publishModeShowsHomeFragmentWhoseEditModeBackLeaves() throws Exception {
        AdConfigManager.getInstance().publishEnabled = true;
        shelf.addBook(app(), book("1001"), false);
        // With publishEnabled true, MainActivity shows HomeFragment, which uses the same shelf
        // list id as the shelf fragment, so ids() works on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = fragment(main, HomeFragment.class);
        assertTrue(until(() -> ids(home).contains("1001")));
        home.setEditMode(true, 0);
        assertTrue(home.isEditMode());
        // Back first leaves edit mode and is consumed there, so the activity does not finish.
        main.onBackPressed();
        assertFalse(home.isEditMode());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRememberedLoginHoldsOverANewStartUntilLogout() throws Exception {
        openShelf();
        login();
        assertTrue(until(() -> shelf.findBook("1001") != null));
        // The user adds 1002 on another device.
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbookmark");
        params.put("bookid", "1002");
        assertEquals(1, HttpRequests.getJson(ApiUrls.getBookActionUrl(), params).getInt("status"));

        // Only the database, the preferences and the cookies stored there carry over; a new
        // MainActivity must restore the login and sync the server shelf, bringing in 1002.
        newStart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("test", ((TextView) main.findViewById(R.id.function_navigation_name_txt)).getText().toString());
        assertTrue(until(() -> shelf.findBook("1002") != null));
        // The my-book-list entry of the navigation menu opens MyBookListActivity only for a
        // logged-in user, so reaching it shows the restored login works.
        main.findViewById(R.id.function_navigation_mybooklist).performClick();
        assertEquals(MyBookListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logging out clears the stored login as well, so the new start after it finds no user.
        UserManager.getInstance().logout(main);
        assertTrue(until(() -> !UserManager.getInstance().isLoggedIn()));
        newStart();
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp", shadows = ReaderTest.WrappingPaint.class)
    public void aBookReadFromTheShelfLosesItsNewMarkAndReopensWhereTheReaderLeftIt() throws Exception {
        ReaderSettings.getInstance().setFontSize(ReaderSettings.MAX_FONT_SIZE);   // chapters of two pages or more
        shelf.addBook(app(), book("1001"), false);
        set("1001", "isNew", "1");
        BookShelfFragment f = openShelf();
        assertTrue(item(f, "1001").isNew());
        ActivityController<BookReadActivity> reader = tapBook(f, "1001", BookReadActivity.class);
        // Taps at 90% of the width turn pages forward; at most ten taps are made, and the loop
        // stops once page 2 of chapter two is shown.
        for (int i = 0; i < 10 && !ReaderTest.shown(read(reader)).startsWith("第二章 夜半剑鸣 2/"); i++) {
            ReaderTest.tap(reader.get(), 0.9f);
        }
        assertTrue(ReaderTest.shown(reader.get()).startsWith("第二章 夜半剑鸣 2/"));
        // Closing the reader saves the position, chapter 100102 page 2, which the shelf row picks
        // up and uses when the book opens again.
        reader.pause().stop().destroy();

        assertTrue(until(() -> "100102".equals(item(f, "1001").getReadChapterId()) && item(f, "1001").getReadPage() == 2));
        assertFalse(item(f, "1001").isNew());
        assertEquals(View.GONE, row(list(f), ids(f).indexOf("1001")).findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        // findBook reads the stored row, so the cleared flag is in the database and not only in
        // the adapter.
        assertFalse("also for a new start", shelf.findBook("1001").isNew());
        assertTrue(ReaderTest.shown(read(tapBook(f, "1001", BookReadActivity.class))).startsWith("第二章 夜半剑鸣 2/"));
        ReaderSettings.getInstance().setFontSize(18);
    }

    @Test
    public void theCatalogueOfANeverOpenedLocalFileListsItsChaptersAndOpensTheReaderThere() throws Exception {
        // Each entry is {file name, text, expected last chapter}; a file with no heading line
        // becomes one chapter named after the file plus _1.
        String[][] expected = {{"有章节", "第一章 开始\n头一章。\n第二章 后来\n后一章。\n", "第二章 后来"}, {"无章节", "没有标题的一段文字。\n", "无章节_1"}};
        for (String[] book : expected) {
            File file = new File(Environment.getExternalStorageDirectory(), book[0] + ".txt");
            Files.write(file.toPath(), book[1].getBytes(StandardCharsets.UTF_8));
            // The file name is replaced by the row's collectId, which the loop below uses to find
            // the row.
            book[0] = shelf.addLocalFile(app(), file).getCollectId();
        }
        BookShelfFragment f = openShelf();
        for (String[] book : expected) {
            row(list(f), ids(f).indexOf(book[0])).findViewById(R.id.item_book_shelf_layout).performLongClick();
            RecyclerView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_book_recyclerview);
            // Entry 1 of the local file's long-press menu opens the catalogue, which splits the
            // file itself because it was never opened in the reader.
            row(menu, 1).performClick();   // 目录
            Intent dirIntent = shadowOf(f.getActivity()).getNextStartedActivity();
            BookNovelDirActivity dir = Robolectric.buildActivity(BookNovelDirActivity.class, dirIntent).setup().get();
            RecyclerView chapters = dir.findViewById(R.id.book_dir_recyclerview);
            assertTrue(until(() -> chapters.getAdapter().getItemCount() > 0));
            View last = row(chapters, chapters.getAdapter().getItemCount() - 1);
            assertEquals(book[2], ((TextView) last.findViewById(R.id.item_dir_chapter_name_txt)).getText().toString().trim());
            last.performClick();
            Intent read = shadowOf(dir).getNextStartedActivity();
            // Tapping the last chapter opens the reader there, on page 1 of that chapter.
            BookReadActivity reader = read(Robolectric.buildActivity(BookReadActivity.class, read).setup());
            assertTrue(ReaderTest.shown(reader).startsWith(book[2] + " 1/"));
        }
    }

    @Test
    public void theFirstStartShelvesTheIntroAndTheBundledBookOnce() throws Exception {
        // Removing the intro-done preference and the CacheBean rows makes the app treat this as
        // its first start.
        PreferenceHelper.getInstance().remove(INTRO_DONE);   // a new install
        DataSupport.deleteAll(CacheBean.class);
        BookShelfFragment f = openShelf();
        // The first start adds the intro file and the bundled book 1002, unpacked from
        // cachebooks.zip, whose CacheBean row marks it as done.
        assertTrue(until(() -> ids(f).size() == 2 && DataSupport.where("url = ?", "cachebooks.zip").findFirst(CacheBean.class) != null));
        String intro = DataSupport.where("name = ?", "功能介绍和免责声明").findFirst(CollectBook.class).getCollectId();
        assertTrue(ids(f).containsAll(Arrays.asList(intro, "1002")));

        // The count of requests made so far; only requests after it are checked, so the chapter
        // text must come from the unpacked archive.
        int asked = server.paths().size();
        BookReadActivity bundled = read(tapBook(f, "1002", BookReadActivity.class));
        assertEquals("第一章 更鼓 1/1", ReaderTest.shown(bundled));
        // Two pages in the adapter show that the next chapter was preloaded from the archive.
        assertTrue(until(() -> ReaderTest.pages(bundled).getItemCount() == 2));   // the next chapter too
        assertFalse("chapters come from the archive", server.paths().subList(asked, server.paths().size()).toString().contains("/book/1002/1002"));
        assertTrue(ReaderTest.shown(read(tapBook(f, intro, BookReadActivity.class))).startsWith("功能介绍和免责声明 1/"));

        // A second MainActivity start must not add the intro or the bundled book again; the row
        // count stays at two.
        Robolectric.buildActivity(MainActivity.class).setup();   // a second start
        settle(2000);
        assertEquals(2, DataSupport.findAll(CollectBook.class).size());
    }
}
