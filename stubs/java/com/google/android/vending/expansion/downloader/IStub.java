// Stand-in for the APK Expansion downloader library, not the real one: the client-side stub.
// a(Context) binds to the downloader service, b(Context) unbinds.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void a(Context context);

    void b(Context context);
}
