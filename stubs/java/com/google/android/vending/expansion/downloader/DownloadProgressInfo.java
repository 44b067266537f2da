// Stand-in for the APK Expansion downloader library, not the real one: the progress pair the
// client callback reads. Nothing downloads here, so only a caller of onDownloadProgress makes one.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Total bytes. */
    public long a;
    /** Bytes so far. */
    public long b;

    public DownloadProgressInfo(long total, long soFar) {
        this.a = total;
        this.b = soFar;
    }
}
