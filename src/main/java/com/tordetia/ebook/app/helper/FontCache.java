/*
 * Tracks font downloads in a map keyed by font URL, starts each download through HttpRequests, and
 * reports each state change on EventBus. Start, cancel, error and finish all post the same
 * "cache_download_font_start" message carrying the ReadFont, whose finish and startDownload flags
 * tell listeners which state it is in. Cancel and error drop the map entry so the font can be
 * downloaded again. On success the entry stays in the map and the matching database rows are
 * marked finished.
 */
package com.tordetia.ebook.app.helper;

import android.content.ContentValues;
import android.content.Context;

import com.tordetia.ebook.app.bean.ReadFont;
import com.tordetia.ebook.app.net.manager.DownloadListener;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.utils.EventMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

public class FontCache {

    /**
     * Created lazily under a class lock on first getInstance call.
     */
    private static FontCache instance;

    /**
     * Holds fonts being downloaded or already finished in this process; cancelled or failed ones
     * are removed.
     */
    public Map<String, ReadFont> fonts = new HashMap<>();

    public static FontCache getInstance() {
        if (instance == null) {
            synchronized (FontCache.class) {
                if (instance == null) {
                    instance = new FontCache();
                }
            }
        }
        return instance;
    }

    /**
     * Listeners cannot tell events apart by action, only by the flags set on the ReadFont before
     * each post.
     */
    public void publishFontStart(ReadFont read) {
        EventMessage<ReadFont> em = new EventMessage<>();
        em.setAction("cache_download_font_start");
        em.setData(read);
        EventBus.getDefault().post(em);
    }

    /**
     * Returns null when the URL is not tracked.
     */
    public ReadFont getFont(String url) {
        return fonts.containsKey(url) ? fonts.get(url) : null;
    }

    public boolean hasFont(String url) {
        return fonts.containsKey(url);
    }

    public void cancelDownload(ReadFont read) {
        if (read != null) {
            read.setFinish(false);
            read.setStartDownload(false);
            publishFontStart(read);
            // The request is cancelled by the font URL, and the entry leaves the fonts map so the
            // download can be started again.
            HttpRequests.cancelRequests(read.getUrl());
            fonts.remove(read.getUrl());
        }
    }
    
    public void startDownload(Context context, ReadFont read) {
        if (read != null) {
            read.setFinish(false);
            read.setStartDownload(true);
            publishFontStart(read);
            
            // The entry is stored before the download starts; the callbacks find it only if the
            // tag they receive matches this URL key.
            fonts.put(read.getUrl(), read);
            
            String url = read.getUrl();
            // The file is saved under the font's name and replaces any existing file of that name.
            HttpRequests.newDownload(context).setUrl(url).setFileName(read.getFontname()).setOverwrite(true).start(new DownloadListener() {
                @Override
                public void onError(java.lang.Exception exception, java.lang.String tag) {
                    // If the font was cancelled first, the entry is already gone, so no flags
                    // change and no event is posted.
                    ReadFont rf = fonts.get(tag);
                    if (rf != null) {
                        rf.setFinish(false);
                        rf.setStartDownload(false);
                        publishFontStart(rf);
                    }
                    fonts.remove(tag);
                }

                @Override
                public void onFinish(java.io.File file, java.lang.String tag) {
                    // A download finishing after cancelDownload finds no entry, so neither an
                    // event nor a database update happens.
                    ReadFont rf = fonts.get(tag);
                    if (rf != null) {
                        rf.setFinish(true);
                        rf.setStartDownload(false);
                        publishFontStart(rf);
                        
                        ContentValues values = new ContentValues();
			            values.put("isFinish", true);
			            // Updates every stored ReadFont row whose fid matches, not only the
			            // in-memory object.
			            DataSupport.updateAll(ReadFont.class, values, "fid = ?", rf.getFid());
                    }
                }
                @Override
                public void onStart() {}
                @Override
                public void onProgress(long fileSize, long downloadbytes) {}
            });
        }
    }
}
