/*
 * Draws a one-pixel line in the ui_line colour after every visible list child: below it in a
 * vertical list, to its right otherwise.
 */
package com.tordetia.ebook.app.widget.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordetia.ebook.app.R;

/**
 * One-pixel divider after each row: under it for a vertical list (orientation 1), to its right
 * for a horizontal one (0).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final boolean vertical;

    public DividerItemDecoration(Context context, int orientation) {
        // Any orientation other than VERTICAL is treated as horizontal.
        this.vertical = orientation == LinearLayoutManager.VERTICAL;
        paint.setColor(context.getResources().getColor(R.color.ui_line));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (vertical) {
            // Reserves the 1 px gap that onDraw fills, so the line lies between rows rather than
            // over their content.
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (vertical) {
                // Drawn beneath the children, inside that gap: from bottom to bottom + 1, across
                // the row's width.
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
            } else {
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + 1, child.getBottom(), paint);
            }
        }
    }
}
