/*
 * Hides or shows the soft keyboard through InputMethodManager.
 */
package com.tordetia.ebook.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 显示和隐藏软键盘。
 */
public class KeyboardUtils {

    public static void hideKeyboard(Activity act) {
        View focus = act.getCurrentFocus();
        // When nothing has focus, the decor view's window token is used, so the hide request still
        // targets this window.
        if (focus == null) {
            focus = act.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View v, Context ctx) {
        // The view takes focus first, because showSoftInput acts on the focused view;
        // SHOW_IMPLICIT is a request, not a forced show.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
