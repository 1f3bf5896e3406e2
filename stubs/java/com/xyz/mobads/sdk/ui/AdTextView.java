/*
 * Stand-in for the bundled ad SDK's text-link ad (com.xyz.mobads.sdk.ui.AdTextView; not in the
 * project). loadAd shows a placeholder line (广告, "swl" and the ad code) on a coloured
 * background; with no ad code in the settings it shows nothing ("no ad").
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;

import com.xyz.mobads.sdk.util.DeviceUtils;

public class AdTextView extends AppCompatTextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String code;

    public AdTextView(Context context, String adCode) {
        super(context);
        this.code = adCode;
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        int padding = DeviceUtils.dpToPxInt(context, 5);
        setPadding(padding * 2, padding, padding * 2, padding);
    }

    public void setTxtGravity(int gravity) {
        setGravity(gravity);
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    setText("");
                    setBackgroundColor(Color.TRANSPARENT);
                    return;
                }
                setText("广告 swl " + code);
                setBackgroundColor(Color.parseColor("#E65100"));
            }
        });
    }
}
