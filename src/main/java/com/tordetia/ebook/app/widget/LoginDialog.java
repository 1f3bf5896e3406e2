/*
 * Login dialog that checks the two inputs, starts a login through UserManager and waits for the
 * answer on EventBus. It is subscribed only between onStart and onStop, so results posted while it
 * is not started are missed. On a login_action event it toasts any message and dismisses itself
 * once UserManager reports a logged-in user.
 */
package com.tordetia.ebook.app.widget;

import android.app.Activity;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Asks for user name and password and logs in through UserManager. UserManager posts the result
 * as the "login_action" event; while shown, the dialog shows its message and closes once the user
 * is logged in.
 */
public class LoginDialog extends AppCompatDialog {
    private final EditText nameInput;
    private final EditText passwordInput;

    /**
     * The dialog is themed from the first activity and owned by the second, which may be the same
     * activity.
     */
    public LoginDialog(Activity activity, Activity owner) {
        super(activity, R.style.signin_dialog_style);
        setOwnerActivity(owner);
        setContentView(R.layout.dialog_login_layout);
        nameInput = (EditText) findViewById(R.id.dialog_login_name_et);
        passwordInput = (EditText) findViewById(R.id.dialog_login_password_et);
        findViewById(R.id.dialog_login_ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed but the password is taken as typed, so spaces in the
                // password count.
                String name = nameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    ToastUtils.show(getContext(), getContext().getString(R.string.dialog_login_empty_txt));
                    return;
                }
                // The login call does not return the outcome here; it arrives through
                // onLoginResult.
                UserManager.getInstance().login(name, password);
            }
        });
        findViewById(R.id.dialog_login_cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginResult(EventMessage event) {
        // Every EventMessage posted on the default bus reaches this method, so events with other
        // keys are ignored.
        if (!"login_action".equals(event.getKey())) return;
        Object[] args = event.getArgs();
        // The second argument, when present and non-empty, is shown as the message. The cast fails
        // if it is not a String.
        if (args != null && args.length > 1 && !TextUtils.isEmpty((String) args[1])) {
            ToastUtils.show(getContext(), (String) args[1]);
        }
        // Closing depends on the user's logged-in state, not on the event content, so a failed
        // login leaves the dialog open for another try.
        if (UserManager.getInstance().isLoggedIn()) dismiss();
    }
}
