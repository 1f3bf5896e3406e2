/*
 * Helpers for strings, connectivity, launching settings or URLs, MD5 digests, colors, a TTS
 * preference and Wi-Fi details. The Context-taking methods route their Context through context(),
 * so a null argument falls back to the application context. Intents go through one launcher that
 * adds the new-task flag when needed and swallows launch errors.
 */
package com.tordetia.ebook.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.tordetia.ebook.app.app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 字符串和资源、网络状态、打开网址、摘要和 Wi-Fi 信息。Context 为 null 时用应用的 Context。
 */
public class ResourceUtils {

    /**
     * Substitutes the application context for null; every method here that takes a Context uses
     * it, except isTtsDisabled.
     */
    private static Context context(Context ctx) {
        return ctx != null ? ctx : AppContext.getContext();
    }

    public static String getString(Context ctx, int resId) {
        return context(ctx).getString(resId);
    }

    public static String getString(Context ctx, int resId, Object... args) {
        return context(ctx).getString(resId, args);
    }

    public static String getFormatString(Context ctx, int resId, Object... args) {
        return getString(ctx, resId, args);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) context(ctx).getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network counts only when the active network reports connected, not merely connecting.
        return info != null && info.isConnected();
    }

    public static void openNetworkSettings(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(context(ctx), intent);
    }

    /**
     * 用外部浏览器打开网址。
     */
    public static void openUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context(ctx), intent);
    }

    private static void startActivity(Context ctx, Intent intent) {
        // A non-Activity context has no task to launch into, so FLAG_ACTIVITY_NEW_TASK is added.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // A launch failure, such as having no app to handle the URL, is printed and ignored.
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 字符串的 MD5，32 位小写十六进制。
     */
    public static String digest(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes; a null string throws inside the try and yields "".
            return toHex(md.digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 文件的 MD5，32 位小写十六进制；文件不存在或读不出时为 null。
     */
    public static String getFileMd5(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        // Reads in 8 KB chunks, so large files are hashed without loading them whole.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte such as -1 into 255, printed as "ff". Two
            // digits per byte give 32 characters for an MD5.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 颜色资源的 "#RRGGBB" 形式。
     */
    public static String getColorHex(int colorRes) {
        int color = ContextCompat.getColor(AppContext.getContext(), colorRes);
        // Masking drops the alpha byte, so 0xFF3366CC prints as "#3366CC".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * 是否关闭了听书引擎的检查（设置 SP_TTS_DISABLED_KEY，默认否）。
     */
    public static boolean isTtsDisabled(Context ctx) {
        // The Context argument is unused; the value comes from PreferenceHelper.
        return PreferenceHelper.getInstance().getBoolean("SP_TTS_DISABLED_KEY", false);
    }

    /**
     * 当前 Wi-Fi 的名称（可能带引号），未连接时为空。
     */
    public static String getWifiSsid(Context ctx) {
        WifiInfo info = wifiInfo(ctx);
        // The system reports "<unknown ssid>" when the name is unavailable, and that is mapped to
        // "" just like null.
        if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        return info.getSSID();
    }

    /**
     * 本机在 Wi-Fi 中的 IPv4 地址，未连接时为空。
     */
    public static String getIpAddress(Context ctx) {
        WifiInfo info = wifiInfo(ctx);
        int ip = info == null ? 0 : info.getIpAddress();
        // An address of 0 means the device is not connected or the address is unknown.
        if (ip == 0) {
            return "";
        }
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    private static WifiInfo wifiInfo(Context ctx) {
        try {
            // WifiManager is taken from the application context, and any exception gives null.
            WifiManager wm = (WifiManager) context(ctx).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
