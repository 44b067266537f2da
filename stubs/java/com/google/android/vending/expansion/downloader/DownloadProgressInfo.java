// Stand-in for the APK Expansion downloader library, not the real one: the progress pair the
// client callback reads. Nothing downloads here, so only a caller of onDownloadProgress makes one.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Total bytes. */
    public long mOverallTotal;
    /** Bytes so far. */
    public long mOverallProgress;

    public DownloadProgressInfo(long total, long soFar) {
        this.mOverallTotal = total;
        this.mOverallProgress = soFar;
    }
}
