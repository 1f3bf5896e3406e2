/*
 * Formats a message with String.format and always throws it as an IllegalArgumentException, so the
 * method never returns normally.
 */
package com.tordetia.ebook.app.net.utils;

/**
 * 抛出格式化消息的 IllegalArgumentException
 */

public class ErrorThrower {

    public static void throwFormatted(String format, Object... args) {
        String message = String.format(format, args);
        throw new IllegalArgumentException(message);
    }

}
