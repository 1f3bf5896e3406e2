package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Chapter title line at the top of a reader page: one line, cut with an ellipsis when too long.
 */
public class BookTitleTextView extends TextView {

    public BookTitleTextView(Context context) {
        this(context, null);
    }

    public BookTitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
    }
}
