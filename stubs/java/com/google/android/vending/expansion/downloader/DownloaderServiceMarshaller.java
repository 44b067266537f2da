// Stand-in for the APK Expansion downloader library, not the real one: turns the
// IDownloaderService calls into Messages sent to the service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    /** Message ids the service handles. */
    public static final int MSG_SET_DOWNLOAD_FLAGS = 1;  // arg1 = flags
    public static final int MSG_CLIENT_UPDATED = 2;      // replyTo = the client's Messenger
    public static final int MSG_CONTINUE = 3;
    public static final int MSG_PAUSE = 4;

    public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
        return new Proxy(serviceMessenger);
    }

    private static class Proxy implements IDownloaderService {
        private final Messenger service;

        Proxy(Messenger service) {
            this.service = service;
        }

        private void send(int what, int arg1, Messenger replyTo) {
            Message msg = Message.obtain(null, what, arg1, 0);
            msg.replyTo = replyTo;
            try {
                service.send(msg);
            } catch (RemoteException e) {
                // the service is gone; nothing to tell it
            }
        }

        @Override
        public void setDownloadFlags(int flags) {
            send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            send(MSG_CLIENT_UPDATED, 0, clientMessenger);
        }

        @Override
        public void requestContinueDownload() {
            send(MSG_CONTINUE, 0, null);
        }

        @Override
        public void requestPauseDownload() {
            send(MSG_PAUSE, 0, null);
        }
    }
}
