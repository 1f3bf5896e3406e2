/*
 * Badge with centred white text on a rounded-corner background; setRankTxt picks the background
 * colour from the rank.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Rank number badge of the book-city rank list; the first three places get their own colours.
 */
public class RankView extends TextView {
    private static final int[] COLORS = {0xFFE74C3C, 0xFFE67E22, 0xFFF1C40F};
    private final GradientDrawable badge = new GradientDrawable();

    public RankView(Context context) {
        this(context, null);
    }

    public RankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        badge.setCornerRadius(3 * getResources().getDisplayMetrics().density);
        setBackground(badge);
    }

    public void setRankTxt(int rank) {
        setText(String.valueOf(rank));
        // Ranks 1 to 3 index COLORS at rank - 1; any other value, including 0 and negatives, gets
        // grey. The drawable is the view's background, so changing its colour repaints the badge.
        badge.setColor(rank >= 1 && rank <= 3 ? COLORS[rank - 1] : 0xFFB0B0B0);
    }
}
