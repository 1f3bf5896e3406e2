/*
 * Frame layout that inflates a loading panel and a failure panel into itself and switches between
 * them with setType. The reload button forwards clicks to the listener set by setOnReloadListener.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tordetia.ebook.app.R;

/**
 * Overlay over a screen's content while it loads: "loading" shows a spinner, "failed" an error
 * with a reload button that calls the OnReloadListener, and "success" hides the overlay.
 */
public class LoadingView extends FrameLayout {
    private final View loadingLayout;
    private final View failedLayout;
    private OnReloadListener reloadListener;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's views directly, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_loading_layout, this);
        loadingLayout = findViewById(R.id.loading_view_loading_layout);
        failedLayout = findViewById(R.id.loading_view_failed_layout);
        findViewById(R.id.loading_view_reload_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before a listener is set does nothing.
                if (reloadListener != null) reloadListener.onReload();
            }
        });
        // A new view starts in the loading state, visible and showing the spinner panel.
        setType(LoadingState.loading);
    }

    public void setType(LoadingState state) {
        // Success hides the whole overlay. Loading and failed keep it visible and show exactly one
        // of the two panels.
        setVisibility(state == LoadingState.success ? GONE : VISIBLE);
        loadingLayout.setVisibility(state == LoadingState.loading ? VISIBLE : GONE);
        failedLayout.setVisibility(state == LoadingState.failed ? VISIBLE : GONE);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        this.reloadListener = listener;
    }

    public enum LoadingState {
        loading, success, failed
    }

    public interface OnReloadListener {
        void onReload();
    }
}
