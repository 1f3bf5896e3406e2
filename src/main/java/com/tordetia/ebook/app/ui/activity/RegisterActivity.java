/*
 * Registers a new account from an account field and two password fields. A click validates the
 * trimmed input locally, shows a loading dialog and asks the server whether the user name is free;
 * only a free name leads to a second request that creates the account. Success returns RESULT_OK
 * with the user name in the result intent and closes the screen, while every failure shows a toast
 * and hides the dialog.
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
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private LoadingDialog loadingDialog;
    private EditText      accountEt;
    private EditText      passwordEt;
    private EditText      passwordAffirmEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initExtras();
    }

    private void initExtras() {

    }

    private void initView() {
        initTopBarOnlyTitle(R.id.register_actionbar, R.string.register_title_txt);
        accountEt = (EditText) findViewById(R.id.register_account_et);
        passwordEt = (EditText) findViewById(R.id.register_password_et);
        passwordAffirmEt = (EditText) findViewById(R.id.register_password_affirm_et);

        View registerBt = findViewById(R.id.register_register_bt);
        registerBt.setOnClickListener(clickListener);
    }

    @Override
    protected void onEventCallback(EventMessage msg) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * The checks run in order, so an empty field is reported before a mismatch, and a mismatch
     * before a value that is too short.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.register_register_bt:
                    String account = accountEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    String passwordAffirm = passwordAffirmEt.getText().toString().trim();
                    // Values are trimmed first, so a field holding only spaces counts as empty.
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) ||
                            TextUtils.isEmpty(passwordAffirm)) {
                        ToastUtils.showToast(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_account_pwd_isnull_txt));
                        return;
                    } else if (!password.equals(passwordAffirm)) {
                        ToastUtils.showToast(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_pwd_inconformity_txt));
                        return;
                    } else if (account.length() < 6 || password.length() < 6) {
                        ToastUtils.showToast(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_account_count_insufficient_txt));
                        return;
                    }
                    register(account, password);
                    break;
            }
        }
    };

    private void register(String username, String password) {
        // The dialog stays up across both requests and is hidden when either of them ends.
        showLoading();
        checkUsername(username, password);
    }

    // Creates the account only if the user name is still free
    private void checkUsername(final String username, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "checkusername");
        params.put("username", username);
        HttpRequests.newRequest(this, HttpRequests.HttpMethod.post)
                .cache(true).url(ApiUrls.getBookActionUrl())
                .params(params).execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Result 0 means the name is free and 1 that it is taken; any other value
                    // fails. A reply without a data object makes optJSONObject return null, the
                    // next call throws, and the catch reports failure.
                    int result = response.optJSONObject("data").optInt("result");
                    if (result == 0) {
                        createAccount(username, password);
                    } else if (result == 1) {
                        ToastUtils.showToast(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_username_exist_txt));
                        hideLoading();
                    } else {
                        ToastUtils.showToast(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                        hideLoading();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(RegisterActivity.this,
                            ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                    hideLoading();
                }
            }

            @Override
            public void onError(String msg) {
                ToastUtils.showToast(RegisterActivity.this,
                        ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                hideLoading();
            }
        });
    }

    private void createAccount(final String username, final String password) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "newuser");
        params.put("username", username);
        params.put("password", password);
        // The confirmation field receives the same password, since the two were already compared
        // locally.
        params.put("repassword", password);
        HttpRequests.newRequest(this, HttpRequests.HttpMethod.post)
                .cache(true).url(ApiUrls.getRegisterUrl())
                .params(params).execute(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ToastUtils.showToast(RegisterActivity.this,
                        ResourceUtils.getString(RegisterActivity.this, R.string.register_success_txt));

                // The caller receives the registered user name under "username".
                Intent intent = new Intent();
                intent.putExtra("username", username);
                setResult(RESULT_OK, intent);
                hideLoading();
                finish();
            }

            @Override
            public void onError(String msg) {
                // The server's error text is shown as it is here, unlike the name check, which
                // shows a fixed failure text.
                ToastUtils.showToast(RegisterActivity.this, msg);
                hideLoading();
            }
        });
    }

    private void showLoading() {
        try {
            // The dialog is created lazily once and reused for later attempts.
            if (null == loadingDialog) {
                loadingDialog = LoadingDialog.create(this, false);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        // Goes through runOnUiThread so dismissing happens on the UI thread whichever thread the
        // network callback runs on; exceptions from dismissing are logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
