package com.tordetia.ebook.app.net.manager;

import android.content.Context;

import com.tordetia.ebook.app.app.AppContext;

import java.io.File;

/**
 * The app's working directories, under the app's external files directory (internal files when
 * there is no external storage). Each is created when asked for.
 */
public class PathManager {

    private static PathManager instance;

    public static synchronized PathManager getInstance() {
        if (instance == null) {
            instance = new PathManager();
        }
        return instance;
    }

    public String getBaseDir() {
        return dir(null);
    }

    public String getDownloadDir() {
        return dir("download");
    }

    public String getPatchDir() {
        return dir("patch");
    }

    public String getExtractDir() {
        return dir("extract");
    }

    private String dir(String name) {
        Context context = AppContext.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = name == null ? base : new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
