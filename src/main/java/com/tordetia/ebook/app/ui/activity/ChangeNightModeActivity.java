/*
 * A short overlay for the day/night switch: MainActivity starts it without animation right after
 * starting its own recreated instance, so the user sees this plain screen in the new mode instead
 * of the recreation. It closes itself after a moment with a fade, uncovering the new main screen.
 */
package com.tordetia.ebook.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.tordetia.ebook.app.R;

public class ChangeNightModeActivity extends AppCompatActivity {

    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_night_mode);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, R.anim.activity_exitalpha);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
