/*
 * Stand-in for the bundled ad SDK's round skip button with countdown
 * (com.xyz.mobads.sdk.ui.view.BqProgressbar; not in the project). It draws a filled circle, a
 * ring that fills over the countdown time and a label; when the time is over, or when it is
 * tapped (skip), it calls onFinish once.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.xyz.mobads.sdk.listener.OnFinishProgressListener;

public class BqProgressbar extends View implements View.OnClickListener {

    private static final long FRAME_MS = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int outLineColor = Color.TRANSPARENT;
    private int inCircleColor = Color.GRAY;
    private int progressColor = Color.RED;
    private int progressLineWidth = 3;
    private int textColor = Color.WHITE;
    private float textSizePx;
    private String text = "";
    private long timeMillis;
    private long startTime;
    private boolean running;
    private OnFinishProgressListener finishProgressListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            if (SystemClock.uptimeMillis() - startTime >= timeMillis) {
                finish();
            } else {
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public BqProgressbar(Context context) {
        this(context, null);
    }

    public BqProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        setOnClickListener(this);
    }

    public void setOutLineColor(int color) {
        outLineColor = color;
    }

    public void setInCircleColor(int color) {
        inCircleColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setProgressLineWidth(int width) {
        progressLineWidth = width;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Size in sp.
     */
    public void setTextSize(float size) {
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setFinishProgressListener(OnFinishProgressListener listener) {
        this.finishProgressListener = listener;
    }

    /**
     * Starts the countdown from the beginning.
     */
    public void reStart() {
        removeCallbacks(tick);
        startTime = SystemClock.uptimeMillis();
        running = true;
        post(tick);
    }

    private void finish() {
        if (!running) return;
        running = false;
        removeCallbacks(tick);
        invalidate();
        if (finishProgressListener != null) finishProgressListener.onFinish();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - progressLineWidth;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressLineWidth);
        paint.setColor(outLineColor);
        canvas.drawCircle(cx, cy, radius, paint);
        float done = timeMillis <= 0 || !running ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) timeMillis);
        paint.setColor(progressColor);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, -90, 360 * done, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSizePx);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
