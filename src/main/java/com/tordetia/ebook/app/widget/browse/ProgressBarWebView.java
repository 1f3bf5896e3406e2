/*
 * Builds a WebView in code with JavaScript and DOM storage on, and lays a 3 dp horizontal progress
 * bar over its top edge. The WebChromeClient feeds load progress to the bar and hides the bar at
 * 100. It also passes the page title, and the finished load, to the title listener when one is
 * set.
 */
package com.tordetia.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * In-app browser: a WebView with a thin progress bar along its top. The listener gets each page
 * title and hears when a load reaches 100%.
 */
public class ProgressBarWebView extends FrameLayout {
    private final WebView webView;
    private final ProgressBar progressBar;
    private WebViewTitleListener titleListener;

    public ProgressBarWebView(Context context) {
        this(context, null);
    }

    public ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The WebView is added before the bar, so the FrameLayout draws the bar above the page.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // 3 dp in pixels: at density 2 the bar is 6 px tall.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * getResources().getDisplayMetrics().density)));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                // The listener may be null or replaced at any time; it is read again on each
                // callback.
                if (newProgress == 100 && titleListener != null) titleListener.onPageLoadFinished();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleListener != null) titleListener.onTitleReceived(title);
            }
        });
    }

    public void loadUrl(String url) {
        // Reset before loading so the bar starts empty and visible, even if the last page ended at
        // 100 and hid it.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(CustomWebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebViewTitleListener(WebViewTitleListener listener) {
        this.titleListener = listener;
    }

    public interface WebViewTitleListener {
        void onTitleReceived(String title);

        void onPageLoadFinished();
    }
}
