/*
 * Stand-in for the bundled ad SDK's image downloader (com.xyz.mobads.sdk.imageloader.
 * AuthImageDownloader; not in the project): Universal Image Loader's downloader, with each image
 * URL passed through the app's host rewrite so that, when the stand-in server is set, images come
 * from it.
 */
package com.xyz.mobads.sdk.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tordetia.ebook.app.net.HttpClient;

import java.io.IOException;
import java.io.InputStream;

public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        return super.getStreamFromNetwork(HttpClient.redirect(imageUri), extra);
    }
}
