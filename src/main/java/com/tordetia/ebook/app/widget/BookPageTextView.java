/*
 * Draws a "page/pages" counter in the reader's text colour. setPage stores the two numbers and
 * requests a redraw, and onDraw centres the text vertically between the paddings and aligns it to
 * the right padding edge.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tordetia.ebook.app.ui.book.ReaderSettings;
import com.tordetia.ebook.app.utils.DensityUtils;

/**
 * The page number at the foot of a reader page, "page/pages", right-aligned in the area above
 * the bottom padding (which the reader leaves free for an ad).
 */
public class BookPageTextView extends View {

    private int readPage;
    private int allPage;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BookPageTextView(Context context) {
        super(context);
    }

    public BookPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookPageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPage(int readPage, int allPage) {
        this.readPage = readPage;
        this.allPage = allPage;
        invalidate();
    }

    public String getPageText() {
        // With a total of 0 or less the text is empty, and onDraw then draws nothing.
        return allPage > 0 ? readPage + "/" + allPage : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getPageText();
        if (text.length() == 0) {
            return;
        }
        // Size and colour are set on every draw, so a changed ReaderSettings colour shows on the
        // next redraw without a setter.
        paint.setTextSize(DensityUtils.dp2px(12));
        paint.setColor(ReaderSettings.getInstance().getTextColor());
        float areaBottom = getHeight() - getPaddingBottom();
        float areaTop = getPaddingTop();
        // Ascent is negative and descent positive, so subtracting their half-sum puts the text's
        // visual middle on the area's centre line.
        float baseline = (areaTop + areaBottom) / 2 - (paint.descent() + paint.ascent()) / 2;
        // The start x is the right edge minus the text width, so "12/340" ends flush with the
        // right padding.
        float x = getWidth() - getPaddingRight() - paint.measureText(text);
        canvas.drawText(text, x, baseline, paint);
    }
}
