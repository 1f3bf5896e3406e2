/*
 * Stand-in for the bundled ad SDK's countdown listener (com.xyz.mobads.sdk.listener.
 * OnFinishProgressListener; not in the project): the skip countdown has ended or was tapped.
 */
package com.xyz.mobads.sdk.listener;

public interface OnFinishProgressListener {

    void onFinish();
}
