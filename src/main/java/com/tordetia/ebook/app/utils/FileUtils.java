/*
 * Recursive file helpers for deleting a tree, copying a file or a directory tree, summing sizes
 * and formatting a byte count for display. Copies stream through the shared copy method, and
 * failures are printed and swallowed rather than thrown.
 */
package com.tordetia.ebook.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文件和目录：删除、复制、求大小。
 */
public class FileUtils {

    /**
     * 删除文件，或连同内容删除目录。
     */
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so files go straight
        // to delete. Children are deleted first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File src, File dst) {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Only the input stream is closed here; copy closes its own output stream.
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把流的全部内容写进文件 dst；写完为 true。流由调用者关闭。
     */
    public static boolean copy(InputStream in, File dst) {
        // Opening dst truncates any existing file, and a failure part way leaves the bytes already
        // written.
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把目录 srcDir 的内容（含子目录）复制到目录 dstDir。
     */
    public static void copyFile(String srcDir, String dstDir) {
        File src = new File(srcDir);
        File dst = new File(dstDir);
        // When the source is a plain file, it is copied directly to the dst path rather than into
        // it.
        if (src.isFile()) {
            copyFile(src, dst);
            return;
        }
        dst.mkdirs();
        File[] children = src.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Each child keeps its name under dst, and subdirectories recurse with absolute paths.
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                copyFile(child.getAbsolutePath(), target.getAbsolutePath());
            } else {
                copyFile(child, target);
            }
        }
    }

    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A file adds its length; a directory sums its children recursively, and an unlistable
        // directory counts as 0.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * 大小的显示文字，如 "0B"、"12.5KB"、"3.20MB"、"1.05GB"。
     */
    public static String formatSize(long bytes) {
        // Thresholds are in bytes: 1536 gives "1.5KB" and 3355443 gives "3.20MB". Locale.US keeps
        // the decimal separator a dot.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", bytes / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.2fGB", bytes / (1024f * 1024f * 1024f));
    }
}
