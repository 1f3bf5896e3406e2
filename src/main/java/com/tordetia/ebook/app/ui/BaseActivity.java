package com.tordetia.ebook.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.DialogTips;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the screens with a toolbar and a back arrow. It receives EventBus events while the
 * screen exists and hands each EventMessage to onEventCallback on the main thread, inflates the
 * toolbar menu getToolBarMenuView() names (0 = no menu) and hands its items to
 * onItemMenuSelected, and lets the user close the screen by swiping from the left edge. It does
 * not set the content view, so subclasses may set window flags or night mode before
 * super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    protected abstract void onEventCallback(EventMessage event);

    protected abstract int getToolBarMenuView();

    protected abstract void onItemMenuSelected(MenuItem item);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens bring their own Toolbar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        swipeBackLayout = new SwipeBackLayout(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity();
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
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        onItemMenuSelected(item);
        return super.onOptionsItemSelected(item);
    }

    protected void initTopBarOnlyTitle(int toolbarId, int titleRes) {
        initTopBarOnlyTitle(toolbarId, getString(titleRes));
    }

    /** Makes the Toolbar the action bar, with the title (null shows none) and a back arrow. */
    protected void initTopBarOnlyTitle(int toolbarId, String title) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title == null ? "" : title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Asks with a DialogTips; OK calls onOk, cancel only closes. */
    protected void showTipDialog(Context context, String message, DialogTips.ConfirmListener onOk) {
        DialogTips dialog = new DialogTips(context);
        dialog.setMessage(message);
        dialog.setConfirmListener(onOk);
        dialog.setCancelListener(null);
        dialog.show();
    }

    protected void setWindowStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    /** Slides the screen out to the right, then finishes it. */
    protected void scrollToFinishActivity() {
        swipeBackLayout.scrollToFinishActivity();
    }

    /**
     * Swipe-back: wraps the window content; a drag that starts at the left edge moves the screen
     * with the finger, and letting go past a third of the width closes it.
     */
    public static class SwipeBackLayout extends FrameLayout {
        private final Activity activity;
        private final int touchSlop;
        private final int edgeSize;
        private View content;
        private boolean enableGesture = true;
        private boolean dragging;
        private float downX, downY;

        public SwipeBackLayout(Activity activity) {
            super(activity);
            this.activity = activity;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
            edgeSize = (int) (24 * getResources().getDisplayMetrics().density);
        }

        void attachToActivity() {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            if (content != null || decor.getChildCount() == 0) return;
            content = decor.getChildAt(0);
            decor.removeView(content);
            addView(content);
            decor.addView(this);
        }

        public void setEnableGesture(boolean enable) {
            this.enableGesture = enable;
        }

        public void scrollToFinishActivity() {
            if (content == null) {
                activity.finish();
                return;
            }
            content.animate().translationX(getWidth()).setDuration(250).withEndAction(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }).start();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return enableGesture && content != null && track(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!enableGesture || content == null) return super.onTouchEvent(ev);
            boolean wasDragging = dragging;
            track(ev);
            if (wasDragging) {
                float dx = Math.max(0, ev.getX() - downX);
                int action = ev.getActionMasked();
                if (action == MotionEvent.ACTION_MOVE) {
                    content.setTranslationX(dx);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    if (dx > getWidth() / 3f) {
                        scrollToFinishActivity();
                    } else {
                        content.animate().translationX(0).setDuration(200).start();
                    }
                }
            }
            // Keeps the gesture while it may still become a swipe from the edge.
            return dragging || downX < edgeSize;
        }

        /** Notes where a touch starts and whether it has turned into a swipe from the edge. */
        private boolean track(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && downX < edgeSize) {
                float dx = ev.getX() - downX;
                dragging = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
            }
            return dragging;
        }
    }
}
