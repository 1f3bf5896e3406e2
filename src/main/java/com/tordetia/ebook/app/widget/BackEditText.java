/*
 * An EditText that tells a listener when the back key is released while the input method still has
 * focus, and then lets the normal key handling go on.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Input that reports the back key pressed while it has the keyboard (before the keyboard closes).
 */
public class BackEditText extends AppCompatEditText {
    private BackListener backListener;

    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackListener(BackListener listener) {
        this.backListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up is reported, so one back press calls onBack once. The event still goes
        // to super, so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backListener != null) {
            backListener.onBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface BackListener {
        void onBack(TextView view);
    }
}
