/*
 * Starts screens and keeps a lock-guarded, process-wide list of open activities. exitApp copies
 * and empties that list under the lock, then finishes each activity outside it, newest first, and
 * finishes the passed activity last.
 */
package com.tordetia.ebook.app.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动界面并记录打开着的界面（由 SampleApplicationLike 的生命周期回调登记），
 * exitApp 关闭所有界面。startActivity、open、navigate、start 是同一件事的四个名字。
 */
public class ActivityNavigator {

    /**
     * Created lazily on the first getInstance call; the synchronized getter stops two threads from
     * each creating one.
     */
    private static ActivityNavigator instance;

    /**
     * Kept in registration order, so the last element is the newest; adding one activity twice
     * stores it twice.
     */
    private final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void startActivity(Context ctx, Intent intent) {
        // Android refuses to start an activity from a non-activity context, such as the
        // application, unless FLAG_ACTIVITY_NEW_TASK is set.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public void startActivityForResult(Activity act, Intent intent, int requestCode) {
        act.startActivityForResult(intent, requestCode);
    }

    public void open(Context ctx, Intent intent) {
        startActivity(ctx, intent);
    }

    public void navigate(Context ctx, Intent intent) {
        startActivity(ctx, intent);
    }

    /**
     * 关闭所有打开着的界面（最后是 act）。
     */
    public void exitApp(Activity act) {
        List<Activity> open;
        synchronized (this) {
            // Working on a copy lets finish() callbacks call removeActivity on the emptied list
            // while the loop still runs.
            open = new ArrayList<>(activities);
            activities.clear();
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity activity = open.get(i);
            if (activity != act && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // When act is null, only the registered activities are finished.
        if (act != null && !act.isFinishing()) {
            act.finish();
        }
    }
}
