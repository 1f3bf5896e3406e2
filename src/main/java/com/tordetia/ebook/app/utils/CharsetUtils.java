package com.tordetia.ebook.app.utils;

/**
 * Guesses the text encoding of an imported book file. A byte-order mark decides first; otherwise
 * text that is valid UTF-8 is UTF-8, and anything else is taken as GBK, the usual encoding of
 * Chinese TXT books. The result is always a charset name that new String(bytes, name) accepts.
 */
public class CharsetUtils {

    public static String detectCharset(byte[] data) {
        if (data == null || data.length == 0) {
            return "UTF-8";
        }
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        return isUtf8(data) ? "UTF-8" : "GBK";
    }

    /**
     * Checks the UTF-8 byte patterns. A multi-byte sequence cut off by the end of the data still
     * counts as UTF-8.
     */
    private static boolean isUtf8(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            int follow;
            if (b < 0x80) {
                follow = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                follow = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                follow = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            for (int j = 1; j <= follow; j++) {
                if (i + j >= data.length) {
                    return true;
                }
                if ((data[i + j] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
