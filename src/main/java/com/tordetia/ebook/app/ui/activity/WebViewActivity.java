/*
 * Shows one web page whose URL comes from the WEBVIEW_URL_KEY extra set by start(). The same URL
 * is loaded again on create, on pull-to-refresh and on retry from the LoadingView. pageLoading
 * records whether a finished load should switch the LoadingView to success; a load error sets the
 * failed state and clears the flag. Page titles arrive through the WebViewTitleListener callbacks
 * and fill the toolbar text.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.widget.LoadingView;
import com.tordetia.ebook.app.widget.browse.CustomWebViewClient;
import com.tordetia.ebook.app.widget.browse.ProgressBarWebView;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;

import java.util.Map;

public class WebViewActivity extends BaseActivity implements ProgressBarWebView.WebViewTitleListener {
    private TextView titleText;
    private PtrClassicFrameLayout refreshLayout;
    private ProgressBarWebView webView;
    private LoadingView loadingView;

    /**
     * Set to true before loads started from onCreate, pull-to-refresh or retry and set to false on
     * error.
     */
    private boolean pageLoading;

    /**
     * Created with the activity, so delayed refresh work runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Entry point: the URL is stored as an extra without any check, so a null URL reaches loadUrl
     * unchanged.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("WEBVIEW_URL_KEY", url);
        context.startActivity(intent);
    }

    @Override
    protected void onEventCallback(EventMessage message) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem menu) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initViews();
        // Set before loadUrl so that onPageLoadFinished for this first load sees a load in
        // progress.
        pageLoading = true;
        webView.loadUrl(getUrl());
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.webview_actionbar, "");
        titleText = (TextView) findViewById(R.id.webview_title_txt);
        webView = (ProgressBarWebView) findViewById(R.id.activity_webview);
        webView.setWebViewTitleListener(this);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.activity_webview_refresh_layout);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Whether a pull may start is judged against the inner WebView, not the wrapper
                // passed in as content.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView.getWebView(), header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                pageLoading = true;
                if (null != webView) webView.loadUrl(getUrl());
                // refreshLayout.refreshComplete() runs on a fixed 2000 ms timer whether or not the page has
                // finished; onPageLoadFinished also calls it.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        refreshLayout.refreshComplete();
                    }
                }, 2000L);
            }
        });
        webView.setWebViewClient(new CustomWebViewClient(webView.getWebView()) {
            @Override
            public String onReceiveError(String failingUrl) {
                // On error the failed state is shown, which offers a reload, and pageLoading is
                // cleared so a later finish callback does not switch to success.
                loadingView.setType(LoadingView.LoadingState.failed);
                loadingView.setVisibility(View.VISIBLE);
                pageLoading = false;
                return null;
            }

            @NonNull
            @Override
            public Map<String, String> getExtraHeaders(String url) {
                return new java.util.HashMap<>();
            }
        });
        // Assigned after the web client is installed; client callbacks come only after a load,
        // which starts in onCreate once initViews has returned.
        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                loadingView.setType(LoadingView.LoadingState.loading);
                pageLoading = true;
                webView.loadUrl(getUrl());
            }
        });
    }

    /**
     * Read from the intent on every call, so every reload uses the URL the activity was started
     * with.
     */
    private String getUrl() {
        return getIntent().getStringExtra("WEBVIEW_URL_KEY");
    }

    @Override
    public void onTitleReceived(String title) {
        titleText.setText(title);
    }

    @Override
    public void onPageLoadFinished() {
        if (null != refreshLayout) refreshLayout.refreshComplete();
        // Switches to success only while a tracked load is running; after an error the flag is
        // false, so the failed view stays until reload.
        if (pageLoading) {
            loadingView.setType(LoadingView.LoadingState.success);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The inner WebView is destroyed after super.onDestroy so it is released when the screen
        // closes.
        if (null != webView.getWebView()) webView.getWebView().destroy();
    }
}
