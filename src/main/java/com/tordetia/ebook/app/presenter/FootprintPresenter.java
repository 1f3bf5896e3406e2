/*
 * Reads the stored Footprint rows, newest readTime first, and passes them to the FootprintView;
 * clearing deletes every row.
 */
package com.tordetia.ebook.app.presenter;

import com.tordetia.ebook.app.bean.Footprint;
import com.tordetia.ebook.app.contract.FootprintView;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 阅读足迹：读书时写下的 Footprint 行，最近读的在前；可全部清除。
 */
public class FootprintPresenter {
    private FootprintView view;

    public FootprintPresenter(FootprintView view) {
        this.view = view;
    }

    public void loadData() {
        List<Footprint> footprints = DataSupport.order("readTime desc").find(Footprint.class);
        view.showFootprints(footprints);
    }

    /**
     * Clearing does not call the view, so the caller must reload or empty the shown list itself.
     */
    public void clearFootprints() {
        DataSupport.deleteAll(Footprint.class);
    }
}
