/*
 * Paints lines of one colour and thickness over the edges of every visible cell, with the sides
 * chosen through the Builder. It reserves no space, so each line lies inside the cell's bounds, on
 * top of its content.
 */
package com.tordetia.ebook.app.widget.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lines of one colour and thickness along the chosen sides of every cell (a grid when all four
 * are on), inset by the left and right padding.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * Line thickness in pixels, never below 1.
     */
    private int height;
    private int paddingLeft, paddingRight;
    private boolean drawTop, drawBottom, drawLeft, drawRight;

    private RecyclerViewItemDecoration() {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // onDrawOver runs after the children draw, which keeps the lines visible over cell
        // backgrounds.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = child.getLeft(), top = child.getTop(), right = child.getRight(), bottom = child.getBottom();
            // Top and bottom lines are shortened by the side padding: a 480 px cell with padding
            // 16 on each side gets a line from 16 to 464. Left and right lines always run the full
            // cell height.
            if (drawTop) c.drawRect(left + paddingLeft, top, right - paddingRight, top + height, paint);
            if (drawBottom) c.drawRect(left + paddingLeft, bottom - height, right - paddingRight, bottom, paint);
            if (drawLeft) c.drawRect(left, top, left + height, bottom, paint);
            if (drawRight) c.drawRect(right - height, top, right, bottom, paint);
        }
    }

    public static class Builder {
        /**
         * build() hands back this one instance, so setters called after build still change a
         * decoration that is already in use.
         */
        private final RecyclerViewItemDecoration decoration = new RecyclerViewItemDecoration();

        public Builder(Context context) {
            decoration.height = 1;
        }

        public Builder setColor(int color) {
            decoration.paint.setColor(color);
            return this;
        }

        public Builder setHeight(int px) {
            // Values below 1 become 1, so setHeight(0) still draws one-pixel lines.
            decoration.height = Math.max(1, px);
            return this;
        }

        public Builder setPaddingLeft(int px) {
            decoration.paddingLeft = px;
            return this;
        }

        public Builder setPaddingRight(int px) {
            decoration.paddingRight = px;
            return this;
        }

        public Builder setDrawTop(boolean draw) {
            decoration.drawTop = draw;
            return this;
        }

        public Builder setDrawBottom(boolean draw) {
            decoration.drawBottom = draw;
            return this;
        }

        public Builder setDrawLeft(boolean draw) {
            decoration.drawLeft = draw;
            return this;
        }

        public Builder setDrawRight(boolean draw) {
            decoration.drawRight = draw;
            return this;
        }

        public RecyclerViewItemDecoration build() {
            return decoration;
        }
    }
}
