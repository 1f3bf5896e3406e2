/*
 * Robolectric tests that drive the app's screens and services against a StubServer. Each test
 * starts from a freshly started server and from reset app singletons. Tests change server answers
 * through /admin/set. They read outcomes from Robolectric shadows (started activities and
 * services, toasts, dialogs, web views) and from LitePal rows. The private helpers wrap the
 * repeated steps: a delayed tap, reading and typing text, waiting for a toast or tips dialog with
 * until, popping started intents, fetching patch reports, and sending package-local broadcasts.
 * The tests cover first-run import, main tabs, publish mode, login and registration, settings and
 * cache, the web page, updates, hot patches, push clicks, connectivity toasts and imports from
 * content URIs.
 */
package com.tordetia.ebook.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.service.TinkerPatchService;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookElement;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.tinker.PatchResultService;
import com.tordetia.ebook.app.ui.activity.*;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.ui.shelf.BookCityFragment;
import com.tordetia.ebook.app.ui.shelf.BookShelfFragment;
import com.tordetia.ebook.app.ui.shelf.HomeFragment;
import com.tordetia.ebook.app.utils.FileUtils;
import com.tordetia.ebook.app.utils.PathUtil;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tordetia.ebook.app.widget.browse.ProgressBarWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch, main screen, account, settings, web page, reserved screens, updates, hot patches, push and
 * the connectivity receiver, against the stand-in server.
 */
public class MainTest extends ServerTest {

    /** Each test is a new user's first run: a fresh server, no login, no stored settings or imported file. */
    @Before
    public void newUser() throws Exception {
        // Replaces the server from the previous test so that values set through /admin/set do not
        // carry over. The new base URL is published under the ebook.server property.
        server.stop();
        server = StubServer.start(0);
        System.setProperty("ebook.server", server.baseUrl());
        set("adswitch", "0");   // the ads are AdsTest's; the settings loaded here leave them off for later tests
        // Nulls the static instance field of each of these singletons by reflection, so that
        // login, gender and preference objects built in an earlier test are not handed out again.
        for (Class<?> c : new Class<?>[]{UserManager.class, BookManager.class, PreferenceHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Clears the chapter manager's current book and preloads the ad settings as already
        // requested with publish mode off; the publish test turns publish mode on through
        // loadSettings.
        ChapterManager.getInstance().setCollectBook(null);
        AdConfigManager.getInstance().requested = true;
        AdConfigManager.getInstance().publishEnabled = false;
    }

    /**
     * AppCompatDelegate's default night mode is process-wide static state, and the theme flag is
     * stored in preferences, so both are returned to day mode after each test. publishEnabled is
     * cleared again in case a test loaded publish settings.
     */
    @After
    public void dayMode() {
        PreferenceHelper.getInstance().putBoolean("SP_THEME_MODE_KEY", false);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        AdConfigManager.getInstance().publishEnabled = false;
    }

    /** POST /admin/set with the given key, value pairs. */
    private static void set(String... keyValues) {
        // Pairs arguments as key, value, key, value: set("isforce", "yes", "versioninfo", "必须更新")
        // sends two form fields. An odd count throws ArrayIndexOutOfBoundsException at keyValues[i
        // + 1].
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) form.put(keyValues[i], keyValues[i + 1]);
        HttpRequests.getJson(server.baseUrl() + "/admin/set", form);
    }

    private static void loadSettings() throws Exception {
        // The callback sets the flag whatever its argument, so await only waits for loadAds to
        // report back, not for a particular outcome. A throwaway Activity is the context loadAds
        // needs.
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        AdConfigManager.getInstance().loadAds(Robolectric.buildActivity(Activity.class).setup().get(), on -> loaded.set(true));
        await(loaded);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the layout.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * performClick runs the listener synchronously, so anything the listener does locally is
     * visible right after the call; server replies still need until.
     */
    private static void tap(Activity screen, int id) throws Exception {
        settle(600);   // the click listeners ignore a tap within 500 ms of the last
        screen.findViewById(id).performClick();
    }

    private static boolean toast(String text) throws Exception {
        // Compares against the latest toast only, so a matching toast that a later toast replaced
        // no longer counts.
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The latest started screen first. */
    private static Intent next() {
        // Each call removes one intent from the shadow application's queue and returns null once
        // it is empty. Repeated calls therefore walk back through the screens started so far.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean shown(MainActivity main, Class<? extends Fragment> type) {
        // Idling the main looper commits pending fragment transactions first. Fragments are looked
        // up by their class name as tag, and a fragment counts only if it is added and not hidden.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(type.getName());
        return f != null && f.isAdded() && !f.isHidden();
    }

    private static Dialog tips(String message) throws Exception {
        // Returns null until the latest dialog is a showing DialogTips with exactly this message;
        // until then yields the dialog itself, so callers can press its buttons.
        return until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof DialogTips && d.isShowing()
                    && message.equals(((TextView) d.findViewById(R.id.dialog_tips_message)).getText().toString()) ? d : null;
        });
    }

    private static JSONArray reports() throws Exception {
        // Each patch outcome the app reports becomes one element of the data array, in order; the
        // patch test counts and indexes into it.
        return new JSONObject(HttpRequests.getString(server.baseUrl() + "/apply/report")).getJSONArray("data");
    }

    private static void broadcast(Intent intent) {
        // Setting the package keeps the broadcast inside the app. Idling afterwards lets the
        // registered receivers run before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserPicksGenderAndAnOpenedTextFileIsImportedAndOpenedBesideTheMainScreen() throws Exception {
        // The file lies in external storage and is opened by file URI, the path-based case; the
        // content-URI case is the last test.
        File txt = new File(Environment.getExternalStorageDirectory(), "x.txt");
        Files.write(txt.toPath(), "第一章 开始\n从别的应用打开的书。\n".getBytes("UTF-8"));
        WelComeActivity welcome = Robolectric.buildActivity(WelComeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt))).setup().get();
        // Waits for the gender choice views; male is preselected, and choosing women must be
        // stored as not male.
        assertTrue(until(() -> welcome.findViewById(R.id.cb_choose_men) != null));
        assertTrue(welcome.findViewById(R.id.cb_choose_men).isSelected());
        welcome.findViewById(R.id.cb_choose_women).performClick();
        welcome.findViewById(R.id.view_start_read_bt).performClick();
        settle(1000);
        // A second start tap a second later checks that the welcome screen does not navigate
        // again.
        welcome.findViewById(R.id.view_start_read_bt).performClick();   // a late second jump
        settle(500);

        // The reader intent comes out first because next returns the latest start, so the reader
        // was started after MainActivity. The null on the third pop proves each was started once.
        Intent reader = next();
        assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertNull(next());   // once
        assertTrue(welcome.isFinishing());
        assertFalse(BookManager.getInstance().isMale());
        // The imported book is stored with the file name minus its extension, file type 1 and the
        // local-import book type. The reader receives that same record by collect id.
        CollectBook saved = DataSupport.findFirst(CollectBook.class);
        assertEquals("x", saved.getName());
        assertEquals(1, saved.getFileType());
        assertEquals("本地导入", saved.getBookType());
        assertEquals(saved.getCollectId(), ((CollectBook) reader.getSerializableExtra("collectBook")).getCollectId());
    }

    @Test
    public void mainScreenSwitchesTabsFollowsTheCityIntentAsksBeforeExitAndTogglesNightMode() throws Exception {
        // The controller is kept so that newIntent can deliver the type 1003 extra to the running
        // screen, which must switch to the city tab and select its button.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main, BookShelfFragment.class));
        main.findViewById(R.id.main_book_list_bt).performClick();
        assertTrue(shown(main, TopRankFragment.class));
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("type", 1003));
        assertTrue(shown(main, BookCityFragment.class));
        assertTrue(main.findViewById(R.id.main_book_city_bt).isSelected());

        // The first back press only shows a toast; the screen stays.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // Toggling night mode stores the flag and starts ChangeNightModeActivity. The intent
        // queued before it builds a new MainActivity, which must come back with the drawer open
        // and the city tab kept.
        tap(main, R.id.function_navigation_mode_layout);
        assertTrue(PreferenceHelper.getInstance().getBoolean("SP_THEME_MODE_KEY", false));
        assertEquals(ChangeNightModeActivity.class.getName(), next().getComponent().getClassName());
        MainActivity night = Robolectric.buildActivity(MainActivity.class, next()).setup().get();
        assertTrue(((DrawerLayout) night.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(shown(night, BookCityFragment.class));
    }

    @Test
    public void publishModeShowsOnlyTheHomePageWithoutBottomBarAvatarOrDrawer() throws Exception {
        set("publishflag", "no");
        // loadSettings makes AdConfigManager read publishflag from the server, so the MainActivity
        // built next starts in publish mode.
        loadSettings();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("type", 1003)); // the city tab that publish mode lacks
        MainActivity main = controller.get();
        // In publish mode the bottom bar and toolbar avatar are gone, only HomeFragment shows, and
        // the drawer is locked closed, even though the intent asked for the city tab.
        assertEquals(View.GONE, main.findViewById(R.id.botton_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_toolbar_head_layout).getVisibility());
        assertTrue(shown(main, HomeFragment.class));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void loginRefusesEmptyAndWrongInputThenSignsInShowsTheNameAndLogsOut() throws Exception {
        // The main screen is built first, so its drawer must pick up the name after the separate
        // login screen signs in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Empty fields are refused locally, so the toast is there at once without waiting. The
        // wrong password below needs the server, hence toast with until.
        tap(login, R.id.login_login_bt);
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_account_et, "test");
        type(login, R.id.login_password_et, "wrong1");
        tap(login, R.id.login_login_bt);
        assertTrue(toast("用户名或密码错误"));
        assertFalse(UserManager.getInstance().isLoggedIn());

        // The server accepts account test with this password; on success the login screen finishes
        // and the main screen's drawer shows the account name.
        type(login, R.id.login_password_et, "123456");
        tap(login, R.id.login_login_bt);
        assertTrue(toast("登录成功"));
        assertTrue(login.isFinishing());
        assertEquals("test", text(main, R.id.function_navigation_name_txt));

        // Logging out goes through a confirm dialog; afterwards the drawer shows the login entry
        // again.
        tap(main, R.id.function_navigation_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        assertTrue(toast("已退出登录"));
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.function_navigation_login_layout).getVisibility());
    }

    @Test
    public void registerChecksLocallyThenCreatesAFreeNameAndHandsItToTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_register_txt);
        // The start intent is kept so the register result can be routed back to the login screen
        // as its reply.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // Each row is password, confirmation, expected toast. A mismatch and the five-character
        // abc12 are refused; the matching six-character pair registers reader01.
        String[][] inputs = {{"secret1", "secret2", "两次输入的密码不一致"}, {"abc12", "abc12", "账号和密码都至少需要6位"},
                {"secret1", "secret1", "注册成功"}};
        for (String[] input : inputs) {
            type(register, R.id.register_account_et, "reader01");
            type(register, R.id.register_password_et, input[0]);
            type(register, R.id.register_password_affirm_et, input[1]);
            tap(register, R.id.register_register_bt);
            assertTrue(toast(input[2]));
        }
        // Registration finishes with RESULT_OK. Feeding its result intent to the login screen
        // fills the account field, and the new credentials then sign in on the server.
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("reader01", text(login, R.id.login_account_et));
        UserManager.getInstance().login("reader01", "secret1");
        assertTrue(until(() -> UserManager.getInstance().isLoggedIn()));
    }

    @Test
    public void settingsShowVersionAndCacheSizeClearTheDiskCacheAndFindNoNewerVersion() throws Exception {
        // Writes 2048 zero bytes under a book-id folder of the cache path. The expected text is
        // computed with the same FileUtils calls, so the test does not depend on the size format.
        File cached = new File(PathUtil.getCachePath(), "1001/1.txt");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        String size = FileUtils.formatSize(FileUtils.getDirSize(new File(PathUtil.getCachePath())));

        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals("v1.0.0", text(set, R.id.set_soft_version_txt));
        assertTrue(until(() -> size.equals(text(set, R.id.set_disk_cache_size_txt))));
        // After the confirm dialog the file is deleted and the size reads 0B. The server's default
        // version is not newer, so the check only toasts.
        tap(set, R.id.clear_disk_cache_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        assertTrue(toast("清除完成"));
        assertFalse(cached.exists());
        assertEquals("0B", text(set, R.id.set_disk_cache_size_txt));

        tap(set, R.id.set_checknew_layout);
        assertTrue(toast("当前已是最新版本"));
    }

    @Test
    public void webPageShowsItsTitleRetriesAndRefreshesAndReservedScreensShowTheirLayouts() throws Exception {
        String url = server.baseUrl() + "/discover/index.html";
        // WebViewActivity.start launches from a plain activity; next pops that start intent so the
        // screen can be built with it.
        WebViewActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), url);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        WebView inner = ((ProgressBarWebView) web.findViewById(R.id.activity_webview)).getWebView();
        ShadowWebView page = shadowOf(inner);
        assertEquals(url, page.getLastLoadedUrl());
        // Robolectric loads no real page, so the title and a 100 percent progress are fed to the
        // chrome client by hand; the title must reach the toolbar and the loading view must hide.
        page.getWebChromeClient().onReceivedTitle(inner, "发现");
        page.getWebChromeClient().onProgressChanged(inner, 100);
        assertEquals("发现", text(web, R.id.webview_title_txt));
        assertEquals(View.GONE, web.findViewById(R.id.view_loadingview).getVisibility());

        // After a link and an error, the retry and the pull load the page the screen was opened with.
        page.getWebViewClient().shouldOverrideUrlLoading(inner, server.baseUrl() + "/info/1001.html");
        // An error shows the failed layout. Its reload button and the pull refresh below both load
        // the URL the screen opened with, not the link followed just before.
        page.getWebViewClient().onReceivedError(inner, -2, "offline", url);
        assertEquals(View.VISIBLE, web.findViewById(R.id.loading_view_failed_layout).getVisibility());
        web.findViewById(R.id.loading_view_reload_bt).performClick();
        assertEquals(url, page.getLastLoadedUrl());
        page.getWebViewClient().shouldOverrideUrlLoading(inner, server.baseUrl() + "/info/1001.html");
        ((PtrClassicFrameLayout) web.findViewById(R.id.activity_webview_refresh_layout)).autoRefresh();
        assertEquals(url, page.getLastLoadedUrl());

        for (Class<? extends Activity> reserved : Arrays.asList(ReservedOneActivity.class, ReservedTwoActivity.class,
                ReservedThreeActivity.class, ReservedFourActivity.class, ReservedFiveActivity.class)) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches text case-insensitively and by substring. The assertion
            // message names the screen that failed, and a count of exactly one means the
            // placeholder appears once per layout.
            Robolectric.buildActivity(reserved).setup().get().findViewById(android.R.id.content)
                    .findViewsWithText(found, "敬请期待", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(reserved.getSimpleName(), 1, found.size());
        }
    }

    @Test
    public void newerVersionOffersTheUpdateForcedOrNotDownloadsItThenOffersToInstall() throws Exception {
        set("version", "5");
        // The server now lists version 5, so checking shows the release notes in a tips dialog
        // instead of the up-to-date toast. The cancel button shows because the update is optional.
        SetActivity screen = Robolectric.buildActivity(SetActivity.class).setup().get();
        tap(screen, R.id.set_checknew_layout);
        Dialog optional = tips("1. 修复已知问题\n2. 阅读更流畅");
        assertFalse(ShadowToast.showedToast("当前已是最新版本"));
        assertEquals(View.VISIBLE, optional.findViewById(R.id.dialog_tips_cancel).getVisibility());
        optional.findViewById(R.id.dialog_tips_cancel).performClick();

        set("isforce", "yes", "versioninfo", "必须更新");
        // With isforce set, the same check hides cancel, and confirming starts the download.
        tap(screen, R.id.set_checknew_layout);
        Dialog forced = tips("必须更新");
        assertEquals(View.GONE, forced.findViewById(R.id.dialog_tips_cancel).getVisibility());
        forced.findViewById(R.id.dialog_tips_confirm).performClick();
        // The stored key is the APK URL with the version appended, for example
        // ".../apk/ebook-2.apk" + "5". Its value, read once the download has stored it, is the
        // local file path that the install intent must carry.
        String key = server.baseUrl() + "/apk/ebook-2.apk" + "5";
        assertTrue(until(() -> PreferenceHelper.getInstance().contains(key)));
        String apk = PreferenceHelper.getInstance().getString(key, "");

        tap(screen, R.id.set_checknew_layout);   // offered only if the stored file has the listed md5
        // The third check finds the stored file and asks to install; confirming starts a
        // package-archive intent on that path.
        tips("新版本已下载完成，是否立即安装？").findViewById(R.id.dialog_tips_confirm).performClick();
        Intent install = next();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData().getPath());
    }

    @Test
    public void pushedPatchIsCheckedHandedToTinkerAndEachOutcomeReported() throws Exception {
        set("patchpublishtype", "0");
        loadSettings();   // the binding and report hosts
        // checkPatch fetches the patch and hands it to TinkerPatchService; the started service
        // intent carries the path of the downloaded file, which must be patch-1.apk.
        AppHelper.checkPatch(RuntimeEnvironment.getApplication());
        String patch = until(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started == null ? null : TinkerPatchService.getPatchPathExtra(started);
        });
        assertTrue(patch, new File(patch).getName().equals("patch-1.apk"));

        // The binding page names a wrong md5 (unchanged on the server, which answers 304, so the stored page counts).
        ContentValues wrong = new ContentValues();
        // Reads the cached binding page from CacheBean. The regex swaps whatever word characters
        // follow "pmd5" for a different hex string, and the row is written back.
        String page = DataSupport.where("url = ?", ApiUrls.getBindingUrl()).findFirst(CacheBean.class).getData();
        wrong.put("data", page.replaceAll("\"pmd5\"\\s*:\\s*\"\\w+\"", "\"pmd5\":\"0123456789abcdef\""));
        DataSupport.updateAll(CacheBean.class, wrong, "url = ?", ApiUrls.getBindingUrl());
        // With the md5 not matching, no service starts and one report is sent with rcode 2 for
        // patch puid 1.
        AppHelper.checkPatch(RuntimeEnvironment.getApplication());
        assertTrue(until(() -> reports().length() == 1));
        assertEquals("2", reports().getJSONObject(0).getString("rcode"));
        assertEquals("1", reports().getJSONObject(0).getString("puid"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Feeds a successful Tinker result for the same file straight to PatchResultService. It
        // adds a second report with rcode 0, and the settings screen then shows the version with
        // the _1 patch suffix.
        PatchResult applied = new PatchResult();
        applied.isSuccess = true;
        applied.rawPatchFilePath = patch;
        Robolectric.buildService(PatchResultService.class).create().get().onPatchResult(applied);
        assertTrue(until(() -> reports().length() == 2));
        assertEquals("0", reports().getJSONObject(1).getString("rcode"));
        SetActivity screen = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals("v1.0.0_1", text(screen, R.id.set_soft_version_txt));
    }

    @Test
    public void mainScreenBindsPushAndEachNotificationClickOpensItsScreen() throws Exception {
        // Push is off until the main screen binds it; until waits for the binding to finish.
        assertFalse(BookManager.getInstance().isPushEnabled());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(until(() -> BookManager.getInstance().isPushEnabled()));
        while (next() != null) ;

        // The loop above drained the screens started during startup, so next now sees only clicks.
        // Single quotes keep the JSON readable and are turned into double quotes before sending.
        String[] clicks = {"{'type':'book','id':'1001'}", "{'type':'booklist','id':'2002'}",
                "{'type':'forward','url':'http://x.example/a'}", "{'type':'book'}", "{'type':'news','id':'1'}"};
        for (String custom : clicks) {
            broadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICK)
                    .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, custom.replace('\'', '"')));
        }
        // Intents pop newest first: forward opens its URL as data, booklist passes a BookElement
        // with the list id, and book opens BookDetailActivity with the Book id. A book without id
        // and the news type start nothing, so the fourth pop is null.
        assertEquals("http://x.example/a", next().getDataString());   // the latest first
        assertEquals("2002", ((BookElement) next().getSerializableExtra("bookElement")).getListId());
        Intent book = next();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("1001", ((Book) book.getSerializableExtra("book")).getId());
        assertNull(next());   // no id, or an unknown type: nothing
    }

    private static void network(NetworkInfo.State state, int type) {
        // The detailed state is looked up by the name of the simple state. State.UNKNOWN has no
        // DetailedState of that name, so valueOf would throw IllegalArgumentException for it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void onlyAConnectedWifiOrMobileNetworkCountsAsOnline() throws Exception {
        // The main screen must exist so that its connectivity receiver is registered.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each row is state, network type and whether the offline toast is expected. A
        // disconnected wifi and even a connected ethernet both count as offline; only the
        // connected mobile network stays quiet.
        Object[][] networks = {{NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI, true},
                {NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_ETHERNET, true}, {NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, false}};
        for (Object[] n : networks) {
            // Reset so that each row sees only its own toast.
            ShadowToast.reset();
            network((NetworkInfo.State) n[0], (Integer) n[1]);
            assertEquals("offline: " + n[1], n[2], ShadowToast.showedToast("网络连接已断开，请检查网络设置"));
        }
    }

    /** The sharing app's provider as apps have it since Android 7: a display name, no _data column. */
    public static class SharedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with the same single row, whatever projection or selection is
            // given. getLastPathSegment returns the decoded segment, so the display name is, for
            // example, 分享一.txt.
            MatrixCursor row = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            row.addRow(new Object[]{uri.getLastPathSegment(), 64});
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports plain text; the content itself comes from the stream registered on
            // the shadow resolver, not from this provider.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report no rows
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharedTextsWithoutAFilePathAreCopiedImportedAndOpened() throws Exception {
        // Stores the gender as already chosen, unlike the first-run test where it had to be picked
        // on the welcome screen.
        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.notes.files");
        for (String name : new String[]{"分享一", "分享二"}) {
            // The name is encoded into the path and decoded back by the provider, so the book must
            // be named without the .txt extension.
            Uri uri = Uri.parse("content://com.example.notes.files/shared/" + Uri.encode(name + ".txt"));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(("第一章 " + name + "\n分享来的书。\n").getBytes("UTF-8")));
            Robolectric.buildActivity(WelComeActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
            // Pops started intents and skips any that are not the reader, such as MainActivity,
            // until the reader shows up.
            Intent reader = until(() -> {
                Intent started = next();
                return started == null || !BookReadActivity.class.getName().equals(started.getComponent().getClassName()) ? null : started;
            });
            CollectBook book = (CollectBook) reader.getSerializableExtra("collectBook");
            assertEquals(name, book.getName());
            // The book's icon field holds the path of the copied file, which must contain the
            // shared text.
            assertTrue(new String(Files.readAllBytes(new File(book.getIcon()).toPath()), "UTF-8").contains("分享来的书"));
        }
        // Both shares end up as separate local-import rows with file type 1.
        assertEquals(2, DataSupport.where("fileType = ?", "1").find(CollectBook.class).size());
    }
}
