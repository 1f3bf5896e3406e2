/*
 * Draws a round close button: a filled black circle as large as the view, with a white cross inset
 * by a third of that size. The size is given in pixels by the code constructor or fixed at 22dp
 * when inflated from a layout, and measurement always reports that square size.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.xyz.mobads.sdk.util.DeviceUtils;

public class BqCloseView extends View {

    private Paint mPaint;
    private int mPadding;
    private int mSize;

    public BqCloseView(Context context, int size) {
        super(context);
        mSize = size;
        init();
    }
    /**
     * From a layout the button takes the 22dp size the ad views use.
     */
    public BqCloseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSize = DeviceUtils.dpToPxInt(context, 22);
        init();
    }

    private void init() {
        // A 66-pixel button gets 22 pixels of padding, so each stroke of the cross runs from 22 to
        // 44.
        mPadding = mSize / 3;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width and height constraints are ignored.
        setMeasuredDimension(mSize, mSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.BLACK);
        canvas.drawCircle(mSize / 2, mSize / 2, mSize / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(DeviceUtils.dpToPx(getContext(), 2.0F));
        canvas.drawLine(mPadding, mPadding, mSize - mPadding, mSize - mPadding, mPaint);
        canvas.drawLine(mSize - mPadding, mPadding, mPadding, mSize - mPadding, mPaint);
    }
}
