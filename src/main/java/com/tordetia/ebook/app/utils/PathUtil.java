package com.tordetia.ebook.app.utils;

import com.tordetia.ebook.app.net.manager.PathManager;

import java.io.File;

/**
 * The chapter-cache directory: one folder per book, one file per chapter (see BookFilePath).
 * Settings measure and clear it, and logging out deletes it.
 */
public class PathUtil {

    public static String getCachePath() {
        File dir = new File(PathManager.getInstance().getBaseDir(), "BookCache");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
