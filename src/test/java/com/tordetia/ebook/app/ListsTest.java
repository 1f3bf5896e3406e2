/*
 * Drives the book list screens: the tabbed list pages, one list's detail, the user's own lists,
 * and creating a list from shelf books. freshRun empties four LitePal tables before each test,
 * clears UserManager's singleton through reflection so no login carries over, and selects the
 * gender whose lists the "new" page shows. Helpers open screens by explicit component, wait for
 * ViewPager fragments to get views, read list ids from adapters, and open the toolbar sheet past
 * its tap guard. Results are checked in local BookElement rows by type and in the server's admin
 * state, which shows what a publish sent.
 */
package com.tordetia.ebook.app;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.CreateBookList;
import com.tordetia.ebook.app.bean.User;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.ui.activity.AddBookFromShelfActivity;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookElementActivity;
import com.tordetia.ebook.app.ui.activity.BookListDetailActivity;
import com.tordetia.ebook.app.ui.activity.CreateBookListActivity;
import com.tordetia.ebook.app.ui.activity.LoginActivity;
import com.tordetia.ebook.app.ui.activity.MyBookListActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book lists: the list pages, a list's detail, my book lists and creating one, against the stand-in server. */
public class ListsTest extends ServerTest {

    /** Each test starts as a new user's run does: no login and no rows kept from an earlier test in this JVM. */
    @Before
    public void freshRun() throws Exception {
        // deleteAll without a condition empties each table.
        for (Class<?> table : new Class<?>[]{User.class, BookElement.class, CreateBookList.class, CollectBook.class}) {
            DataSupport.deleteAll(table);
        }
        // Setting the private static "instance" to null makes the next getInstance build a new
        // manager without a session.
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With this gender the "new" page shows list 2001 and not 2002.
        BookManager.getInstance().selectGender(true);
    }

    private static void login() throws Exception {
        UserManager.getInstance().login("test", "123456");
        assertTrue(until(() -> UserManager.getInstance().isLoggedIn()));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The explicit class name makes the intent resolve to the screen being built.
        return Robolectric.buildActivity(screen, intent.setClassName("com.tordetia.ebook.app", screen.getName())).setup().get();
    }

    private static RecyclerView list(View root) {
        return ((EasyRecyclerView) root.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        return until(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The list ids of a book-list page (BookElementFragment or MyBookFragment). */
    @SuppressWarnings("unchecked")
    private static List<String> listIds(View page) {
        RecyclerArrayAdapter<BookElement> adapter = (RecyclerArrayAdapter<BookElement>) list(page).getAdapter();
        List<String> ids = new ArrayList<>();
        // getCount and getItem cover data items only, so header rows do not shift these indexes.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItem(i).getListId());
        return ids;
    }

    private static View page(ViewPager pager, int index) throws Exception {
        // Polls until the pager has an adapter and the fragment for that index has created its
        // view.
        return until(() -> pager.getAdapter() == null ? null : ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView());
    }

    private static List<BookElement> rows(String type) {
        // Local lists are told apart by type, such as "my_collect", "my_draftBox" and
        // "my_release".
        return DataSupport.where("type = ?", type).find(BookElement.class);
    }

    private static void openMenuAndTap(BookElementActivity activity, int button) throws Exception {
        settle(600);   // the sheet's listener ignores a second tap within 500 ms
        // The menu item opens the bottom sheet, and the button is then clicked inside the latest
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.book_element_menu_bt);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void bookListPagesShowTheListsAndTheSheetCreatesAfterLogin() throws Exception {
        BookElementActivity activity = open(BookElementActivity.class, new Intent());
        TabLayout tabs = activity.findViewById(R.id.book_element_tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("最新", tabs.getTabAt(0).getText().toString());
        ViewPager pager = activity.findViewById(R.id.book_element_viewpager);

        // "new": the man's lists (2001, and any a test published) in the element row with its count; a tap opens the detail.
        View fresh = page(pager, 0);
        // The page loads asynchronously, and the order of its lists is not fixed, so the row is
        // located by indexOf.
        assertTrue(until(() -> listIds(fresh).contains("2001")));
        assertFalse(listIds(fresh).contains("2002"));   // the lady's list
        View row = row(list(fresh), listIds(fresh).indexOf("2001"));
        assertEquals("热血玄幻必读", text(row, R.id.item_simple_book_name_txt));
        assertEquals("共3本", text(row, R.id.item_simple_book_type_txt));
        row.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookListDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2001", ((BookElement) detail.getSerializableExtra("bookElement")).getListId());

        // "commend": the recommend row (image, title, intro; no count).
        View commend = page(pager, 1);
        assertTrue(until(() -> listIds(commend).contains("2001")));
        View commendRow = row(list(commend), listIds(commend).indexOf("2001"));
        assertEquals("热血玄幻必读", text(commendRow, R.id.item_simple_book_name_txt));
        // The recommend row layout has no count view, so findViewById returns null.
        assertNull(commendRow.findViewById(R.id.item_simple_book_type_txt));

        // The sheet's "create": logged out the login screen, logged in the create screen; "mine" my lists.
        openMenuAndTap(activity, R.id.dialog_element_create_bt);
        // Logged out, "create" starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        login();
        openMenuAndTap(activity, R.id.dialog_element_create_bt);
        assertEquals(CreateBookListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        openMenuAndTap(activity, R.id.dialog_element_my_bt);
        assertEquals(MyBookListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailShowsTheListAndCollectsAndRecommendsOnlyWhenLoggedIn() throws Exception {
        BookElement element = new BookElement();
        element.setListId("2001");
        element.setTitle("热血玄幻必读");
        BookListDetailActivity activity = open(BookListDetailActivity.class, new Intent().putExtra("bookElement", element));
        // Row 0 of the detail list is the header.
        View header = row(list(activity.getWindow().getDecorView()), 0);
        // The header text is filled in only after the detail loads.
        assertTrue(until(() -> "热血玄幻必读".equals(text(header, R.id.act_element_detail_book_name_txt))));
        assertEquals("共3本", text(header, R.id.act_element_detail_book_author_txt));
        assertEquals("2024-05-01 10:00:00", text(header, R.id.act_element_detail_book_date_txt));

        @SuppressWarnings("unchecked")
        RecyclerArrayAdapter<Book> books = (RecyclerArrayAdapter<Book>) list(activity.getWindow().getDecorView()).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < books.getCount(); i++) {
            // Placeholder rows are skipped, leaving the three books in server order.
            if (!AppConstants.placeholderBookId.equals(books.getItem(i).getId())) ids.add(books.getItem(i).getId());
        }
        assertEquals("[1001, 1005, 1002]", ids.toString());
        row(list(activity.getWindow().getDecorView()), 1).performClick();   // row 0 is the header
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("1001", ((Book) book.getSerializableExtra("book")).getId());

        // Logged out the server refuses the collect: the failure toast, no local row.
        header.findViewById(R.id.act_booklist_collect_bt).performClick();
        assertTrue(until(() -> "操作失败，请登录后再试".equals(ShadowToast.getTextOfLatestToast())));
        // The refused collect writes no local row.
        assertEquals(0, rows("my_collect").size());

        login();
        // Waits past the 500 ms guard so this tap is not ignored after the first one.
        settle(600);
        header.findViewById(R.id.act_booklist_collect_bt).performClick();
        assertTrue(until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
        List<BookElement> collected = rows("my_collect");
        assertEquals(1, collected.size());
        assertEquals("2001", collected.get(0).getListId());
        assertEquals("热血玄幻必读", collected.get(0).getTitle());
        // The collected row copies id, title and book count from the loaded detail.
        assertEquals(3, collected.get(0).getBookCount());

        settle(600);   // the header's buttons share one listener that ignores a tap within 500 ms
        header.findViewById(R.id.act_booklist_recommend_bt).performClick();
        assertTrue(until(() -> "推荐成功".equals(ShadowToast.getTextOfLatestToast())));
        settle(600);
        header.findViewById(R.id.act_booklist_recommend_bt).performClick();
        // A second recommendation of the same list is refused by the server.
        assertTrue(until(() -> "您已推荐过该书单".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void myBookListsDownloadOnceKeepingDraftsAndSyncAtMostEveryFiveMinutes() throws Exception {
        // Removing the flag makes the screen run its one-time download.
        PreferenceHelper.getInstance().remove("SP_GET_MY_BOOKLIST_DATA_KEY");
        login();
        BookElement draft = new BookElement();
        draft.setListId("draft1");
        draft.setTitle("未完成的书单");
        draft.setType("my_draftBox");
        // A local draft and a stale "my_release" row exist before the screen opens; the download
        // must drop the stale one but keep the draft.
        draft.save();
        BookElement stale = new BookElement();
        stale.setListId("1999");
        stale.setType("my_release");
        stale.save();

        MyBookListActivity activity = open(MyBookListActivity.class, new Intent());
        ViewPager pager = activity.findViewById(R.id.activity_my_booklist_viewpager);
        // Pages 0, 1 and 2 hold the released, draft and third kind of list checked below.
        List<String> released = listIds(page(pager, 0));
        assertTrue(released.toString(), released.contains("2001"));
        assertFalse(released.toString(), released.contains("1999"));   // the download replaces the stored rows
        assertEquals("[draft1]", listIds(page(pager, 1)).toString());   // the local draft stays
        assertTrue(listIds(page(pager, 2)).contains("2002"));
        // The flag is set after the download, so opening the screen again does not download again.
        assertTrue(PreferenceHelper.getInstance().getBoolean("SP_GET_MY_BOOKLIST_DATA_KEY", false));

        // The sync action right after the download only says to wait.
        shadowOf(activity).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        // The sync is refused right after the download because less than five minutes have passed.
        assertEquals("刚刚同步过，请5分钟后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createFromShelfRefusesEmptyTitleSavesDraftAndPublishes() throws Exception {
        login();
        // Two shelf books fill the picker that the create screen opens.
        for (String id : new String[]{"1002", "1004"}) {
            CollectBook shelf = new CollectBook();
            shelf.setCollectId(id);
            shelf.setName("书" + id);
            shelf.setIcon(id + ".png");
            shelf.save();
        }
        CreateBookListActivity create = open(CreateBookListActivity.class, new Intent());
        create.findViewById(R.id.create_booklist_add_bt).performClick();
        // The add button starts the picker for a result; the test builds the picker from that
        // intent and hands its result back with receiveResult, since Robolectric does not run that
        // round trip itself.
        Intent pick = shadowOf(create).getNextStartedActivity();
        AddBookFromShelfActivity shelf = Robolectric.buildActivity(AddBookFromShelfActivity.class, pick).setup().get();
        RecyclerView shelfList = list(shelf.getWindow().getDecorView());
        row(shelfList, 0).performClick();
        // Pauses between the row taps so the second one is not ignored.
        settle(600);
        row(shelfList, 1).performClick();
        // The finish button counts the selected books.
        assertEquals("完成(2)", ((TextView) shelf.findViewById(R.id.select_finish_bt)).getText().toString());
        shelf.findViewById(R.id.select_finish_bt).performClick();
        shadowOf(create).receiveResult(pick, shadowOf(shelf).getResultCode(), shadowOf(shelf).getResultIntent());
        assertEquals("书单中的书（2本）", ((TextView) create.findViewById(R.id.create_booklist_count_txt)).getText().toString());
        RecyclerView books = create.findViewById(R.id.create_booklist_recyclerview);
        ((EditText) row(books, 0).findViewById(R.id.item_create_element_intro_txt)).setText("值得一读");
        ((EditText) create.findViewById(R.id.create_booklist_desc_edit)).setText("两本好书");

        // No title: refused before anything is posted.
        String before = HttpRequests.getString(server.baseUrl() + "/admin/state");
        // An empty title is refused; comparing the admin state before and after shows nothing was
        // posted.
        create.findViewById(R.id.create_booklist_publish_bt).performClick();
        assertEquals("请填写书单名称", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertEquals(before, HttpRequests.getString(server.baseUrl() + "/admin/state"));

        settle(600);
        // The draft button saves and finishes with RESULT_OK, leaving one draft BookElement and
        // one CreateBookList row per book, two here.
        create.findViewById(R.id.create_booklist_draft_bt).performClick();
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        List<BookElement> drafts = rows("my_draftBox");
        assertEquals(1, drafts.size());
        assertEquals(2, DataSupport.findAll(CreateBookList.class).size());

        // The draft reopens with its books, notes and description; its books are locked in the shelf picker.
        CreateBookListActivity again = open(CreateBookListActivity.class, new Intent().putExtra("bookElement", drafts.get(0)));
        assertEquals("书单中的书（2本）", ((TextView) again.findViewById(R.id.create_booklist_count_txt)).getText().toString());
        assertEquals("两本好书", ((EditText) again.findViewById(R.id.create_booklist_desc_edit)).getText().toString());
        RecyclerView againBooks = again.findViewById(R.id.create_booklist_recyclerview);
        assertEquals("值得一读", ((EditText) row(againBooks, 0).findViewById(R.id.item_create_element_intro_txt)).getText().toString());
        again.findViewById(R.id.create_booklist_add_bt).performClick();
        AddBookFromShelfActivity locked = Robolectric.buildActivity(AddBookFromShelfActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        // A book already in the list cannot be picked again, so the count stays 0.
        row(list(locked.getWindow().getDecorView()), 0).performClick();
        assertEquals("完成(0)", ((TextView) locked.findViewById(R.id.select_finish_bt)).getText().toString());

        ((EditText) again.findViewById(R.id.create_booklist_title_edit)).setText("我的第一个书单");
        settle(600);
        // Publishing removes the draft rows and stores a "my_release" row under the list id the
        // server assigned.
        again.findViewById(R.id.create_booklist_publish_bt).performClick();
        assertTrue(until(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(again.isFinishing());
        assertEquals(0, rows("my_draftBox").size());
        assertEquals(0, DataSupport.findAll(CreateBookList.class).size());
        List<BookElement> released = rows("my_release");
        assertEquals(1, released.size());
        String listId = released.get(0).getListId();

        JSONArray lists = new JSONObject(HttpRequests.getString(server.baseUrl() + "/admin/state"))
                .getJSONObject("data").getJSONArray("lists");
        JSONObject made = null;
        // Finds the new list in the server state by id; if it is missing, made stays null and the
        // next line throws.
        for (int i = 0; i < lists.length(); i++) {
            if (listId.equals(lists.getJSONObject(i).getString("listId"))) made = lists.getJSONObject(i);
        }
        assertEquals("我的第一个书单", made.getString("title"));
        assertEquals("两本好书", made.getString("description"));
        assertEquals(2, made.getInt("bookCount"));
        // The published list appears on page 1 of the "new" lists, and its detail carries the note
        // written for a book.
        assertTrue(HttpRequests.getString(ApiUrls.getShudanListUrl("new", "1")).contains("我的第一个书单"));
        assertTrue(HttpRequests.getString(ApiUrls.getShudanDetailUrl(listId)).contains("值得一读"));
    }
}
