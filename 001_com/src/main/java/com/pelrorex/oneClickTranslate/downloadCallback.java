/*
 * Callback contract for reporting download progress, completion and failure.
 */
package com.pelrorex.oneClickTranslate;

public interface downloadCallback {
    public void onProgress(double progress);
    public void onDownloadCompletion();
    public void onDownloadError(Throwable e);
}
