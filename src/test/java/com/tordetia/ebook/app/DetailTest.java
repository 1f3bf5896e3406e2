/*
 * Drives the book detail, comment, footprint and app-rating screens under Robolectric against the
 * local HTTP server that ServerTest provides, and checks both what the views show and what the
 * server recorded. Each test builds its activity from an intent and waits with until(...) for
 * asynchronous loads, toasts and started intents. It taps through tap(), which first sleeps past
 * the app's repeat-tap guard. The shared state is the in-memory login held by UserManager and the
 * LitePal database. The @Before method ends any session a previous test left, and login() starts
 * one when a test needs it. serverState() reads the server's admin JSON so votes can be checked
 * from the server's side.
 */
package com.tordetia.ebook.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.bean.CommentItem;
import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookNovelDirActivity;
import com.tordetia.ebook.app.ui.activity.CommentActivity;
import com.tordetia.ebook.app.ui.activity.LoginActivity;
import com.tordetia.ebook.app.ui.activity.MainActivity;
import com.tordetia.ebook.app.ui.activity.MyFootprintActivity;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.widget.BookScoreDialog;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tordetia.ebook.app.widget.LoginDialog;
import com.tordetia.ebook.app.widget.MarketListDialog;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book detail, comments, footprints, share, feedback and rating, run against the stand-in server. */
public class DetailTest extends ServerTest {

    /** Every test starts logged out (the user lives in memory across tests, the session does not). */
    @Before
    public void loggedOut() throws Exception {
        // Logs out only when a session is still held; logout takes an activity, so a bare
        // AppCompatActivity is built just to pass one in.
        if (UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().logout(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
            // Logout finishes asynchronously, so the method waits for isLoggedIn to turn false and
            // fails the test if it never does, then pauses briefly before the test body runs.
            assertTrue(until(() -> !UserManager.getInstance().isLoggedIn()));
            settle(200);
        }
    }

    private static void login() throws Exception {
        // Uses the fixed account the server accepts; login is asynchronous, so the helper waits
        // until the manager reports a session and fails the test otherwise.
        UserManager.getInstance().login("test", "123456");
        assertTrue(until(() -> UserManager.getInstance().isLoggedIn()));
    }

    private static BookDetailActivity detail(String id) throws Exception {
        // Only the id is set; everything the detail screen shows is fetched from the server using
        // it.
        Book book = new Book();
        book.setId(id);
        Intent intent = new Intent().putExtra("book", book)
                .setClassName("com.tordetia.ebook.app", BookDetailActivity.class.getName());
        BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        // The loading layout stops being visible on success and on failure alike, so callers must
        // check which layout shows; the result of until is not asserted here.
        until(() -> activity.findViewById(R.id.view_loadingview).findViewById(R.id.loading_view_loading_layout)
                .getVisibility() != View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Casts to TextView, so passing the id of a view of another kind throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a view after the 500 ms the app's single-click listeners ignore repeats for. */
    private static void tap(View view) throws Exception {
        // 600 ms is longer than the 500 ms repeat window, so two taps in a row both register;
        // performClick returns true only when a click listener is attached, so tapping an unwired
        // view fails the test.
        settle(600);
        assertTrue(view.performClick());
    }

    /** Taps and waits for the toast the tap brings. */
    private static String toastAfter(View view) throws Exception {
        // The count is recorded before the tap, so an earlier toast with the same text cannot
        // satisfy the wait; only a toast shown after the tap counts.
        int before = ShadowToast.shownToastCount();
        tap(view);
        assertTrue(until(() -> ShadowToast.shownToastCount() > before));
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields
        // the next start or null; that is why until(() -> started(activity)) can poll for a start
        // made asynchronously.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static JSONObject serverState() throws Exception {
        // Reads the server's admin endpoint directly, decodes the body as UTF-8 so Chinese text
        // survives, and returns only its data object.
        try (InputStream in = new URL(server.baseUrl() + "/admin/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // Scrolling first gets the row laid out; until then polls until the holder for that
        // adapter position exists and returns its item view.
        list.scrollToPosition(position);
        return until(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    @Test
    public void detailShowsTheBookLoadedFromItsIdAndOffersARetryOnFailure() throws Exception {
        BookDetailActivity activity = detail("1001");
        assertEquals("星河剑歌", text(activity, R.id.activity_book_detail_name_txt));
        assertEquals("作者：林远舟", text(activity, R.id.activity_book_detail_author_txt));
        assertEquals("分类：玄幻  |  连载", text(activity, R.id.activity_book_detail_source_txt));
        assertEquals("9.0分", text(activity, R.id.activity_book_detail_starbar_txt));
        // The intro is a container, and its first child holds the text.
        ViewGroup intro = activity.findViewById(R.id.book_detail_intro_text);
        assertEquals("山村少年沈青云拾得一柄断剑，从此踏上问剑星河之路。", ((TextView) intro.getChildAt(0)).getText().toString());
        assertEquals("第三章 入城", text(activity, R.id.activity_book_detail_newchapter_title_txt));
        assertEquals("2024-06-18 20:30:00", text(activity, R.id.activity_book_detail_newchapter_time_txt));
        RecyclerView same = activity.findViewById(R.id.book_detail_recommend_recyclerView);
        assertEquals(1, same.getAdapter().getItemCount());
        assertEquals("剑来长风", ((Book.SameCategoryBooksNameBean) ((BaseRecyclerAdapter<?>) same.getAdapter()).getItem(0)).getName());
        RecyclerView author = activity.findViewById(R.id.book_detail_author_recyclerView);
        assertEquals("长安夜话", ((Book.SameUserBooksNameBean) ((BaseRecyclerAdapter<?>) author.getAdapter()).getItem(0)).getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_detail_author_layout).getVisibility());

        // The server knows no book 9999, so loading ends in the failed layout instead of the
        // detail.
        BookDetailActivity unknown = detail("9999");
        View failed = unknown.findViewById(R.id.loading_view_failed_layout);
        assertEquals(View.VISIBLE, failed.getVisibility());
        TextView reload = unknown.findViewById(R.id.loading_view_reload_bt);
        assertEquals("重新加载", reload.getText().toString());
        // Reload switches back to the loading layout at once, which the next line checks
        // synchronously; the repeated request fails again, so the test then waits for the failed
        // layout to return.
        reload.performClick();
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.loading_view_loading_layout).getVisibility());
        assertTrue(until(() -> failed.getVisibility() == View.VISIBLE));
    }

    @Test
    public void recommendAsksLoginThenCountsTicketsUntilNoneLeft() throws Exception {
        BookDetailActivity activity = detail("1001");
        View recommend = activity.findViewById(R.id.activity_book_detail_recommend_bt);
        // While logged out the button starts LoginActivity and sends nothing.
        tap(recommend);
        assertEquals(LoginActivity.class.getName(), started(activity).getComponent().getClassName());

        login();
        // Each successful recommendation raises the book's count by one, 42, then 43, then 44; the
        // fourth tap is refused because this account has no tickets left on the server.
        assertEquals("推荐成功，本书已获得42张推荐票", toastAfter(recommend));
        assertEquals("推荐成功，本书已获得43张推荐票", toastAfter(recommend));
        assertEquals("推荐成功，本书已获得44张推荐票", toastAfter(recommend));
        assertEquals("您的推荐票已用完", toastAfter(recommend));
        // The server's session ended while the app still thinks it is logged in: result -1.
        HttpRequests.getString(ApiUrls.getLogoutUrl());
        // The app still holds its session, so the request is sent, and only the server's answer
        // produces the login prompt.
        assertEquals("请先登录后再推荐", toastAfter(recommend));
    }

    @Test
    public void detailButtonsReadOpenCatalogueShareMailShelveAndGoToTheShelf() throws Exception {
        BookDetailActivity activity = detail("1001");
        // The read button passes the whole Book under "book"; its id must still be 1001.
        tap(activity.findViewById(R.id.activity_book_detail_read_bt));
        Intent read = started(activity);
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", ((Book) read.getSerializableExtra("book")).getId());
        tap(activity.findViewById(R.id.book_detail_new_chapter_layout));
        assertEquals(BookNovelDirActivity.class.getName(), started(activity).getComponent().getClassName());

        tap(activity.findViewById(R.id.activity_book_detail_share_bt));
        // The share dialog may appear asynchronously, so the test waits for a DialogTips to be the
        // latest dialog.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof DialogTips));
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("复制下面的内容发给好友：\n推荐一本好书《星河剑歌》给你", text(share.getWindow().getDecorView(), R.id.dialog_tips_message));
        // Confirming copies only the recommendation sentence, without the instruction line above
        // it, and shows a toast.
        share.findViewById(R.id.dialog_tips_confirm).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("推荐一本好书《星河剑歌》给你", clipboard.getText().toString());
        assertEquals("已复制，快去粘贴发给好友吧", ShadowToast.getTextOfLatestToast());

        tap(activity.findViewById(R.id.activity_book_detail_error_bt));
        // The feedback intent may be started after the tap returns, so the test polls the started
        // queue.
        Intent mail = until(() -> started(activity));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("《星河剑歌》有问题", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        TextView shelf = activity.findViewById(R.id.activity_book_detail_add_shelf_bt);
        // The shelf button toggles: the first tap inserts a CollectBook row keyed by collectId and
        // relabels the button, and the second tap deletes that row and restores the label; tap()'s
        // pause keeps the second tap from being ignored.
        tap(shelf);
        assertNotNull(DataSupport.where("collectId = ?", "1001").findFirst(CollectBook.class));
        assertEquals("移出书架", shelf.getText().toString());
        tap(shelf);
        assertNull(DataSupport.where("collectId = ?", "1001").findFirst(CollectBook.class));
        assertEquals("加入书架", shelf.getText().toString());

        Toolbar toolbar = activity.findViewById(R.id.book_detail_actionbar);
        // The toolbar's shelf item starts MainActivity with the "type" extra checked below and
        // finishes the detail screen.
        toolbar.getMenu().performIdentifierAction(R.id.book_detail_to_book_shelf, 0);
        Intent main = started(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1001, main.getIntExtra("type", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scoreDialogAsksLoginThenVotesForThisBook() throws Exception {
        BookDetailActivity activity = detail("1002");
        // The score dialog opens without a login check; login is asked for only on OK.
        activity.findViewById(R.id.activity_book_detail_starbar_layout).performClick();
        BookScoreDialog dialog = (BookScoreDialog) ShadowDialog.getLatestDialog();
        assertEquals("长安夜话", text(dialog.getWindow().getDecorView(), R.id.dialog_star_title));
        View stars = dialog.findViewById(R.id.dialog_star_view);
        // The pause lets the dialog lay out so getWidth is not zero; touching at width minus one,
        // the right edge, selects the top score, shown as 10.
        settle(100);
        stars.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, stars.getWidth() - 1, 1, 0));
        assertEquals("评分：10分", text(dialog.getWindow().getDecorView(), R.id.dialog_star_value));
        tap(dialog.findViewById(R.id.dialog_star_ok));
        // The dialog stays open after the login screen is started, so the same OK button can be
        // tapped again after logging in.
        assertEquals(LoginActivity.class.getName(), started(activity).getComponent().getClassName());

        login();
        // The session's last opened book is another one now: the vote must name its book.
        HttpRequests.getString(ApiUrls.getInfoPageUrl("1003"), false);
        tap(dialog.findViewById(R.id.dialog_star_ok));
        // After a successful vote the dialog dismisses itself.
        assertTrue(until(() -> !dialog.isShowing()));
        // Votes are keyed by book id and then by username; 10 under 1002 for "test" and no entry
        // for 1003 show the vote named the dialog's book, not the session's last opened one.
        JSONObject votes = serverState().getJSONObject("votes");
        assertEquals(10, votes.getJSONObject("1002").getInt("test"));
        assertFalse(votes.has("1003"));
    }

    private static CommentActivity comments() {
        // The comment screen takes the book id and title as extras.
        Intent intent = new Intent().putExtra("id", "1001").putExtra("title", "星河剑歌")
                .setClassName("com.tordetia.ebook.app", CommentActivity.class.getName());
        return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        // EasyRecyclerView wraps a plain RecyclerView; the helpers work on the inner one.
        return ((EasyRecyclerView) activity.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    @SuppressWarnings("unchecked")
    private static List<String> contents(Activity activity) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's data, newest first, and takes each comment's content field.
        for (CommentItem item : ((RecyclerArrayAdapter<CommentItem>) list(activity).getAdapter()).getAllData()) {
            out.add(item.getComment().content);
        }
        return out;
    }

    private static void post(CommentActivity activity, String text) throws Exception {
        // Waits for the list to grow by exactly one, so a post that fails, or does not reach the
        // list, fails the test.
        int before = contents(activity).size();
        ((TextView) activity.findViewById(R.id.search_input_et)).setText(text);
        tap(activity.findViewById(R.id.submit_comment));
        assertTrue(until(() -> contents(activity).size() == before + 1));
    }

    @Test
    public void commentsAskLoginThenPostPageTenAndLoadMoreEvenAfterAFailedRefresh() throws Exception {
        CommentActivity first = comments();
        View submit = first.findViewById(R.id.submit_comment);
        // Empty input is refused with a toast before any login check.
        assertEquals("请输入评论内容", toastAfter(submit));
        ((TextView) first.findViewById(R.id.search_input_et)).setText("好书");
        tap(submit);
        // With text but no session, a LoginDialog appears instead of a post; it is dismissed so it
        // does not stay over later steps.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        ShadowDialog.getLatestDialog().dismiss();

        login();
        // Eleven short posts plus the long one make twelve comments, more than the ten that fit on
        // one page.
        for (int i = 1; i <= 11; i++) post(first, "评论" + i);
        // new char[450] is 450 NUL characters, and replace turns each into the same character; the
        // newest comment sits at index 0 and comes back cut to 400 characters.
        String longText = new String(new char[450]).replace('\0', '长');
        post(first, longText);
        assertEquals(400, contents(first).get(0).length());

        CommentActivity second = comments();
        // A fresh screen loads only the first page of ten: index 0 is the long comment and index 1
        // is the eleventh short one.
        assertTrue(until(() -> contents(second).size() == 10));
        assertEquals("评论11", contents(second).get(1));
        // A refresh that fails (the store cannot be read) keeps the page: load more still brings page 2.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cyan_comments.json");
        File away = new File(store.getPath() + ".away");
        // Moving the store file aside makes the refresh fail; it is moved back before load more so
        // page 2 can be read.
        assertTrue(store.renameTo(away));
        second.onRefresh();
        settle(300);
        assertTrue(away.renameTo(store));
        // The failed refresh left the ten loaded rows in place.
        assertEquals(10, contents(second).size());
        second.onLoadMore();
        // Page 2 adds the remaining two, so the oldest post ends up last, at index 11.
        assertTrue(until(() -> contents(second).size() == 12));
        assertEquals("评论1", contents(second).get(11));

        // The @Before method is called directly to end the session mid-test; liking a row then
        // asks for login.
        loggedOut();
        row(list(second), 0).findViewById(R.id.item_comment_praise_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void likeCountsOncePerUserAndAReplyQuotesTheComment() throws Exception {
        // Logs in before opening the screen, so the post and the likes are made as "test".
        login();
        CommentActivity activity = comments();
        post(activity, "开篇很精彩");
        RecyclerView list = list(activity);
        View praise = row(list, 0).findViewById(R.id.item_comment_praise_layout);
        // before is taken once: the first like must raise the toast count above it, and the second
        // above before + 1.
        int before = ShadowToast.shownToastCount();
        praise.performClick();
        assertTrue(until(() -> ShadowToast.shownToastCount() > before));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        // The row is fetched again because the list may rebind after the like, leaving the earlier
        // view stale.
        praise = row(list, 0).findViewById(R.id.item_comment_praise_layout);
        praise.performClick();
        assertTrue(until(() -> ShadowToast.shownToastCount() > before + 1));
        assertEquals("您已经赞过", ShadowToast.getTextOfLatestToast());
        // The count stays 1 after the repeated like.
        assertEquals("1", text(row(list, 0), R.id.item_comment_praise_count_txt));

        TextView input = activity.findViewById(R.id.search_input_et);
        // Tapping a row makes its author the reply target, shown in the input's hint; the post
        // then appends the quoted original after the reply text.
        row(list, 0).performClick();
        assertEquals("回复 @test", input.getHint().toString());
        post(activity, "同感");
        assertEquals("同感// @test：开篇很精彩", text(row(list, 0), R.id.item_comment_content_txt));
    }

    @Test
    public void footprintsListNewestFirstOpenTheBookAndClearAfterConfirm() throws Exception {
        // Read times 1000 and 2000 put 1002 first when listed newest first.
        String[][] read = {{"1001", "星河剑歌", "1000"}, {"1002", "长安夜话", "2000"}};
        for (String[] r : read) {
            Footprint f = new Footprint();
            f.setNovelId(r[0]);
            f.setName(r[1]);
            f.setReadTime(Long.parseLong(r[2]));
            f.save();
        }
        MyFootprintActivity activity = Robolectric.buildActivity(MyFootprintActivity.class).setup().get();
        RecyclerView list = list(activity);
        @SuppressWarnings("unchecked")
        RecyclerArrayAdapter<Footprint> adapter = (RecyclerArrayAdapter<Footprint>) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (Footprint f : adapter.getAllData()) {
            // Rows whose id equals PLACEHOLDER_NOVEL_ID are skipped, so only real footprints are
            // compared.
            if (!AppConstants.PLACEHOLDER_NOVEL_ID.equals(f.getNovelId())) names.add(f.getName());
        }
        assertEquals("[长安夜话, 星河剑歌]", names.toString());

        // Row 0 is the newest footprint, so the opened detail carries book 1002.
        row(list, 0).performClick();
        Intent open = started(activity);
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1002", ((Book) open.getSerializableExtra("book")).getId());

        Toolbar toolbar = activity.findViewById(R.id.my_footprint_actionbar);
        // The toolbar item reused from the search screen clears footprints here; confirming in the
        // dialog empties the adapter and the table.
        toolbar.getMenu().performIdentifierAction(R.id.search_activity_toolbar_search_bt, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        assertEquals(0, adapter.getCount());
        assertEquals(0, DataSupport.findAll(Footprint.class).size());
    }

    private static void installMarket(String pkg) {
        // Registers a minimal package with Robolectric's package manager so the rating code finds
        // it among installed markets.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void rateAppOpensTheOnlyMarketOffersSeveralOrFallsBackToTheWeb() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With no market installed the rating falls back to a web page under the server's base
        // URL.
        ShareManager.getInstance().appraiseApp(host);
        Intent web = until(() -> started(host));
        assertEquals(server.baseUrl() + "/discover/index.html", web.getDataString());

        // With exactly one market the intent opens the app's own market page and is bound to that
        // package.
        installMarket("com.example.market");
        ShareManager.getInstance().appraiseApp(host);
        Intent market = until(() -> started(host));
        assertEquals("market://details?id=com.tordetia.ebook.app", market.getDataString());
        assertEquals("com.example.market", market.getPackage());

        // With two markets a MarketListDialog lists both, and the pick decides the package.
        installMarket("com.example.appstore");
        ShareManager.getInstance().appraiseApp(host);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof MarketListDialog));
        ListView markets = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_market_listview);
        assertEquals(2, markets.getAdapter().getCount());
        // Clicks position 1 with id 1 and no view; which market sits there is not fixed, so the
        // next check only tests the package prefix.
        markets.performItemClick(null, 1, 1);
        Intent picked = started(host);
        assertEquals("market://details?id=com.tordetia.ebook.app", picked.getDataString());
        assertTrue(picked.getPackage().startsWith("com.example."));
    }
}
