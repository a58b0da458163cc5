/*
 * Opens each image connection through the base UrlConnectionDownloader, then sets every entry of
 * the application server's common headers on it as a request property.
 */
package com.quadelin.student.utils;

import android.content.Context;
import android.net.Uri;

import com.quadelin.student.DojoApplication;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Picasso downloader that adds the server's common headers to each request.
 */
public class DojoHttpDownloader extends UrlConnectionDownloader {

    public DojoHttpDownloader(Context context) {
        super(context);
    }

    @Override protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = super.openConnection(uri);

        // The headers are read again on every request, so later changes apply to later downloads;
        // the application instance and its server must already exist.
        Map<String, String> headersMap = DojoApplication.getInstance().getServer().getCommonHeaders();
        for (String headerName : headersMap.keySet()) {
            // setRequestProperty replaces any header with the same name already set on the
            // connection.
            connection.setRequestProperty(headerName, headersMap.get(headerName));
        }

        return connection;
    }
}
