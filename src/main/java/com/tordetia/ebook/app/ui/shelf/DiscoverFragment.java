package com.tordetia.ebook.app.ui.shelf;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.widget.browse.CustomWebViewClient;
import com.tordetia.ebook.app.widget.browse.ProgressBarWebView;

/**
 * The fourth main tab, shown when the remote "discover" settings enable it: their title and icon
 * ("1" = the discover icon, otherwise the game one, as on the tab) head the page their url
 * names, which is shown in a web view.
 */
public class DiscoverFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ShareManager share = ShareManager.getInstance();
        ((TextView) getView().findViewById(R.id.fragment_discover_title_txt)).setText(share.getTitle());
        ((ImageView) getView().findViewById(R.id.fragment_discover_icon_image)).setImageResource(
                "1".equals(share.getIcon()) ? R.drawable.main_tab_discover_selected : R.drawable.main_tab_game_selected);
        ProgressBarWebView webView = (ProgressBarWebView) getView().findViewById(R.id.fragment_discover_webview);
        webView.setWebViewClient(new CustomWebViewClient(webView.getWebView()));
        webView.loadUrl(share.getUrl());
    }
}
