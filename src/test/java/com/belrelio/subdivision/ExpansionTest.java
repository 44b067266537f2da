/*
 * Exercises the expansion (OBB) file path of the game. It covers opening a zip placed at the OBB
 * path when the game starts and serving its entries by name, and closing asset streams. It also
 * covers the storage-permission and download flow and what it reports to native, the downloader
 * helper's progress and completion reports, and the retry alarm that restarts the download
 * service. The tests share static state through GameActivity's private expansionFile field and a
 * file on external storage, and the teardown resets both. Native calls are read back and cleared
 * through Game.heard and Game.forget.
 */
package com.belrelio.subdivision;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.belrelio.subdivision.expansion.MyAlarmReceiver;
import com.belrelio.subdivision.expansion.MyAssetDownloaderHelper;
import com.belrelio.subdivision.expansion.MyDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    /**
     * Order matters: answer pairs each grant result with the permission at the same position here.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by placeObb, so the teardown deletes a file only when this test made one.
     */
    private File obb;

    /**
     * The expansion file is held in a static field that outlives each activity, so it is cleared
     * here or the next test would still read this test's zip.
     */
    @After
    public void dropTheObb() throws Exception {
        if (obb != null) {
            obb.delete();
        }
        useExpansionFile(null);
    }

    /**
     * Writes the private static field by reflection; the null receiver works because the field is
     * static, and renaming the field makes this throw NoSuchFieldException.
     */
    private static void useExpansionFile(ZipResourceFile obbFile) throws Exception {
        Field file = GameActivity.class.getDeclaredField("expansionFile");
        file.setAccessible(true);
        file.set(null, obbFile);
    }

    /**
     * Puts a sparse OBB of Constants.expansionFileSize bytes in place, whose tail is a zip of one
     * entry.
     */
    private void placeObb(String entry, byte[] data) throws Exception {
        // The zip is built in memory first so its length is known before choosing where to write
        // it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
        obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.belrelio.subdivision/main.7158.com.belrelio.subdivision.obb");
        obb.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // setLength gives the file the exact size the game expects; Java leaves the contents
            // of the extended part undefined, and only the tail is written.
            file.setLength(Constants.expansionFileSize);
            // Puts the zip's last byte at the file's last byte: a 150-byte zip is written from
            // offset expansionFileSize - 150.
            file.seek(Constants.expansionFileSize - zip.size());
            file.write(zip.toByteArray());
        }
    }

    /** Answers the storage request as Android does, which also lets the activity ask again. */
    private static void answer(GameActivity game, int... grants) {
        // grants[i] is the result for STORAGE[i]; request code 1 is the one the download flow
        // uses, as checked below.
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // Routes the answer through Activity's own permission-result dispatch, so it reaches
        // onRequestPermissionsResult as a real answer would.
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, result);
    }

    @Test
    public void obbInPlaceIsOpenedAtStartAndMadeReadyByTheFlow() throws Exception {
        // The zip holds only levels/1.txt, so asking for levels/2.txt must give null.
        placeObb("levels/1.txt", "first level".getBytes());
        Game.start();
        assertTrue(Game.heard().contains("nativeSetAssetDownloadRequired(false)"));
        assertArrayEquals("first level".getBytes(), GameServices.getFileDataFromExpansionFile("levels/1.txt"));
        assertNull(GameServices.getFileDataFromExpansionFile("levels/2.txt"));

        // await polls because the flow may report from another thread, and it clears the log once
        // it finds the call, so the empty list below means nothing came after the ready notice.
        Game.forget();
        GameServices.startExpansionFilesDownloadFlow();
        assertEquals("nativeNotifyOBBReady()", Game.await("nativeNotifyOBBReady"));
        assertEquals(Collections.emptyList(), Game.heard());
        // The zip opened at start is still served after the flow has run.
        assertArrayEquals("first level".getBytes(), GameServices.getFileDataFromExpansionFile("levels/1.txt"));
    }

    @Test
    public void readingAnAssetClosesItsStreamWhetherTheReadEndsOrFails() throws Exception {
        Game.start();
        final List<String> closed = new ArrayList<>();
        // The mock's second stream throws on its first read, so one entry reads cleanly and the
        // other fails partway.
        ZipResourceFile obbFile = Mockito.mock(ZipResourceFile.class);
        Mockito.when(obbFile.getInputStream("levels/1.txt")).thenReturn(new ByteArrayInputStream("first level".getBytes()) {
            @Override public void close() { closed.add("levels/1.txt"); }
        });
        Mockito.when(obbFile.getInputStream("levels/2.txt")).thenReturn(new InputStream() {
            @Override public int read() throws IOException { throw new IOException("storage removed"); }
            @Override public void close() { closed.add("levels/2.txt"); }
        });
        // Set after Game.start so the reads below go to this mock.
        useExpansionFile(obbFile);
        assertArrayEquals("first level".getBytes(), GameServices.getFileDataFromExpansionFile("levels/1.txt"));
        assertNull(GameServices.getFileDataFromExpansionFile("levels/2.txt"));
        // Both streams are closed, in the order they were read, including the one whose read
        // failed.
        assertEquals(Arrays.asList("levels/1.txt", "levels/2.txt"), closed);
    }

    @Test
    public void downloadFlowAsksForStorageThenTellsNativeTheRefusedLicence() {
        GameActivity game = Game.start();
        Game.forget();
        GameServices.startExpansionFilesDownloadFlow();
        // With no OBB in place, the flow first asks for both storage permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // One denied permission out of two is enough for native to hear a denial.
        answer(game, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(Arrays.asList("nativePermissionsDenied()"), Game.heard());

        Game.forget();
        // Two requests with a single answer produce two denial reports.
        GameServices.requestPermissions();
        GameServices.requestPermissions();
        answer(game, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals(Arrays.asList("nativePermissionsDenied()", "nativePermissionsDenied()"), Game.heard());

        Game.forget();
        // Once the rationale flag is set, the flow reports that a rationale should be shown, and
        // no new request is checked for here.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        GameServices.startExpansionFilesDownloadFlow();
        assertEquals(Arrays.asList("nativeShowPermissionRationale()"), Game.heard());

        Game.forget();
        // The service is created and its binder registered so that binding to MyDownloaderService
        // from the app connects to this instance.
        ServiceController<MyDownloaderService> service = Robolectric.buildService(MyDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyDownloaderService.class),
                service.get().onBind(new Intent(app, MyDownloaderService.class)));
        GameServices.requestPermissions();
        assertNotSame(request, shadowOf(game).getLastRequestedPermission());
        // Granted at app level too, so permission checks made after the answer also pass.
        shadowOf(app).grantPermissions(STORAGE);
        answer(game, PERMISSION_GRANTED, PERMISSION_GRANTED);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("nativeNotifyStateUpdated(1, false)"), Game.heard());

        Game.forget();
        // Running the queued start command makes native hear getInitial() followed by the new
        // state.
        service.withIntent(started).startCommand(0, 1);
        assertEquals(Arrays.asList("getInitial()", "nativeNotifyStateUpdated(15, true)"), Game.heard());
        Game.forget();
        // A retry gives the same two reports as the first run.
        GameServices.retryAssetDownload();
        assertEquals(Arrays.asList("getInitial()", "nativeNotifyStateUpdated(15, true)"), Game.heard());
    }

    @Test
    public void downloaderProgressAndCompletionReachNative() {
        GameActivity game = Game.start();
        MyAssetDownloaderHelper helper = new MyAssetDownloaderHelper(game, game);
        Game.forget();
        // Total 3 and progress 1 give 33% and the fraction 0.333; three bytes round to 0.00MB.
        helper.onDownloadProgress(new DownloadProgressInfo(3, 1));
        // The same state arrives twice, yet native hears the ready notice only once.
        helper.onDownloadStateChanged(5);
        helper.onDownloadStateChanged(5);
        assertEquals(Arrays.asList("nativeNotifyProgress(33% (0.00MB / 0.00MB), 0.333)", "nativeNotifyOBBReady()"),
                Game.heard());
    }

    @Test
    public void retryAlarmStartsTheDownloadServiceAgain() {
        // One start of the service in the test environment leaves a retry alarm scheduled.
        Robolectric.buildService(MyDownloaderService.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent retry = shadowOf(alarms).getNextScheduledAlarm().operation;
        Intent wake = shadowOf(retry).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), wake.getComponent().getClassName());
        // The receiver is called directly with the alarm's saved intent instead of waiting for the
        // alarm to fire.
        new MyAlarmReceiver().onReceive(app, wake);
        assertEquals(new ComponentName(app, MyDownloaderService.class), shadowOf(app).getNextStartedService().getComponent());
    }
}
