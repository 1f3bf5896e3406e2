package com.tordetia.ebook.app;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.utils.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app against the stand-in server, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;
    /** The preference that marks the intro book as imported. */
    protected static final String INTRO_DONE = "SP_IMPORT_USER_NOTEBOOK_KEY";

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("ebook.server", server.baseUrl());
    }

    /**
     * The app starts as after its first run: the intro book and the bundled archives count as
     * imported, so they don't join the shelves the tests build (ShelfTest tries the first run).
     */
    @Before
    public void firstRunDone() throws Exception {
        PreferenceHelper.getInstance().putBoolean(INTRO_DONE, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(INTRO_DONE, true).commit();
        for (String archive : RuntimeEnvironment.getApplication().getAssets().list("cache")) {
            CacheBean done = new CacheBean();
            done.setUrl("cache" + archive);
            done.save();
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("ebook.server");
    }

    /** Runs the main looper (clock included) until the value arrives or 10 s pass. */
    protected static <T> T await(AtomicReference<T> ref) throws Exception {
        return until(ref::get);
    }

    /** Runs the main looper (clock included) until the call gives a non-null, non-false value or 10 s pass. */
    protected static <T> T until(Callable<T> check) throws Exception {
        T value = check.call();
        for (int i = 0; i < 100 && (value == null || Boolean.FALSE.equals(value)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            value = check.call();
        }
        return value;
    }

    /** Lets background work and timers run for the given milliseconds. */
    protected static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
