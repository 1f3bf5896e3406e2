/*
 * Signs a user in with a user name and a password. The login button checks that both fields are
 * filled, shows a loading dialog and hands them to UserManager.login, which posts Login.aspx and
 * answers with the "login_action" event: its first argument is true for a login the user asked for,
 * the second the server's message. On that answer the dialog closes; a successful login closes the
 * screen, a failed one shows the message. The register link opens RegisterActivity, whose result
 * carries the new user name, which is put into the user name field.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

public class LoginActivity extends BaseActivity {

    private static final int REQUEST_REGISTER = 1;

    private EditText accountEt;
    private EditText passwordEt;
    private LoadingDialog loadingDialog;
    /**
     * The user name of the login this screen started and still waits for; null when none is
     * running, so login events from elsewhere (a silent re-login, a logout) are ignored.
     */
    private String pendingAccount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTopBarOnlyTitle(R.id.login_actionbar, R.string.login_title_txt);
        accountEt = (EditText) findViewById(R.id.login_account_et);
        passwordEt = (EditText) findViewById(R.id.login_password_et);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_register_txt).setOnClickListener(clickListener);
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.login_login_bt:
                    String account = accountEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                        ToastUtils.showToast(LoginActivity.this,
                                ResourceUtils.getString(LoginActivity.this, R.string.login_account_pwd_isnull_txt));
                        return;
                    }
                    pendingAccount = account;
                    showLoading();
                    UserManager.getInstance().login(account, password);
                    break;
                case R.id.login_register_txt:
                    startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
            accountEt.setText(data.getStringExtra("username"));
            passwordEt.setText("");
            passwordEt.requestFocus();
        }
    }

    @Override
    protected void onEventCallback(EventMessage event) {
        if (pendingAccount == null || !"login_action".equals(event.getKey())) {
            return;
        }
        Object[] args = event.getArgs();
        if (args == null || args.length == 0 || !Boolean.TRUE.equals(args[0])) {
            return;
        }
        String message = args.length > 1 ? (String) args[1] : null;
        boolean success = UserManager.getInstance().isLoggedIn()
                && pendingAccount.equals(UserManager.getInstance().getUserName());
        pendingAccount = null;
        hideLoading();
        if (TextUtils.isEmpty(message)) {
            message = ResourceUtils.getString(this, success ? R.string.login_success_txt : R.string.login_failed_txt);
        }
        ToastUtils.show(this, message);
        if (success) {
            finish();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this, false);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
