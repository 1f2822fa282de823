/*
 * Turns a URL, title and description into a request queued with the system download service.
 */
package com.vimedia.core.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/** Hands downloads to the system DownloadManager. */
public class ApkDownloader {
    /**
     * Made lazily and shared; getInstance is synchronized so two threads cannot both create it.
     */
    private static ApkDownloader instance;
    private Context context;

    public static synchronized ApkDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new ApkDownloader();
        }
        // Replaced on every call with the application Context, so the singleton holds no Activity
        // and the last caller's context is the one used.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void download(Builder builder) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(builder.url))
                .setTitle(builder.title)
                .setDescription(builder.desc);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * The url is fixed at construction; title and description stay null unless set.
     */
    public static class Builder {
        final String url;
        String title;
        String desc;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }
    }
}
