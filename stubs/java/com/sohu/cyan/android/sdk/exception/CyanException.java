/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's CyanException (the SDK is not served): the
 * error of a comment call. The app reads its message through the public field error_msg.
 */
package com.sohu.cyan.android.sdk.exception;

public class CyanException extends Exception {
    /** The message shown to the user. */
    public String error_msg;

    public CyanException(String message) {
        super(message);
        this.error_msg = message;
    }
}
