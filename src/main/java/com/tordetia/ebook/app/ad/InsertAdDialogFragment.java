/*
 * Shows an ad view in a full-screen, transparent dialog that does not close on outside taps, with
 * a close button that reports to an AdCloseListener. The ad view and the listener can be set
 * before or after the dialog's view exists. Each setter updates the view at once if it is there,
 * and onCreateView applies whatever was set earlier.
 */
package com.tordetia.ebook.app.ad;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordetia.ebook.app.R;

public class InsertAdDialogFragment extends DialogFragment implements View.OnClickListener {

    private LinearLayout adContainer;
    private ImageView closeButton;
    private View adView;
    private AdConfigManager.AdCloseListener closeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A full-screen theme without a title lets the dialog cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_insert_screen_fragment, container, false);
        Window window = getDialog().getWindow();
        //去掉dialog默认的padding
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        //设置dialog居中全屏
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);
        adContainer = (LinearLayout) v.findViewById(R.id.adview_layout);
        closeButton = (ImageView) v.findViewById(R.id.adview_close_bt);
        closeButton.setOnClickListener(this);
        // The button is made visible only here or in setCloseListener; without a listener, its
        // visibility stays as the layout defines it.
        if (closeListener != null) closeButton.setVisibility(View.VISIBLE);

        if (adView != null) {
            // Adding is posted to the container's queue, so it happens after onCreateView returns
            // rather than during inflation.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            });
        }
        return v;
    }

    /**
     * Before onCreateView the view is only stored; after it, the container is changed directly, so
     * calls must then come from the UI thread.
     */
    public void setAdView(View adView) {
        this.adView = adView;
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    /**
     * The close button shows once a listener is set: at once when the button already exists,
     * otherwise in onCreateView.
     */
    public void setCloseListener(AdConfigManager.AdCloseListener closeListener) {
        this.closeListener = closeListener;
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.adview_close_bt) {
            if (closeListener != null) {
                // Passes the fixed value 42; the dialog does not dismiss itself and leaves that to
                // the listener.
                closeListener.onClosed(42);
            }
        }
    }
}
