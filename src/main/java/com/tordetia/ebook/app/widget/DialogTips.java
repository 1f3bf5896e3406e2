package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordetia.ebook.app.R;

/**
 * Tip dialog with an optional title, a message, a confirm button and a cancel button. The cancel
 * button shows only once a cancel listener (even null) is set. Each button dismisses the dialog and
 * then calls its listener, if any. The setters come under the several names the callers use.
 */
public class DialogTips extends AppCompatDialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button confirmButton;
    private final Button cancelButton;
    private ConfirmListener confirmListener;
    private CancelListener cancelListener;

    public DialogTips(Context context) {
        super(context, R.style.signin_dialog_style);
        setContentView(R.layout.dialog_tips_layout);
        titleView = (TextView) findViewById(R.id.dialog_tips_title);
        messageView = (TextView) findViewById(R.id.dialog_tips_message);
        confirmButton = (Button) findViewById(R.id.dialog_tips_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_tips_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) confirmListener.onConfirm();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) cancelListener.onCancel();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setContent(String message) {
        setMessage(message);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setOnConfirmListener(ConfirmListener listener) {
        setConfirmListener(listener);
    }

    public void setConfirmButton(String text, ConfirmListener listener) {
        confirmButton.setText(text);
        setConfirmListener(listener);
    }

    public void setPositiveButton(String text, ConfirmListener listener) {
        setConfirmButton(text, listener);
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String text, CancelListener listener) {
        cancelButton.setText(text);
        setCancelListener(listener);
    }

    /** Dialog's own cancel listener also brings the cancel button (BookshelfPresenter sets it so). */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }
}
