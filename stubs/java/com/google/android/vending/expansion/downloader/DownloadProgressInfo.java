// Stand-in for the APK Expansion downloader library, not the real one: the progress pair the
// client callback reads. It travels as two longs in a Message Bundle (see
// DownloaderClientMarshaller) and is rebuilt on the other side.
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
