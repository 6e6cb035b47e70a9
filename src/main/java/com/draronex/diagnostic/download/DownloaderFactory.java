package com.draronex.diagnostic.download;

/**
 * Hands out a downloader for a download request. Every URL is served by a pooled
 * AdvanceOKHttpDownloader; the caller sets its parameter, action and name.
 */
public class DownloaderFactory {
    private DownloaderFactory() {
    }

    public static DownloaderBase getDownloader(String url) {
        return AdvanceOKHttpDownloader.newInstance(null, null);
    }
}
