/*
 * Runs the app's launch flow against a StubServer and walks through up to eight screens. Before
 * any test, the server starts and its base URL goes into the ebook.server system property; the
 * server stops after the class finishes. start() builds each activity from the current intent,
 * lets queued work run, and reports the activity's window. It also reports a showing dialog and
 * the latest toast. It then takes the next started activity's intent as the following screen. The
 * text walk and the PNG capture share one measured 480×800 layout.
 */
package com.tordetia.ebook.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in server from stubs/, points the app's hosts at it
 * (system property ebook.server), then starts the app under Robolectric as Android does: the manifest's
 * Application, then the launcher activity, following each activity that one starts. It prints each
 * screen's visible texts and saves a PNG of it under target/. It does nothing beyond that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Static because the JUnit class-level hooks that start and stop the server are static.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Integer.getInteger falls back to 0 when stub.port is unset or is not an integer.
        server = StubServer.start(Integer.getInteger("stub.port", 0));
        // Set in the class-level hook, so the property already exists when Robolectric creates the
        // application for the test.
        System.setProperty("ebook.server", server.baseUrl());
        System.out.println("stand-in server: " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cap of eight stops the walk if activities keep starting one another; a null next
        // intent ends it sooner.
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            // asSubclass throws ClassCastException if the named component is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, resume and visible before its
            // window is read.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Six seconds means 30 rounds of a 200 ms sleep plus 200 ms of looper clock.
            settle(6);
            show(screen + "-" + cls.getSimpleName(), activity.getWindow().getDecorView());
            // The latest dialog can come from an earlier screen, so only one that is still showing
            // gets captured here.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(screen + "-" + cls.getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
            }
            // The latest toast is kept across screens, so an old toast can be printed again under
            // a later screen.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Starts made through the application context are checked first; the activity's own
            // queue is the fallback.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) intent = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as implicit ones, cannot be built as activities,
            // so they are logged and skipped.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("  outside intent: " + intent);
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    /** Lets the app's background work and timers run for the given seconds of real and clock time. */
    private static void settle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 5; i++) {
            Thread.sleep(200);
            // idleFor advances the paused main looper's clock so delayed posts run, while the
            // sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Measures and lays out the view at an exact 480×800 first, so text collection and drawing see
     * real sizes. The target directory must already exist, or FileOutputStream throws.
     */
    private static void show(String name, View root) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== screen " + name + ": " + texts);
        Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream("target/screen-" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * Depth-first in child order, so texts appear top to bottom in view tree order. A view that is
     * not VISIBLE drops its whole subtree, and empty texts are skipped.
     */
    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
