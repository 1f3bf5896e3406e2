/*
 * Robolectric tests of the ad layer, run against the HTTP server that ServerTest provides. That
 * server serves the slot settings and ad answers, and takes settings changes and state queries on
 * its /admin paths. Most tests first load the settings with ads switched on, then build the screen
 * or manager under test. They wait for asynchronous work with until and settle, and advance the
 * main looper's clock to get past countdowns and intervals. Shared state is reset or restored by
 * hand: the managers' singletons before each test, and the server switch and changed slots in
 * finally blocks.
 */
package com.tordetia.ebook.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordetia.ebook.app.ad.AdBannerView;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.AdItem;
import com.tordetia.ebook.app.ad.ChapterAdManager;
import com.tordetia.ebook.app.ad.ChapterTextAdManager;
import com.tordetia.ebook.app.ad.ForegroundAdManager;
import com.tordetia.ebook.app.ad.ReadEndAdManager;
import com.tordetia.ebook.app.ad.ShelfAdController;
import com.tordetia.ebook.app.ad.ShelfAdView;
import com.tordetia.ebook.app.ad.xuli.XuLiAdInsertScreenView;
import com.tordetia.ebook.app.ad.xuli.XuLiAdInsertView;
import com.tordetia.ebook.app.ad.xuli.XuLiAdReport;
import com.tordetia.ebook.app.ad.xuli.XuLiAdSplashView;
import com.tordetia.ebook.app.ad.xuli.XuLiAdTextView;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.MainActivity;
import com.tordetia.ebook.app.ui.activity.ShowOpenAdActivity;
import com.tordetia.ebook.app.ui.activity.WelComeActivity;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdTextView;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad layer's jobs (slot settings, launch and foreground splash, shelf, read end, reader, XuLi) against the stand-in server. */
public class AdsTest extends ServerTest {
    /**
     * The one shared config instance; tests read, and sometimes change, its public fields
     * directly.
     */
    private static final AdConfigManager ADS = AdConfigManager.getInstance();

    /** The ad managers read the slot settings once, when first made: each test makes them after loading the settings. */
    @Before
    public void freshManagers() throws Exception {
        // Sets each manager's static instance field to null by reflection, so getInstance builds a
        // new one from the freshly loaded settings rather than from an earlier test's.
        for (Class<?> c : new Class<?>[]{ReadEndAdManager.class, ForegroundAdManager.class, ChapterAdManager.class, ChapterTextAdManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** AdConfigManager.loadAds against the server; returns the switch it reports once the slots are applied. */
    private static boolean loadAds(Activity activity) throws Exception {
        // Zeroed first, so the check below proves that this load applied the slots rather than a
        // value left by an earlier one.
        ADS.swlAdIntervalMs = 0;
        AtomicReference<String> switched = new AtomicReference<>();
        // The callback's flag is stored as text, so a null in the reference means the callback has
        // not run yet.
        ADS.loadAds(activity, on -> switched.set(String.valueOf(on)));
        assertNotNull(await(switched));
        assertTrue(until(() -> ADS.swlAdIntervalMs > 0));
        return Boolean.parseBoolean(switched.get());
    }

    private static Activity adsOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(loadAds(activity));
        return activity;
    }

    private static String post(String path, String form) throws Exception {
        // With a form the body is written, which makes HttpURLConnection send a POST; without one
        // it sends a GET.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void assertEverySlot(boolean shown) throws Exception {
        int slots = 0;
        for (Method m : AdConfigManager.class.getMethods()) {
            // Every public isXShown method of AdConfigManager must report the expected value,
            // named in the failure message. The count makes the test fail if slots are added,
            // removed or renamed without updating 22.
            if (m.getName().matches("is\\w+Shown")) {
                assertEquals(m.getName(), shown, m.invoke(ADS));
                slots++;
            }
        }
        assertEquals(22, slots);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, the root itself first and then children in order; returns the first match,
        // or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the view out at 480×800 and tells whether an image with a picture shows inside it. */
    private static boolean showsImage(View root) {
        // Forces a measure and layout pass at a fixed size before looking; only the first
        // ImageView found is checked for a drawable.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ImageView image = find(root, ImageView.class);
        return image != null && image.getDrawable() != null;
    }

    private static JSONObject closable(JSONObject slot) throws Exception {
        // The round trip through text copies the slot, so the shared settings object keeps its own
        // close flag.
        return new JSONObject(slot.toString()).put("close", "1");
    }

    /** A copy of the slot with one more item, of the given network, at the end of its list. */
    private static JSONObject plus(JSONObject slot, String network) throws Exception {
        JSONObject copy = new JSONObject(slot.toString());
        // E.g. plus(slot, "gle") appends {"adpt":"gle","adid":"gle-unit"} to the copy's list.
        copy.getJSONArray("list").put(new JSONObject().put("adpt", network).put("adid", network + "-unit"));
        return copy;
    }

    /** A reader page added to the root; returns its ad container, shown. */
    private static LinearLayout readerAdLayout(Activity activity, ViewGroup root) {
        // Inflated against root only for its layout params, then added by hand.
        View page = LayoutInflater.from(activity).inflate(R.layout.item_read_list_content_adview_layout, root, false);
        root.addView(page);
        LinearLayout adLayout = page.findViewById(R.id.item_read_adview_layout);
        adLayout.setVisibility(View.VISIBLE);
        return adLayout;
    }

    private static BookChapter lastPage(int chapterId) {
        // A chapter with only its id set, so consecutive calls can pass different chapters.
        BookChapter chapter = new BookChapter();
        chapter.setChapterId(chapterId);
        return chapter;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void slotSettingsFollowTheServerSwitchAndCloseFlags() throws Exception {
        Activity activity = adsOn();
        assertEquals(100, ADS.getAdHeight()); // 50dp at density 2
        assertEquals(7_200_000L, ADS.swlAdIntervalMs); // swladtimer "2" hours
        assertEverySlot(true);
        // Marking the shelf slot closed hides it even with ads on; the flag is put back for the
        // rest of the test.
        ADS.bannerShelfClosed = true;
        assertFalse(ADS.isShelfTxtOrBannerShelfShown());
        ADS.bannerShelfClosed = false;

        // Switches ads off on the server, whose reply names the changed key. The finally block
        // switches them back on so later tests start from the same settings.
        assertTrue(post("/admin/set", "adswitch=0").contains("adswitch"));
        try {
            assertFalse(loadAds(activity));
            assertEquals(0, ADS.getAdHeight());
            assertEverySlot(false);
        } finally {
            post("/admin/set", "adswitch=1");
        }
    }

    @Test
    public void launchShowsTheXuLiSplashWithSkipRingThenOpensMainOnce() throws Exception {
        // Stored before the activity is built, so WelComeActivity reads it on start.
        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        WelComeActivity welcome = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        ViewGroup container = welcome.findViewById(R.id.welcome_ad_layout);
        // The splash must be placed and show its picture, with the BqProgressbar skip ring beside
        // it, and no next screen may have started yet.
        assertTrue(until(() -> find(container, XuLiAdSplashView.class) != null && showsImage(container)));
        assertNotNull(find(container, BqProgressbar.class));
        assertNull(shadowOf(welcome).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the open slot's 30 s countdown
        settle(500);
        // Exactly one MainActivity start is expected: the second query finds nothing, and the
        // welcome screen is finishing.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void backInForegroundAfterFshowtimerShowsTheOpeningAd() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(loadAds(controller.get()));
        ForegroundAdManager foreground = ForegroundAdManager.getInstance();

        controller.pause().stop();
        // pause and stop mark the app as sent to the background.
        assertTrue(foreground.wasBackgrounded);
        controller.restart().resume(); // back at once: under fshowtimer (600 s), no ad
        settle(1500);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause().stop();
        // Moves the last foreground time back 601 s, past the 600 s fshowtimer, so the next return
        // counts as a long absence.
        foreground.lastForegroundTime -= 601_000;
        controller.restart().resume();
        // The opening ad screen must start, and building it from that intent must place a XuLi
        // splash in its ad container.
        Intent next = until(() -> shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(ShowOpenAdActivity.class.getName(), next.getComponent().getClassName());
        Activity ad = Robolectric.buildActivity(ShowOpenAdActivity.class, next).setup().get();
        assertNotNull(find(ad.findViewById(R.id.adview_layout), XuLiAdSplashView.class));
    }

    @Test
    public void shelfTextLinkAndBannerCloseOnlyWithTheCloseFlag() throws Exception {
        Activity activity = adsOn();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        List<Integer> closed = new ArrayList<>();
        View[] headers = new View[3];
        // Three shelf headers: two get a copy of their slot with the close flag set, the third
        // gets the text-link slot as loaded.
        for (int i = 0; i < 3; i++) {
            headers[i] = LayoutInflater.from(activity).inflate(R.layout.view_shelf_ad_layout, root, false);
            root.addView(headers[i]);
        }
        new ShelfAdView().show(headers[0], activity, closable(ADS.getShelfTxtLink()), closed::add);
        new AdBannerView().show(headers[1], activity, closable(ADS.getBannerShelf()), closed::add);
        new ShelfAdView().show(headers[2], activity, ADS.getShelfTxtLink(), closed::add); // "close":"0"

        XuLiAdTextView text = find(headers[0], XuLiAdTextView.class);
        // Waits for the XuLi text link to show its text before the close buttons are clicked.
        assertTrue(until(() -> "书城会员限时免费".equals(text.getText().toString())));
        settle(1100);
        // Only the two closable headers report a close, with 40 and 41 in that order, and the
        // third's close button stays hidden.
        for (View header : headers) header.findViewById(R.id.adview_close_bt).performClick();
        View hidden = headers[2].findViewById(R.id.adview_close_bt);
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(List.of(40, 41), closed);
    }

    /** A shelf ad slot closed while its ad is still on the way loads no further ads. */
    @Test
    public void shelfAdSlotClosedWhileLoadingLoadsNoMore() throws Exception {
        Activity activity = adsOn();
        View slot = LayoutInflater.from(activity).inflate(R.layout.include_book_shelf_list, null);
        activity.setContentView(slot);
        // A copy of the shelf native slot with a Google item after the XuLi one, so any fallback
        // would show a NativeExpressAdView.
        ShelfAdController ad = new ShelfAdController(activity, plus(ADS.getShelfNative(), "gle"), slot); // xl, then gle
        shadowOf(Looper.getMainLooper()).idle(); // the XuLi request is sent
        // Destroyed after the XuLi request is sent but before its answer is handled.
        ad.destroy();
        settle(1000); // its answer arrives
        // Runs the clock 31 s on, past any pending timer; no Google ad may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle(500);
        assertNull(find(slot, NativeExpressAdView.class));
    }

    @Test
    public void readEndAdShowsOncePerInterval() throws Exception {
        Activity activity = adsOn();
        ReadEndAdManager.getInstance().showReadEndAd(activity);
        // The first call shows exactly one dialog holding a XuLi insert-screen view.
        assertTrue(until(() -> ShadowDialog.getShownDialogs().size() == 1
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), XuLiAdInsertScreenView.class) != null));

        // reset does not clear the interval: a second call, with 2 s allowed to pass, still shows
        // no new dialog.
        ReadEndAdManager.getInstance().reset();
        ReadEndAdManager.getInstance().showReadEndAd(activity); // within the slot's 30 s Interval
        settle(2000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void chapterEndShowsTheXuLiImage() throws Exception {
        Activity activity = adsOn();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        LinearLayout adLayout = readerAdLayout(activity, root);
        // An empty chapter and a 480×400 area; the insert view must appear and show its picture.
        ChapterAdManager.getInstance().show(adLayout, activity, ADS.getInsertRect(), new BookChapter(), 480, 400);
        assertTrue(until(() -> find(adLayout, XuLiAdInsertView.class) != null && showsImage(find(adLayout, XuLiAdInsertView.class))));
    }

    /** The reader's page and text-link ads go on to the slot's next item after its Interval, also after the reader was closed. */
    @Test
    public void readerAdsRotateAgainAfterTheReaderIsReopened() throws Exception {
        Activity activity = adsOn();
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        LinearLayout rect = readerAdLayout(activity, root), text = readerAdLayout(activity, root);
        JSONObject textLink = plus(ADS.getTextLink(), "swl"); // xl, then swl; insertRect is xl, then gle
        for (int chapter = 1; chapter <= 2; chapter++) {
            // Chapter 1 starts both slots on their XuLi item, and the managers are then destroyed
            // and released. Chapter 2 shows them again, and the clock then runs past the 30 s
            // interval.
            ChapterAdManager.getInstance().show(rect, activity, ADS.getInsertRect(), lastPage(chapter), 480, 400);
            ChapterTextAdManager.getInstance().show(text, activity, textLink, lastPage(chapter), 100);
            if (chapter == 1) {
                ChapterAdManager.getInstance().destroy(); // the reader closes while the 30 s timers are pending
                ChapterTextAdManager.getInstance().release();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Chapter 3 must move on to each slot's second item: a Google native ad in the page area
        // and an AdTextView in the text area.
        ChapterAdManager.getInstance().show(rect, activity, ADS.getInsertRect(), lastPage(3), 480, 400);
        ChapterTextAdManager.getInstance().show(text, activity, textLink, lastPage(3), 100);
        assertTrue(until(() -> find(rect, NativeExpressAdView.class) != null && find(text, AdTextView.class) != null));
    }

    /** Every native ad row of the detail screen is let go when the screen closes, not the last one alone. */
    @Test
    public void everyDetailNativeAdRowIsReleasedWhenTheScreenCloses() throws Exception {
        Activity activity = adsOn();
        // One Google item, put into the three detail slots in place rather than into copies, which
        // is why the finally block loads the settings again.
        JSONArray google = new JSONArray().put(new JSONObject().put("adpt", "gle").put("adid", "gle-unit"));
        for (JSONObject slot : new JSONObject[]{ADS.getBinfoLast1(), ADS.getBinfoLast2(), ADS.getBinfoLast3()}) {
            slot.put("list", google); // the three slots show Google ads until the settings are loaded again
        }
        try {
            Book book = new Book();
            book.setId("1001");
            ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(BookDetailActivity.class,
                    new Intent().putExtra("book", book).setClassName("com.tordetia.ebook.app", BookDetailActivity.class.getName())).setup();
            RecyclerView rows = detail.get().findViewById(R.id.book_detail_native_recyclerView);
            List<NativeExpressAdView> ads = new ArrayList<>();
            // Collects the rows whose NativeExpressAdView has content, waiting until all three do.
            assertTrue(until(() -> {
                ads.clear();
                for (int i = 0; i < rows.getChildCount(); i++) {
                    NativeExpressAdView ad = find(rows.getChildAt(i), NativeExpressAdView.class);
                    if (ad != null && ad.getChildCount() > 0) ads.add(ad);
                }
                return ads.size() == 3;
            }));
            detail.pause().stop().destroy();
            // After destroy, each of the three ad views must be empty, not only the last one made.
            for (NativeExpressAdView ad : ads) assertEquals(0, ad.getChildCount());
        } finally {
            loadAds(activity);
        }
    }

    @Test
    public void xuLiSplashReportsShownCachesTheNextAdAndReportsAreSent() throws Exception {
        Activity activity = adsOn();
        // Deletes any cached next splash ad, so the one found below must have been written by this
        // load.
        DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY");
        List<String> events = new ArrayList<>();
        XuLiAdSplashView splash = new XuLiAdSplashView(activity, new AdItem("xl", "xl_open", ""), 3000);
        splash.setAdViewListener(new OnSplashAdListener() {
            public void onSuccess(String s) { events.add("success"); }
            public void onFailure(ErrorInfo e) { events.add("failure"); }
            public void onAdShow() { events.add("show"); }
            public void onAdDismissed() { }
            public void onAdClick() { }
        });
        activity.setContentView(splash);
        splash.loadAd();
        assertTrue(until(() -> events.contains("show")));
        // success must be reported before show.
        assertEquals("success", events.get(0));
        CacheBean next = until(() -> DataSupport.where("url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY").findFirst(CacheBean.class));
        // The cached next ad's adid must be 9001 or 9002; the cached data is shown if the check
        // fails.
        assertTrue(next.getData(), new JSONObject(next.getData()).optString("adid").matches("900[12]"));

        XuLiAdTextView text = new XuLiAdTextView(activity, "xl_textlink");
        text.loadAd();
        // The server's state must show a report for the text-link slot, and afterwards no
        // XuLiAdReport rows may remain stored.
        assertTrue(until(() -> post("/admin/state", null).contains("\"posid\":\"xl_textlink\"")));
        assertTrue(until(() -> DataSupport.findFirst(XuLiAdReport.class) == null));
    }
}
