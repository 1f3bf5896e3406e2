/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's request listener (the SDK is not served):
 * each comment call answers here, on the main thread.
 */
package com.sohu.cyan.android.sdk.http;

import com.sohu.cyan.android.sdk.exception.CyanException;

public interface CyanRequestListener<T> {
    void onRequestSucceeded(T result);

    void onRequestFailed(CyanException e);
}
