// Stand-in for the APK Expansion zip library, not the real one: opens the expansion (OBB)
// file as a zip with java.util.zip.ZipFile and hands out entry streams. ZipFile finds the
// zip at the end of the file, so leading bytes before the zip are fine.
package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile zip;

    public ZipResourceFile(String path) throws IOException {
        zip = new ZipFile(path);
    }

    /** The entry's stream, or null when there is no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zip.getEntry(assetPath);
        return entry == null ? null : zip.getInputStream(entry);
    }
}
