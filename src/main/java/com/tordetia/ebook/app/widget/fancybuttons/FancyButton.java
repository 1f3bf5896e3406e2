package com.tordetia.ebook.app.widget.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Flat button with rounded corners: its text (android:text) and an optional icon
 * (android:drawableLeft) are centred. Without android:background it gets a rounded outline in
 * the text colour.
 */
public class FancyButton extends AppCompatTextView {

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        if (getBackground() == null) {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(4 * density);
            shape.setStroke((int) density, getCurrentTextColor());
            setBackground(shape);
            setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        }
    }
}
