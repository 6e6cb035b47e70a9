package com.draronex.diagnostic.fwcom.net;

/**
 * Callback interface for download operations
 */
public interface OKHttpDownloadCallback {
    /**
     * Called when the download is completed
     *
     * @param filePath The path to the downloaded file
     */
    void onDownloadCompleted(String filePath);

    /**
     * Called to report download progress
     *
     * @param percentage Percentage of download completed (0-100)
     */
    void onDownloadProgress(int percentage);

    /**
     * Called when an error occurs during download
     *
     * @param errorMessage Description of the error
     */
    void onDownloadError(String errorMessage);

    /**
     * Check if the download should be canceled
     *
     * @return true if download should be stopped
     */
    boolean isDownloadCanceled();
}
