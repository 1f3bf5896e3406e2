package com.tordetia.ebook.app.net.utils;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.tordetia.ebook.app.R;

/**
 * 全局Dialog
 * 可以设置点击后退键不让返回，并屏蔽掉所有的音量键
 */

public class LoadingDialog extends AppCompatDialog {

    /**
     * Only the most recent dialog is kept.
     */
    private static LoadingDialog instance = null;
    /**
     * Set by create for the dialog it builds, so a later dialog leaves the back key of one already
     * shown as it was.
     */
    private boolean backPressBlocked = false;
    private TextView messageView;

    @Override
    public void onBackPressed() {
        if (!backPressBlocked) {
            super.onBackPressed();
        }
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context, boolean blocked) {
        // Each call builds a new dialog. Outside taps never dismiss it, and it is shown centred.
        instance = new LoadingDialog(context, R.style.popProgressDialog);
        instance.setContentView(R.layout.view_dlg_progress);
        instance.setCanceledOnTouchOutside(false);
        instance.backPressBlocked = blocked;
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        return instance;
    }

    /**
     * Must come after create, which sets the content view. It returns this dialog for chaining.
     */
    public LoadingDialog setMessage(String msg) {
        if (messageView == null) {
            messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
        }
        messageView.setText(msg);
        return this;
    }

    /**
     * Swallows the volume keys. Every other key-down returns false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // yes, consume
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backPressBlocked) {
                dismiss();
            }
        }

        // propagate other events
        return false;
    }
}
