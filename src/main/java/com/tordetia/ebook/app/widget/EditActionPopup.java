/*
 * A full-width button bar for edit mode with a select-all button and a delete button. Both forward
 * their clicks to one caller listener, which tells them apart by view id. The bar holds no
 * selection state: callers refresh the labels through updateButtons or setSelectedCount whenever
 * their selection changes.
 */
package com.tordetia.ebook.app.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;

/**
 * 编辑模式的全选/删除按钮栏
 */
public class EditActionPopup extends PopupWindow implements View.OnClickListener {
    private Button selectAllButton;
    private Button deleteButton;
    private OnSingleClickListener listener;

    public EditActionPopup(Activity activity, OnSingleClickListener clickListener) {
        this(activity, clickListener, null);
    }

    /**
     * When textArray is given, it replaces the initial labels: index 0 for select-all and index 1
     * for delete. An array shorter than two throws inside the try, the exception is printed, and
     * any label already set is kept.
     */
    public EditActionPopup(Activity activity, OnSingleClickListener clickListener, String[] textArray) {
        this.listener = clickListener;
        View contentView = View.inflate(activity, R.layout.view_select_and_remove_popview, null);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is neither focusable nor outside-touchable, and its background is transparent.
        // It does not take input focus or close on outside taps, so it stays up while the screen
        // beneath is used.
        setFocusable(false);
        setOutsideTouchable(false);
        // 设置透明的弹框背景
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        selectAllButton = (Button) contentView.findViewById(R.id.edit_select_all_bt);
        selectAllButton.setOnClickListener(this);

        deleteButton = (Button) contentView.findViewById(R.id.edit_delete_bt);
        deleteButton.setOnClickListener(this);
        if (textArray != null) {
            try {
                selectAllButton.setText(textArray[0]);
                deleteButton.setText(textArray[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes -1 as the flag, so select-all always shows its plain label here.
     */
    public void setSelectedCount(int selectedCount) {
        updateButtons(selectedCount, -1);
    }

    /**
     * Delete shows the count when selectedCount is above 0; for example, 3 formats the
     * batch-delete string with "3". Otherwise delete shows its plain label. Select-all is reset
     * each time and switches to cancel-select-all only when selectAllFlag is above 0, so the flag
     * wins over the count.
     */
    public void updateButtons(int selectedCount, int selectAllFlag) {
        if (selectedCount > 0) {
            deleteButton.setText(ResourceUtils.getString(null, R.string.main_delete_batch, String.valueOf(selectedCount)));
            selectAllButton.setText(ResourceUtils.getString(null, R.string.main_select_all));
        } else {
            deleteButton.setText(ResourceUtils.getString(null, R.string.main_delete));
            selectAllButton.setText(ResourceUtils.getString(null, R.string.main_select_all));
        }
        if (selectAllFlag > 0) {
            selectAllButton.setText(ResourceUtils.getString(null, R.string.main_cancel_select_all));
        }
    }

    @Override
    public void onClick(View view) {
        // Both known ids forward the same view to the listener. Clicks on any other id are
        // ignored.
        switch (view.getId()) {
            case R.id.edit_select_all_bt:
                listener.onClick(view);
                break;
            case R.id.edit_delete_bt:
                listener.onClick(view);
                break;
        }
    }
}
