/*
 * Draws five stars from one precomputed star path and fills each from the left by how much of the
 * mark falls on it. setStarMark rounds to the nearest half. A touch maps the finger position to a
 * half or whole star and notifies the listener only when the mark changes.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five-star rating, 0 to 5 in half-star steps. A touch sets the mark and tells the
 * OnStarChangeListener, unless setOpenStar(false) made it display only.
 */
public class StarBar extends View {
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final int starSize;
    private final int spacing;
    /**
     * Always a multiple of 0.5 in 0 to 5, whether it is set through setStarMark or by touch.
     */
    private float starMark;
    private boolean editable = true;
    private OnStarChangeListener listener;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        starSize = (int) (22 * density);
        spacing = (int) (6 * density);
        emptyPaint.setColor(0xFFDDDDDD);
        fullPaint.setColor(0xFFFFB400);
        // A five-pointed star in a starSize square.
        float r = starSize / 2f, inner = r * 0.4f;
        for (int i = 0; i < 10; i++) {
            // The ten points alternate outer and inner radius, 36 degrees apart, starting straight
            // up at minus 90 degrees. Each point is offset by r so the star sits in the square.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = i % 2 == 0 ? r : inner;
            float x = r + (float) (radius * Math.cos(angle)), y = r + (float) (radius * Math.sin(angle));
            if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
    }

    public void setOpenStar(boolean editable) {
        this.editable = editable;
    }

    public void setStarMark(float mark) {
        // Doubling, rounding and halving snaps to halves: 3.3 gives 7 / 2 = 3.5 and 3.2 gives 6 /
        // 2 = 3.0. The result is then clamped to 0 to 5.
        starMark = Math.max(0, Math.min(5, Math.round(mark * 2) / 2f));
        invalidate();
    }

    public float getStarMark() {
        return starMark;
    }

    public void setOnStarChangeListener(OnStarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fits five stars and four gaps: at density 2 that is 44 * 5 + 12 * 4 = 268 px,
        // plus padding.
        setMeasuredDimension(resolveSize(starSize * 5 + spacing * 4 + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(starSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 5; i++) {
            canvas.save();
            canvas.translate(getPaddingLeft() + i * (starSize + spacing), getPaddingTop());
            canvas.drawPath(star, emptyPaint);
            // Star i gets the mark minus i, clamped to 0 to 1. A mark of 3.5 fills stars 0 to 2,
            // half of star 3 and none of star 4.
            float part = Math.max(0, Math.min(1, starMark - i));
            if (part > 0) {
                // Clipping to the left part of the star's square, inside save and restore, gives
                // the partial fill over the grey star.
                canvas.clipRect(0, 0, starSize * part, starSize);
                canvas.drawPath(star, fullPaint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A display-only bar leaves the touch to View's default handling.
        if (!editable) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float x = event.getX() - getPaddingLeft();
            // Each star plus its gap is one slot. At density 2 a slot is 56 px: x = 70 gives index
            // 1 and 14 px into the star, so 1.5; x = 110 gives index 1 and 54 px in, inside the
            // gap, so 2.
            int index = (int) (x / (starSize + spacing));
            float inStar = x - index * (starSize + spacing);
            // A touch at or left of the padding edge gives 0, and the cap at 5 covers touches past
            // the last star.
            float mark = x <= 0 ? 0 : index + (inStar <= starSize / 2f ? 0.5f : 1f);
            mark = Math.min(5, mark);
            if (mark != starMark) {
                starMark = mark;
                invalidate();
                if (listener != null) listener.onStarChange(mark);
            }
        }
        // Returning true for the down event keeps the gesture, so MOVE events follow and dragging
        // keeps updating the mark.
        return true;
    }

    public interface OnStarChangeListener {
        void onStarChange(float mark);
    }
}
