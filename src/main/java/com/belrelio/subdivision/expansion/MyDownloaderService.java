/*
 * Extends the expansion library's DownloaderService by overriding the values its base class asks
 * for: a string from Helper.get(), the salt array, and the name of MyAlarmReceiver as the alarm
 * receiver class.
 */
package com.belrelio.subdivision.expansion;

import com.belrelio.subdivision.Helper;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class MyDownloaderService extends DownloaderService {
    public static final byte[] salt = new byte[] {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    @Override
    public String a() {
        return Helper.get();
    }

    @Override
    public byte[] getSALT() {
        return salt;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return MyAlarmReceiver.class.getName();
    }
}
