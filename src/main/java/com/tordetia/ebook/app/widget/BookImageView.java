/*
 * Cover image view that crops its picture to fill the view and, when only its width is fixed,
 * sizes itself to a 3:4 portrait shape.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Book cover image. When the layout fixes only the width, the height follows the cover ratio
 * 3:4.
 */
public class BookImageView extends ImageView {

    public BookImageView(Context context) {
        this(context, null);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer math: a 300 px width gives a 400 px height, and 301 gives 401. Any other
            // pair of modes uses ImageView's own measuring.
            setMeasuredDimension(width, width * 4 / 3);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
