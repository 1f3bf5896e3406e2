package com.tordetia.ebook.app.utils;

import com.tordetia.ebook.app.net.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous file reads and downloads, for worker threads.
 */
public class FileDownloader {

    public static byte[] readBytes(String path) throws Exception {
        InputStream in = new FileInputStream(path);
        try {
            return readBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Returns the file's text, or null when it cannot be read.
     */
    public static String readString(String path, String charset) {
        try {
            return new String(readBytes(path), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads url into dest and returns whether it succeeded; a partial file is removed. The
     * host follows the app's server setting (HttpClient.redirect).
     */
    public static boolean download(String url, File dest) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpClient.redirect(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            dest.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
