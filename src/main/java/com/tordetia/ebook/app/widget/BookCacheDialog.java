/*
 * Shows a screen-wide dialog at the bottom of the screen with two cache choices and a cancel
 * entry. Each choice passes its view to the caller's listener, which reads the view id to tell
 * them apart. Every click, cancel included, then closes the dialog.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.utils.OnSingleClickListener;

/**
 * 选择缓存方式的Dialog
 */

public class BookCacheDialog extends AppCompatDialog implements View.OnClickListener {
    private OnSingleClickListener listener;

    public BookCacheDialog(Context context, OnSingleClickListener listener) {
        super(context, R.style.signin_dialog_style);
        this.listener = listener;
        View contentView = View.inflate(context, R.layout.view_select_book_cache_layout, null);
        setContentView(contentView);

        Window window = getWindow();

        // The width is set to the full display width in pixels and applied with setAttributes. The
        // gravity then pins the dialog to the bottom edge, and the popup animation style is
        // attached.
        WindowManager.LayoutParams params = window.getAttributes();
        //设置宽度
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anim_popup_dir_icon);

        contentView.findViewById(R.id.pop_book_cache_all_txt).setOnClickListener(this);
        contentView.findViewById(R.id.pop_book_cache_at_txt).setOnClickListener(this);
        contentView.findViewById(R.id.pop_cancel_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two cache choices reach the listener. Cancel and any other id skip it, and
        // dismiss runs on both paths, so the dialog closes whatever was tapped.
        if (v.getId() != R.id.pop_cancel_txt) {
            if (v.getId() == R.id.pop_book_cache_all_txt) {
                listener.onClick(v);
            } else if (v.getId() == R.id.pop_book_cache_at_txt) {
                listener.onClick(v);
            }
        }
        dismiss();
    }
}
