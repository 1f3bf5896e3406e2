/*
 * Formats the current time and past instants as Chinese-locale strings for display, and counts
 * whole days between two instants. Each method builds a new SimpleDateFormat on every call, so no
 * formatter object is shared between calls.
 */
package com.tordetia.ebook.app.utils.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期和时间的格式化。
 */
public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 当前日期时间，如 "2024-05-01 08:30:00"。
     */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * 当前日期，如 "2024-05-01"。
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /**
     * 显示用的时间：一分钟内"刚刚"，一小时内"N分钟前"，一天内"N小时前"，今年内"MM-dd HH:mm"，更早为"yyyy-MM-dd"。
     */
    public static String formatTime(long millis) {
        long diff = System.currentTimeMillis() - millis;
        // A negative diff, meaning an instant in the future, skips all three relative cases and
        // falls through to the calendar formats below. Example: 150000 ms ago gives 150000 / 60000
        // = 2, so "2分钟前"; the division truncates.
        if (diff >= 0 && diff < MINUTE) {
            return "刚刚";
        } else if (diff >= 0 && diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        } else if (diff >= 0 && diff < DAY) {
            return (diff / HOUR) + "小时前";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        // Calendar years are compared in the default time zone, so a time from this year that is a
        // day or more old shows as month-day and time.
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(then.getTime());
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(then.getTime());
    }

    /**
     * 两个时刻之间的整天数。
     */
    public static long daysBetween(long fromMillis, long toMillis) {
        // Integer division truncates toward zero: 36 hours gives 1, and a reversed pair gives a
        // negative count.
        return (toMillis - fromMillis) / DAY;
    }
}
