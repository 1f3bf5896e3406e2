/*
 * Stand-in for the Baidu push SDK's PushMessageReceiver (com.baidu.android.pushservice): a plain
 * BroadcastReceiver that turns the intents the push service would send into the callbacks the app's
 * receiver implements. No push server is reached; PushManager (the stand-in) sends the bind and
 * unbind results, and a message or a notification click is delivered by sending one of these
 * intents to the app's package:
 *   ACTION_MESSAGE             extras EXTRA_MESSAGE, EXTRA_CUSTOM_CONTENT            -> onMessage
 *   ACTION_NOTIFICATION_CLICK  extras EXTRA_TITLE, EXTRA_DESCRIPTION,
 *                              EXTRA_CUSTOM_CONTENT                                   -> onNotificationClicked
 *   ACTION_RECEIVE             extra EXTRA_METHOD = METHOD_BIND (EXTRA_ERROR_CODE, EXTRA_APP_ID,
 *                              EXTRA_USER_ID, EXTRA_CHANNEL_ID, EXTRA_REQUEST_ID)     -> onBind
 *                              METHOD_UNBIND (EXTRA_ERROR_CODE, EXTRA_REQUEST_ID)     -> onUnbind
 *                              METHOD_NOTIFICATION_ARRIVED (EXTRA_TITLE, EXTRA_DESCRIPTION,
 *                              EXTRA_CUSTOM_CONTENT)                                  -> onNotificationArrived
 * The tag callbacks exist because the app's receiver implements them; the app never sets tags, so
 * nothing delivers them.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_NOTIFICATION_CLICK =
            "com.baidu.android.pushservice.action.notification.CLICK";

    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static final String METHOD_BIND = "bind";
    public static final String METHOD_UNBIND = "unbind";
    public static final String METHOD_NOTIFICATION_ARRIVED = "notification_arrived";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        } else if (ACTION_RECEIVE.equals(action)) {
            String method = intent.getStringExtra(EXTRA_METHOD);
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            if (METHOD_BIND.equals(method)) {
                onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID),
                        intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
            } else if (METHOD_UNBIND.equals(method)) {
                onUnbind(context, errorCode, requestId);
            } else if (METHOD_NOTIFICATION_ARRIVED.equals(method)) {
                onNotificationArrived(context, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
            }
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
