package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tordetia.ebook.app.adapter.ReadChapterAdapter;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.ui.book.ReaderSettings;

import java.util.List;

/**
 * Draws one page of chapter text with the ReaderSettings paints, laid out as BookPageCache cut it:
 * on a chapter's first page the title, in the space the pagination reserved for it, then the
 * page's lines. A full page's lines are drawn a little closer so the last one fits. Once laid out,
 * the free height under the text is handed to the ad placement listener, if any.
 */
public class BookContentTextView extends View {

    private BookChapter chapter;
    private String chapterName;
    private ReadChapterAdapter.AdPlacementListener listener;
    private boolean adPlaced;

    public BookContentTextView(Context context) {
        super(context);
    }

    public BookContentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContent(BookChapter chapter, String chapterName, ReadChapterAdapter.AdPlacementListener l) {
        this.chapter = chapter;
        this.chapterName = chapterName;
        this.listener = l;
        this.adPlaced = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chapter == null) {
            return;
        }
        List<?> lines = chapter.getValues();
        if (lines == null || (lines.size() > 0 && "LOAD_FAILED".equals(String.valueOf(lines.get(0))))) {
            return;
        }
        ReaderSettings settings = ReaderSettings.getInstance();
        Paint contentPaint = settings.getContentPaint();
        Paint titlePaint = settings.getTitlePaint();
        float lineHeight = contentPaint.getTextSize() + settings.getLineSpacing();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float y = getPaddingTop();

        if (chapter.getReadPage() == 1) {
            // Same reservation as BookPageCache: three line heights plus one per title line.
            float reserved = 3 * lineHeight;
            float titleY = y + lineHeight * 1.5f;
            String title = chapterName == null ? "" : chapterName;
            while (title.length() > 0) {
                int count = Math.max(1, titlePaint.breakText(title, true, width, null));
                canvas.drawText(title.substring(0, count), left, titleY, titlePaint);
                title = title.substring(count);
                titleY += lineHeight;
                reserved += lineHeight;
            }
            y += reserved;
        }

        float advance = lineHeight;
        float needed = y - getPaddingTop() + lines.size() * lineHeight;
        if (needed > height && lines.size() > 0) {
            advance -= (needed - height) / lines.size();
        }
        for (Object line : lines) {
            y += advance;
            canvas.drawText(String.valueOf(line), left, y - settings.getLineSpacing(), contentPaint);
        }

        if (listener != null && !adPlaced) {
            adPlaced = true;
            final float used = y;
            final float free = getHeight() - getPaddingBottom() - y;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlaceAd(used, free, chapter);
                    }
                }
            });
        }
    }
}
