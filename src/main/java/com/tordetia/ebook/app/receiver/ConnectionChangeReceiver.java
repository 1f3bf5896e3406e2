/*
 * On each connectivity-change broadcast, decides whether a usable Wi-Fi or mobile network is
 * connected. It posts the answer as an EventMessage with key CONNECTION_CHANGE_KEY and Boolean
 * data on the default EventBus. Other actions are ignored, and any exception is printed and
 * swallowed.
 */
package com.tordetia.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordetia.ebook.app.utils.EventMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * 网络连接广播接收器。
 *
 */

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // If the extra is missing, isConnected stays false and false is still posted.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean isConnected = false;
                if (networkInfo != null) {
                    //只有WIFI或移动网络连接可用时视为已连接
                    isConnected = NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable();
                    if (isConnected) {
                        // A network that is connected and available but of any other type, such as
                        // Ethernet, is reported as false.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            isConnected = true;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            isConnected = true;
                        } else {
                            isConnected = false;
                        }
                    }
                }
                // 发送网络状态变化事件
                EventMessage eventMessage = new EventMessage<>();
                eventMessage.setKey("CONNECTION_CHANGE_KEY");
                eventMessage.setData(Boolean.valueOf(isConnected));
                // A post is made on every matching broadcast, even when the state is the same as
                // last time.
                EventBus.getDefault().post(eventMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
