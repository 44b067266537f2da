// Stand-in for the APK Expansion downloader library, not the real one: the client-side stub.
// connect(Context) binds to the downloader service, disconnect(Context) unbinds.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
