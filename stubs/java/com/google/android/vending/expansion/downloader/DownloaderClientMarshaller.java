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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Message ids the client stub handles. */
    public static final int MSG_STATE_CHANGED = 10;      // arg1 = new state
    public static final int MSG_PROGRESS = 11;           // data: KEY_TOTAL, KEY_SO_FAR
    public static final int MSG_SERVICE_CONNECTED = 12;  // replyTo = the service's Messenger
    public static final String KEY_TOTAL = "total";
    public static final String KEY_SO_FAR = "soFar";

    private static final String EXTRA_PENDING_INTENT = "pendingIntent";
    private static final String EXTRA_ALARM_INTENT = "alarmIntent";

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        return new Stub(client, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent alarmIntent,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_ALARM_INTENT, alarmIntent);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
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
        public void a(Context context) {
            if (!bound) {
                bound = context.bindService(new Intent(context, serviceClass), this,
                        Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void b(Context context) {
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
            switch (msg.what) {
                case MSG_STATE_CHANGED:
                    client.onDownloadStateChanged(msg.arg1);
                    return true;
                case MSG_PROGRESS:
                    Bundle data = msg.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(
                            data.getLong(KEY_TOTAL), data.getLong(KEY_SO_FAR)));
                    return true;
                case MSG_SERVICE_CONNECTED:
                    if (msg.replyTo != null) {
                        client.onServiceConnected(msg.replyTo);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
