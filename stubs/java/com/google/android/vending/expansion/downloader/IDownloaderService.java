// Stand-in for the APK Expansion downloader library, not the real one: the requests a client
// sends to the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);

    void requestContinueDownload();

    void requestPauseDownload();
}
