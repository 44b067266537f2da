// Stand-in for the APK Expansion downloader library, not the real one: the requests a client
// sends to the service. f_() asks it to continue, e_() to pause.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);

    void f_();

    void e_();
}
