/*
 * Part of the stand-in for the bundled ad SDK's views (com.xyz.mobads.sdk.ui; the SDK is not in
 * the project): the plain placeholder they show in place of an ad, a coloured box with the word
 * 广告, the SDK type and the ad code.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

final class Placeholder {

    private Placeholder() {
    }

    static TextView create(Context context, String code) {
        TextView box = new TextView(context);
        box.setText("广告 swl " + code);
        box.setTextColor(Color.WHITE);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.parseColor("#E65100"));
        return box;
    }
}
