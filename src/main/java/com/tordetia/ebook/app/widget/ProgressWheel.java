/*
 * Spinner view that draws a 270-degree stroked arc whose start angle comes from the uptime clock.
 * While visible it requests the next animation frame on each draw, so it turns without a separate
 * animator.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round busy indicator: an arc that turns while the view is shown.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF3498DB);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // It asks for a 28 dp square; resolveSize lets an exact spec, or a smaller at-most spec,
        // win.
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by a full stroke width keeps the round-capped stroke, which is centred on the
        // arc line, inside the view. Example: an 84 px view with a 9 px stroke gets a centred 66
        // px square.
        float inset = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        // One turn a second.
        float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
        canvas.drawArc(bounds, start, 270, false, paint);
        // Each draw schedules the next one only while the view is visible, so the loop ends once
        // it is hidden.
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
