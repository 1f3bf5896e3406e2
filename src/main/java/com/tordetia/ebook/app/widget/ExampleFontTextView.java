package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.tordetia.ebook.app.ui.book.ReaderSettings;

/**
 * The sample text of the font screen, shown at the reader's font size and in the reader's colours
 * so the chosen typeface looks as it will on a page.
 */
public class ExampleFontTextView extends TextView {

    public ExampleFontTextView(Context context) {
        super(context);
        applyReaderLook();
    }

    public ExampleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyReaderLook();
    }

    public ExampleFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyReaderLook();
    }

    private void applyReaderLook() {
        if (isInEditMode()) {
            return;
        }
        ReaderSettings settings = ReaderSettings.getInstance();
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, settings.getFontSize());
        setTextColor(settings.getTextColor());
        setBackgroundColor(settings.getBackgroundColor());
    }
}
