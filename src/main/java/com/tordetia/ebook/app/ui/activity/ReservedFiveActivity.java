/*
 * Shows a static screen from the activity_reserved_five layout and nothing more: it handles no
 * events, supplies 0 as its menu id and reacts to no menu item.
 */
package com.tordetia.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.EventMessage;

public class ReservedFiveActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set; no view in it is looked up or wired to a listener.
        setContentView(R.layout.activity_reserved_five);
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
}
