/*
 * Broadcast receiver that asks the expansion downloader library to start MyDownloaderService when
 * a download is still required, logging a package lookup failure instead of letting it escape
 * onReceive.
 */
package com.belrelio.subdivision.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.flaming0.df3d.Logger;

public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, MyDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("df3d_AlarmReceiver", e.getMessage());
        }
    }
}
