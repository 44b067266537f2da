// Stand-in for the APK Expansion downloader library, not the real one: a service that asks
// the licence server before any download. The licence server's stand-in below always refuses,
// so the state becomes "failed: unlicensed", clients are told so, and one retry alarm is set
// for the receiver getAlarmReceiverClassName() names. Nothing here downloads anything.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
    private static final long RETRY_DELAY_MS = 30 * 1000L;

    private final List<Messenger> clients = new ArrayList<Messenger>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return handleRequest(msg);
                }
            }));
    private int state = IDownloaderClient.STATE_IDLE;
    private int downloadFlags;

    /** The licence key. */
    public abstract String a();

    public abstract byte[] getSALT();

    /** Class name of the alarm receiver that is woken to retry. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    private boolean handleRequest(Message msg) {
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                downloadFlags = msg.arg1;
                return true;
            case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                if (msg.replyTo != null) {
                    if (!clients.contains(msg.replyTo)) {
                        clients.add(msg.replyTo);
                    }
                    sendState(msg.replyTo);
                }
                return true;
            case DownloaderServiceMarshaller.MSG_CONTINUE:
                checkLicence();
                return true;
            case DownloaderServiceMarshaller.MSG_PAUSE:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                return true;
            default:
                return false;
        }
    }

    /** Asks the licence server; on its refusal reports "unlicensed" and sets one retry alarm. */
    private void checkLicence() {
        if (!LicenceServerStandIn.allows(getPackageName(), a(), getSALT())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        PendingIntent retry = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, retry);
    }

    private void setState(int newState) {
        state = newState;
        for (Messenger client : new ArrayList<Messenger>(clients)) {
            sendState(client);
        }
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }

    /**
     * STAND-IN for the licence server: it never grants a licence, whatever key and salt it is
     * given. There is no real server, no made-up key and no way around it.
     */
    private static class LicenceServerStandIn {
        static boolean allows(String packageName, String key, byte[] salt) {
            return false;
        }
    }
}
