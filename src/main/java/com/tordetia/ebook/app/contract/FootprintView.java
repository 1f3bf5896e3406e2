/*
 * Single callback that receives the list of Footprint entries to display.
 */
package com.tordetia.ebook.app.contract;

import com.tordetia.ebook.app.bean.Footprint;

import java.util.List;

public interface FootprintView {
    void showFootprints(List<Footprint> footprints);
}
