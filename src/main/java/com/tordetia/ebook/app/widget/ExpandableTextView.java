/*
 * Vertical layout holding two text views it builds itself: a content text limited to four lines
 * with an end ellipsis, and a toggle under it. setText resets to the collapsed state, then checks
 * after layout whether the last line was ellipsized to decide if the toggle shows. Clicking the
 * toggle flips the expanded flag, the line limit and the label together.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Description text cut to a few lines, with a toggle below it that expands and collapses it. The
 * toggle shows only when the text is longer than the collapsed lines.
 */
public class ExpandableTextView extends LinearLayout {
    private static final int COLLAPSED_LINES = 4;
    private final TextView contentView;
    private final TextView toggleView;
    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentView = new TextView(context);
        contentView.setTextColor(0xFF666666);
        contentView.setTextSize(14);
        contentView.setLineSpacing(0, 1.2f);
        contentView.setMaxLines(COLLAPSED_LINES);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toggleView = new TextView(context);
        toggleView.setTextColor(0xFF3498DB);
        toggleView.setTextSize(13);
        toggleView.setGravity(Gravity.END);
        toggleView.setText("展开");
        toggleView.setVisibility(GONE);
        addView(toggleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                // Only maxLines changes, so the ellipsis setting stays. With Integer.MAX_VALUE the
                // full text shows.
                contentView.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
                toggleView.setText(expanded ? "收起" : "展开");
            }
        });
    }

    public void setText(CharSequence text) {
        // Each new text starts collapsed, even if the previous one was expanded.
        expanded = false;
        contentView.setMaxLines(COLLAPSED_LINES);
        toggleView.setText("展开");
        contentView.setText(text);
        // The layout exists only after the text view is measured, so the check runs in a posted
        // message. If getLayout is still null then, the toggle stays hidden.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = contentView.getLayout();
                // Only the last visible line is checked, because the end ellipsis falls there when
                // the text runs past four lines.
                boolean cut = layout != null && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
                toggleView.setVisibility(cut || expanded ? VISIBLE : GONE);
            }
        });
    }
}
