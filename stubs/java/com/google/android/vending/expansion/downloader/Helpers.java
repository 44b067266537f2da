// Stand-in for the APK Expansion downloader library, not the real one: only the file-name,
// path, size and permission helpers the game calls, worked out from those calls.
package com.google.android.vending.expansion.downloader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    public static final int FS_CANNOT_READ = 2;

    /** "main.<versionCode>.<package>.obb", or "patch." in front when not main. */
    public static String getExpansionAPKFileName(Context context, boolean main, int versionCode) {
        return (main ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** Full path of the file in <external storage>/Android/obb/<package>/. */
    public static String generateSaveFileName(Context context, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android" + File.separator + "obb" + File.separator + context.getPackageName());
        return new File(dir, fileName).getPath();
    }

    /** True when the file is there with exactly fileSize bytes; a wrong size is deleted if asked. */
    public static boolean doesFileExist(Context context, String fileName, long fileSize,
            boolean deleteOnMismatch) {
        File file = new File(generateSaveFileName(context, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteOnMismatch) {
            file.delete();
        }
        return false;
    }

    /** 0 missing, 1 readable, 2 there but unreadable. */
    public static int getFileStatus(Context context, String fileName) {
        File file = new File(generateSaveFileName(context, fileName));
        if (!file.exists()) {
            return 0;
        }
        return file.canRead() ? 1 : FS_CANNOT_READ;
    }

    public static boolean canWriteOBBFile(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** "x.xxMB / y.yyMB" (bytes / 1048576, two decimals, always a '.' point). */
    public static String getDownloadProgressString(long progress, long total) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", progress / 1048576.0, total / 1048576.0);
    }
}
