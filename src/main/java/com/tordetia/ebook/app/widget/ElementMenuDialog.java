/*
 * Shows a screen-wide dialog at the bottom of the screen with two element actions, create and my,
 * plus a cancel entry. Each action forwards its view to the caller's listener, which reads the id,
 * and every click then closes the dialog.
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

public class ElementMenuDialog extends AppCompatDialog implements View.OnClickListener {
    private OnSingleClickListener listener;

    public ElementMenuDialog(Context context, OnSingleClickListener listener) {
        super(context, R.style.signin_dialog_style);
        this.listener = listener;
        View contentView = View.inflate(context, R.layout.view_element_menu_layout, null);
        setContentView(contentView);

        Window window = getWindow();

        // Takes the full display width in pixels, is anchored at the bottom, and uses the popup
        // animation style.
        WindowManager.LayoutParams params = window.getAttributes();
        //设置宽度
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anim_popup_dir_icon);

        contentView.findViewById(R.id.dialog_element_create_bt).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_element_my_bt).setOnClickListener(this);
        contentView.findViewById(R.id.pop_cancel_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel and unknown ids skip the listener. Dismiss runs after every click.
        if (v.getId() != R.id.pop_cancel_txt) {
            if (v.getId() == R.id.dialog_element_create_bt) {
                listener.onClick(v);
            } else if (v.getId() == R.id.dialog_element_my_bt) {
                listener.onClick(v);
            }
        }
        dismiss();
    }
}
