package com.tordetia.ebook.app.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip extraction for the bundled book archives and the read-aloud plugin.
 */
public class ZipUtils {

    public static boolean unzip(String zipPath, String destDir) {
        return unzip(new File(zipPath), new File(destDir));
    }

    /**
     * Extracts every entry under destDir, keeping the folders of the archive. Returns false when
     * the archive cannot be read.
     */
    public static boolean unzip(File zip, File destDir) {
        ZipInputStream in = null;
        try {
            destDir.mkdirs();
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The folder an archive is extracted into: its file name without the extension, so
     * "BaiduPlugin.zip" gives "BaiduPlugin".
     */
    public static String getFolderName(File zip) {
        String name = zip.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
