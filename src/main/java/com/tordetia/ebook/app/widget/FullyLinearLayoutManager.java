package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout for a RecyclerView inside a scroll view: with wrap_content height every row
 * is measured, so the list takes its full height (LinearLayoutManager auto-measures).
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
