package com.tordetia.ebook.app.widget.browse;

import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps link taps inside the given WebView, adding getExtraHeaders(url) to each request (null or
 * empty adds none). When a page fails, onReceiveError may return HTML to show instead (null shows
 * nothing else).
 */
public class CustomWebViewClient extends WebViewClient {
    private final WebView webView;

    public CustomWebViewClient(WebView webView) {
        this.webView = webView;
    }

    public String onReceiveError(String failingUrl) {
        return null;
    }

    @NonNull
    public Map<String, String> getExtraHeaders(String url) {
        return new HashMap<>();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Map<String, String> headers = getExtraHeaders(url);
        if (headers == null || headers.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String html = onReceiveError(failingUrl);
        if (html != null) {
            webView.loadDataWithBaseURL(failingUrl, html, "text/html", "utf-8", failingUrl);
        }
    }
}
