/*
 * Stand-in for the bundled ad SDK's error report (com.xyz.mobads.sdk.bean.ErrorInfo; not in the
 * project): a code and a message handed to onFailure.
 */
package com.xyz.mobads.sdk.bean;

public class ErrorInfo {

    private final int code;
    private final String msg;

    public ErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
