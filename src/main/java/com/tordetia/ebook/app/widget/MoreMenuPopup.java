/*
 * A focusable drop-down menu of shelf actions. Every entry passes its view to the caller's
 * listener and then closes the popup. Building the popup dims the activity window to alpha 0.7,
 * and the dismiss listener restores it to 1.0. In edit mode two entries get new labels, and the
 * upload, download, wifi-import and local-book entries are hidden along with their companion
 * views.
 */
package com.tordetia.ebook.app.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.utils.OnSingleClickListener;

public class MoreMenuPopup extends PopupWindow {

    private OnSingleClickListener listener;

    public MoreMenuPopup(final Activity activity, OnSingleClickListener clickListener) {
        this(activity, clickListener, false);
    }

    public MoreMenuPopup(final Activity activity, OnSingleClickListener clickListener, boolean inEdit) {
        this.listener = clickListener;
        View view = View.inflate(activity, R.layout.view_main_more_menu_popview, null);
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable set, so a tap outside the
        // popup dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        // 设置弹框背景
        setBackgroundDrawable(new ColorDrawable(50000000));

        TextView editTextView = (TextView) view.findViewById(R.id.main_more_menu_edit);
        editTextView.setOnClickListener(clickHandler);

        TextView modeTextView = (TextView) view.findViewById(R.id.main_more_menu_mode);
        modeTextView.setOnClickListener(clickHandler);

        // Runs on every dismissal, whether from an outside tap or from the click handler, and puts
        // the activity window back to full opacity.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                //恢复透明度
                lp.alpha = 1.0f;
                activity.getWindow().setAttributes(lp);
            }
        });

        view.findViewById(R.id.main_more_upload_progress).setOnClickListener(clickHandler);
        view.findViewById(R.id.main_more_download_progress).setOnClickListener(clickHandler);
        view.findViewById(R.id.main_more_wifi_import_book).setOnClickListener(clickHandler);
        view.findViewById(R.id.main_more_local_book).setOnClickListener(clickHandler);

        // In edit mode each hidden entry is paired with a view suffixed _view that is hidden too.
        // The two remaining entries get literal labels.
        if (inEdit) {
            //更改弹窗UI
            editTextView.setText("文档管理");
            modeTextView.setText("展示样式");

            view.findViewById(R.id.main_more_upload_progress_view).setVisibility(View.GONE);
            view.findViewById(R.id.main_more_upload_progress).setVisibility(View.GONE);

            view.findViewById(R.id.main_more_download_progress_view).setVisibility(View.GONE);
            view.findViewById(R.id.main_more_download_progress).setVisibility(View.GONE);

            view.findViewById(R.id.main_more_wifi_import_book_view).setVisibility(View.GONE);
            view.findViewById(R.id.main_more_wifi_import_book).setVisibility(View.GONE);
            view.findViewById(R.id.main_more_local_book_view).setVisibility(View.GONE);
            view.findViewById(R.id.main_more_local_book).setVisibility(View.GONE);
        }

        //设置窗口透明度
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.7f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * The listener runs before dismiss, so it sees the clicked view while the popup is still
     * showing.
     */
    private OnSingleClickListener clickHandler = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            listener.onClick(v);
            dismiss();
        }
    };
}
