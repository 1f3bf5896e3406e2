package com.tordetia.ebook.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the main screen and the full-screen ad screen (and of BaseActivity): no swipe-back, no
 * back arrow, no window action bar. initBase (called before setContentView) registers for
 * EventBus events, which then reach onEventCallback on the main thread. The options menu inflates
 * getToolBarMenuView() (0 = no menu) and hands its items to onItemMenuSelected.
 */
public abstract class NoBackBaseActivity extends AppCompatActivity {

    protected abstract void onEventCallback(EventMessage event);

    protected abstract int getToolBarMenuView();

    protected abstract void onItemMenuSelected(MenuItem item);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void initBase() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(EventMessage event) {
        onEventCallback(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getToolBarMenuView() != 0) {
            getMenuInflater().inflate(getToolBarMenuView(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onItemMenuSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /** Asks with a DialogTips; OK calls onOk, cancel only closes. */
    protected void showConfirmDialog(Context context, String message, DialogTips.ConfirmListener onOk) {
        DialogTips dialog = new DialogTips(context);
        dialog.setMessage(message);
        dialog.setConfirmListener(onOk);
        dialog.setCancelListener(null);
        dialog.show();
    }
}
