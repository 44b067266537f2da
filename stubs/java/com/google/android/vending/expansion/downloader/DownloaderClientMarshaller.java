// Stand-in for the APK Expansion downloader library, not the real one: starts the downloader
// service, and gives the client a stub that binds to it and turns the service's Messages into
// IDownloaderClient callbacks on the main thread. No licence answer is kept here, so a
// licence check is always required.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** The one message the client stub handles: arg1 is the service's new state. */
    public static final int MSG_STATE_CHANGED = 10;

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent alarmIntent,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(context, (PendingIntent) null, serviceClass);
    }

    private static class Stub implements IStub, Handler.Callback, ServiceConnection {
        private final IDownloaderClient client;
        private final Class<?> serviceClass;
        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
        private boolean bound;

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            this.client = client;
            this.serviceClass = serviceClass;
        }

        @Override
        public Messenger getMessenger() {
            return messenger;
        }

        @Override
        public void connect(Context context) {
            if (!bound) {
                bound = context.bindService(new Intent(context, serviceClass), this,
                        Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void disconnect(Context context) {
            if (bound) {
                bound = false;
                context.unbindService(this);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder != null) {
                client.onServiceConnected(new Messenger(binder));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != MSG_STATE_CHANGED) {
                return false;
            }
            client.onDownloadStateChanged(msg.arg1);
            return true;
        }
    }
}
