package com.tordetia.ebook.app;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CacheFailedBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.DownloadBean;
import com.tordetia.ebook.app.bean.User;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.DownloadManagerActivity;
import com.tordetia.ebook.app.ui.activity.ImportFileActivity;
import com.tordetia.ebook.app.ui.activity.LoginActivity;
import com.tordetia.ebook.app.ui.activity.MainActivity;
import com.tordetia.ebook.app.ui.activity.WifiBookActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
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
import java.time.Duration;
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
    private final BookShelfManager shelf = new BookShelfManager();

    /** Each test runs as a new user's first run: a fresh stand-in server, no login, no shelf rows. */
    @Before
    public void newUser() throws Exception {
        server.stop();
        server = StubServer.start(0);
        System.setProperty("ebook.server", server.baseUrl());
        for (Class<?> table : new Class<?>[]{User.class, CollectBook.class, DownloadBean.class, CacheFailedBean.class}) {
            DataSupport.deleteAll(table);
        }
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdConfigManager.getInstance().requested = true;
        AdConfigManager.getInstance().publishEnabled = false;
        BookManager.getInstance().setShelfMode(0);
        PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", false);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Book book(String id) {
        return GsonDataHelper.formBook(HttpRequests.parseJson(ApiUrls.getInfoPageUrl(id), true, false, true));
    }

    private static File txt(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), "第一章 开始\n本地的书。\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void login() throws Exception {
        UserManager.getInstance().login("test", "123456");
        assertTrue(until(() -> UserManager.getInstance().isLoggedIn()));
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) throws Exception {
        return until(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            }
            return null;
        });
    }

    private static BookShelfFragment openShelf() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return fragment(main, BookShelfFragment.class);
    }

    private static RecyclerView list(Fragment f) {
        return ((EasyRecyclerView) f.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(Fragment f) {
        RecyclerArrayAdapter<CollectBook> adapter = (RecyclerArrayAdapter<CollectBook>) list(f).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) ids.add(adapter.getItem(i).getCollectId());
        return ids;
    }

    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        return until(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /** Opens the toolbar's More menu and taps one of its entries (single-click listeners ignore repeats within 500 ms). */
    private static void more(BookShelfFragment f, int entry) throws Exception {
        settle(600);
        Toolbar toolbar = f.getView().findViewById(R.id.fragment_shelf_toolbar);
        f.onMenuItemClick(toolbar.getMenu().findItem(R.id.book_shelf_action_more));
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
    }

    private static JSONObject serverMark(String bookId) throws Exception {
        JSONArray marks = new JSONObject(HttpRequests.getString(server.baseUrl() + "/admin/state"))
                .getJSONObject("data").getJSONObject("users").getJSONObject("test").getJSONArray("shelf");
        for (int i = 0; i < marks.length(); i++) {
            if (bookId.equals(marks.getJSONObject(i).getString("bookId"))) return marks.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void shelfListsBooksPinnedFirstWithNewFlagAndSwitchesToGrid() throws Exception {
        shelf.addBook(app(), book("1001"), false);
        shelf.addBook(app(), book("1002"), false);
        shelf.addLocalFile(app(), txt("本地小说.txt"));
        ContentValues pin = new ContentValues();
        pin.put("stickTime", String.valueOf(System.currentTimeMillis()));
        DataSupport.updateAll(CollectBook.class, pin, "collectId = ?", "1001");
        ContentValues older = new ContentValues();
        older.put("lastCapterId", "100201");
        DataSupport.updateAll(CollectBook.class, older, "collectId = ?", "1002");

        BookShelfFragment f = openShelf();
        // The sync on opening finds a newer chapter of 1002 and flags it NEW.
        assertTrue(until(() -> ids(f).size() == 3 && shelf.findBook("1002").isNew()));
        settle(300);
        List<String> ids = ids(f);
        assertEquals("the pinned book comes first though added first", "1001", ids.get(0));
        RecyclerView list = list(f);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_book_shelf_stick_view).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        assertEquals(View.VISIBLE, row(list, ids.indexOf("1002")).findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());

        // More → display mode → "3 column grid".
        more(f, R.id.main_more_menu_mode);
        RecyclerView modes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_shelf_list_mode_rv);
        row(modes, 2).performClick();
        assertEquals(2, BookManager.getInstance().getShelfMode());
        StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) list.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        assertEquals(ids, ids(f));
    }

    @Test
    public void emptyShelfShowsFourButtonsAndCategoryOpensMainWithType1003() throws Exception {
        BookShelfFragment f = openShelf();
        for (int id : new int[]{R.id.fragment_book_shelf_recommend_choiceness, R.id.fragment_book_shelf_recommend_rank,
                R.id.fragment_book_shelf_recommend_category, R.id.fragment_book_shelf_recommend_search}) {
            assertTrue(f.getView().findViewById(id).isShown());
        }
        f.getView().findViewById(R.id.fragment_book_shelf_recommend_category).performClick();
        Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra("type", 0));
    }

    @Test
    public void loginSyncsTheServerShelfAndOnlyAForcedRefreshSyncsWithinFiveMinutes() throws Exception {
        BookShelfFragment f = openShelf();
        login();
        assertTrue(until(() -> ids(f).containsAll(Arrays.asList("1001", "1003"))));
        assertEquals("test", shelf.findBook("1001").getLoginName());
        assertFalse(f.getView().findViewById(R.id.fragment_book_shelf_recommend_category).isShown());

        // The user adds 1002 on another device.
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbookmark");
        params.put("bookid", "1002");
        assertEquals(1, HttpRequests.getJson(ApiUrls.getBookActionUrl(), params).getInt("status"));
        settle(3000);
        f.refreshShelf(false);
        settle(3000);
        assertNull("no second sync within five minutes", shelf.findBook("1002"));
        f.refreshShelf(true);
        assertTrue(until(() -> ids(f).contains("1002")));
    }
}
