package com.tordetia.ebook.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordetia.ebook.app.widget.DialogTips;

/**
 * Base of the screens with a toolbar and a back arrow. To NoBackBaseActivity's event hook and
 * options menu it adds the EventBus registration in onCreate, the back arrow (home goes back)
 * and closing the screen by swiping from the left edge. It does not set the content view, so
 * subclasses may set window flags or night mode before super.onCreate.
 */
public abstract class BaseActivity extends NoBackBaseActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
        initBase();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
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
        showConfirmDialog(context, message, onOk);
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
