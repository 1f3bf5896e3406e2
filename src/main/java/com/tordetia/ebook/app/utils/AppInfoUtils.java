/*
 * Reads facts about the installed app and the device from the package manager, system settings and
 * Build, and starts the system installer for an APK. Lookups that fail return a fallback
 * ("official", 0, "" or false) instead of throwing, so callers always get a value they can send or
 * show.
 */
package com.tordetia.ebook.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tordetia.ebook.app.app.AppContext;

import java.io.File;

/**
 * 应用和设备的信息：渠道、版本、设备 id、是否已安装某应用、安装 APK。
 */
public class AppInfoUtils {

    /**
     * 本安装包的发布渠道：清单中的 meta-data "UMENG_CHANNEL"，没有时为 "official"。
     */
    public static String getChannel(Context ctx) {
        // Any failure, including a missing package or a missing meta-data bundle, falls through to
        // the "official" default; an empty value is treated as absent.
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // get is used rather than getString, so a value the manifest parsed as a number is
                // still returned through toString.
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null && !TextUtils.isEmpty(channel.toString())) {
                    return channel.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "official";
    }

    private static PackageInfo packageInfo(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    public static int getVersionCode(Context ctx) {
        try {
            return packageInfo(ctx).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getVersionName(Context ctx) {
        try {
            return packageInfo(ctx).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 设备 id（ANDROID_ID）。
     */
    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null, so an empty string is returned instead and callers need not
        // check for null.
        return id == null ? "" : id;
    }

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags are 0 because only the existence of the package matters; NameNotFoundException
            // means the app is not installed.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 系统类型：2 表示 Android。
     */
    public static int getOsType() {
        return 2;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static void installApk(Context ctx, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
