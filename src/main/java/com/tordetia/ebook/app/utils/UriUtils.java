/*
 * Turns a file or content Uri into a local path. A file Uri gives its own path. A content Uri
 * first tries the provider's DATA column; otherwise its bytes are copied into the download
 * directory under a display name. Returns null when none of this works.
 */
package com.tordetia.ebook.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.tordetia.ebook.app.net.manager.PathManager;

import java.io.File;
import java.io.InputStream;

/**
 * 把 file:// 或 content:// 的 Uri（"用其他应用打开"）转成文件路径。提供方不给路径时（Android 7 起
 * 的常见情形），把内容复制到下载目录，以 Uri 的显示名为文件名。
 */
public class UriUtils {

    public static String getPathFromUri(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            // The last path segment is the fallback name when the provider gives no DISPLAY_NAME.
            String name = uri.getLastPathSegment();
            try {
                cursor = ctx.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0 && !TextUtils.isEmpty(cursor.getString(index))) {
                        return cursor.getString(index);
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && !TextUtils.isEmpty(cursor.getString(nameIndex))) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // getName strips any directories from the name, so "a/b.txt" is written as "b.txt"; a
            // null name becomes a file named "null".
            File copy = new File(PathManager.getInstance().getDownloadDir(), new File(String.valueOf(name)).getName());
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                // An existing file with the same name is overwritten, and on copy failure the
                // method returns null.
                if (FileUtils.copy(in, copy)) {
                    return copy.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
