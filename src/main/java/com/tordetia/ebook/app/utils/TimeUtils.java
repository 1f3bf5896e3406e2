/*
 * The nested DateUtils only forwards now() to utils.date.DateUtils, so both return the same
 * format.
 */
package com.tordetia.ebook.app.utils;

/**
 * 时间工具。
 */
public class TimeUtils {

    public static class DateUtils {
        /**
         * 当前日期时间，格式同 utils.date.DateUtils.now()。
         */
        public static String now() {
            return com.tordetia.ebook.app.utils.date.DateUtils.now();
        }
    }
}
