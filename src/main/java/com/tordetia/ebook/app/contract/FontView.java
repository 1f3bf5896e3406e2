/*
 * Callback that redraws the font list from a list of ReadFont, plus a Context.
 */
package com.tordetia.ebook.app.contract;

import android.content.Context;

import com.tordetia.ebook.app.bean.ReadFont;

import java.util.List;

public interface FontView {
    void refreshFontsView(List<ReadFont> fonts);
    Context getContext();
}
