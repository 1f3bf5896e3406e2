/*
 * Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice): no push server is
 * reached. startWork binds at once and hands the bind result (error code 0, the api key as app id,
 * a user id and channel id kept for this install) to the app's push receiver, as the push service
 * would; stopWork hands it the unbind result. Both go out as broadcasts to the app's own package,
 * in the form PushMessageReceiver (the stand-in) reads.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences sp = context.getSharedPreferences("baidu_push_stand_in", Context.MODE_PRIVATE);
        String channelId = sp.getString("channel_id", null);
        if (channelId == null) {
            channelId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            sp.edit().putString("channel_id", channelId).apply();
        }
        Intent intent = newResult(context, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, "u" + channelId);
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        context.sendBroadcast(intent);
    }

    public static void stopWork(Context context) {
        context.sendBroadcast(newResult(context, PushMessageReceiver.METHOD_UNBIND));
    }

    private static Intent newResult(Context context, String method) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, method);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        return intent;
    }
}
