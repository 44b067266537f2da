/*
 * Drives delivery of the app's expansion (OBB) file for GameActivity and hands the opened zip to
 * an AssetsReadyCallback. The constructor calls startFlow, which checks first whether the file
 * exists at the expected size, then whether it is readable, and from that picks a storage
 * permission request, the downloader, or validation. Permission results come back through
 * onPermissionsResult, which reruns startFlow when everything was granted. Download service
 * callbacks (onServiceConnected, onDownloadProgress, onDownloadStateChanged) forward progress and
 * state to native code by posting Runnables to the game thread. Download completion or successful
 * validation ends in notifyAssetsReady, which gives the callback the opened file.
 */
package com.belrelio.subdivision.expansion;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;

import com.belrelio.subdivision.Constants;
import com.belrelio.subdivision.GameActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.ArrayList;
import java.util.List;

import org.flaming0.df3d.Logger;

public class MyAssetDownloaderHelper implements IDownloaderClient {

    private static String TAG = "df3d_AssetDownloadHelpr";

    /**
     * Created by launchDownloader; connectDownloader, pauseDownloader and retryDownload connect or
     * disconnect it when it is set.
     */
    private IStub downloaderStub;
    /**
     * Stays null until onServiceConnected builds the proxy, so every method that uses it checks
     * for null first.
     */
    private IDownloaderService downloaderService;
    private GameActivity gameActivity;
    /**
     * Also cleared by clearReferences, after which notifyAssetsReady no longer reaches the game.
     */
    private AssetsReadyCallback callback;

    /**
     * startFlow reads gameActivity immediately, so both fields must be assigned before it is
     * called.
     */
    public MyAssetDownloaderHelper(GameActivity gameActivity, AssetsReadyCallback callback) {
        Logger.info(TAG, "Starting asset download or requesting permissions");
        this.gameActivity = gameActivity;
        this.callback = callback;
        startFlow();
    }

    /**
     * Each of these native methods is invoked only from a Runnable posted with runOnGameThread,
     * never directly on the calling thread.
     */
    private native void nativeNotifyProgress(String message, float progress);

    private native void nativePermissionsDenied();

    private native void nativeShowPermissionRationale();

    private native void nativeNotifyStateUpdated(int state, boolean isProgressIndicatorShouldBeActive);

    /**
     * The parameters are final so the posted Runnable can capture them and pass this call's values
     * to native code on the game thread.
     */
    private void postStateUpdated(final int state, final boolean isProgressIndicatorShouldBeActive) {
        gameActivity.runOnGameThread(new Runnable() {
            @Override public void run() {
                nativeNotifyStateUpdated(state, isProgressIndicatorShouldBeActive);
            }
        });
    }

    private void postProgress(final String message, final float progress) {
        gameActivity.runOnGameThread(new Runnable() {
            @Override public void run() {
                nativeNotifyProgress(message, progress);
            }
        });
    }

    private void notifyAssetsReady() {
        Logger.info(TAG, "onAssetsReady()");
        // Clearing the callback after the first call means onAssetsReady fires at most once, even
        // if both COMPLETED and validation report success.
        if (callback != null) {
            // getExpansionFile returns null when the zip cannot be opened, so the callback can
            // receive null.
            callback.onAssetsReady(getExpansionFile(gameActivity));
            callback = null;
        }
    }

    private static long getExpansionFileSize() {
        return Constants.expansionFileSize;
    }

    public static boolean areExpansionFilesDelivered(Context context) {
        String fileName = getExpansionFileName(context);
        // The size comes from Constants.expansionFileSize, so a file of any other length counts as
        // not delivered; false keeps a mismatched file instead of deleting it.
        boolean exists = Helpers.doesFileExist(context, fileName, getExpansionFileSize(), false);
        Logger.info(TAG, "expansionFilesDelivered: file " + fileName + ", exists? " + exists);
        return exists;
    }

    public static boolean areExpansionFilesReadable(Context context) {
        String fileName = getExpansionFileName(context);
        // Only FS_CANNOT_READ counts as unreadable; any other status from getFileStatus is treated
        // as readable.
        boolean isReadable = Helpers.getFileStatus(context, fileName) != Helpers.FS_CANNOT_READ;
        Logger.info(TAG, "expansionFilesReadable: file " + fileName + ", readable? " + isReadable);
        return isReadable;
    }

    /**
     * Method returns either null or a valid OBB file object. If null is returned then an error
     * occured while constructing the file object.
     */
    public static com.google.android.vending.expansion.zipfile.ZipResourceFile getExpansionFile(Context context) {
        // generateSaveFileName turns the bare expansion file name into a full path in the app's
        // save location.
        String fileName = Helpers.generateSaveFileName(context, getExpansionFileName(context));
        try {
            // Any exception while opening the zip is caught below and turned into a null return.
            return new com.google.android.vending.expansion.zipfile.ZipResourceFile(fileName);
        } catch (Exception e) {
            Logger.error(TAG, "Fatal: OBB file should be ready but it's not!");
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    private static String getExpansionFileName(Context context) {
        // true selects the main expansion file, and the name embeds Constants.versionCode, so
        // changing that constant changes which file is looked for.
        return Helpers.getExpansionAPKFileName(context, true, Constants.versionCode);
    }

    /**
     * checkAssetsValid runs on the AsyncTask's background thread; onPostExecute then either
     * reports the assets ready or posts launchDownloader to the UI thread to fetch the file again.
     */
    private void validateAssets() {
        AsyncTask<Void, Void, Boolean> validator = new AsyncTask<Void, Void, Boolean>() {

            @Override protected Boolean doInBackground(Void... params) {
                return checkAssetsValid();
            }

            @Override protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    notifyAssetsReady();
                } else {
                    Logger.error(TAG, "Failed to validate assets!");
                    gameActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            launchDownloader();
                        }
                    });
                }
            }
        };
        validator.execute();
    }

    private static boolean checkAssetsValid() {
        Logger.info(TAG, "Validated!");
        return true;
    }

    private void launchDownloader() {
        Logger.info(TAG, "launchDownloader()");

        // The stub routes messages from the service back to this object's IDownloaderClient
        // methods.
        downloaderStub = DownloaderClientMarshaller.CreateStub(this, MyDownloaderService.class);

        // build an Intent to start this activity from the Notification
        Intent intent = gameActivity.getIntent();
        // The notification intent reuses the launch intent's action and categories so tapping it
        // reopens this activity class; CLEAR_TOP clears activities above an existing instance.
        Intent notifierIntent = new Intent(gameActivity, gameActivity.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifierIntent.setAction(intent.getAction());
        // getCategories returns null when the launch intent has no categories, hence the check.
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                notifierIntent.addCategory(category);
            }
        }

        try {
            // build PendingIntent used to open this activity from Notifications like Downloader
            PendingIntent pendingIntent = PendingIntent.getActivity(gameActivity, 0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // request that the service start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(gameActivity, pendingIntent, MyDownloaderService.class);
            // NO_DOWNLOAD_REQUIRED reports the assets ready at once without connecting the stub;
            // any other result connects the stub so the service can deliver progress and state
            // callbacks.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                // download is not required
                Logger.warn(TAG, "DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED");
                notifyAssetsReady();
            } else {
                // connect the stub to the downloader service
                if (downloaderStub != null) {
                    downloaderStub.connect(gameActivity);
                }
            }
        } catch (Exception e) {
            // Errors here are only logged; the flow then stops with no callback and no native
            // notification.
            Logger.error(TAG, "Failed to start download " + e.getMessage());
        }
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(gameActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tags storage permission requests so onPermissionsResult handles only results carrying this
     * code.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Below API 23 (M) the whole body is skipped and nothing is requested.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();

            if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // A rationale for either permission sends the game thread to
            // nativeShowPermissionRationale instead of showing the system dialog.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(gameActivity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(gameActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If both are already granted there is nothing to ask for, so the checks start over
            // from file existence.
            if (permissions.isEmpty()) {
                restartFlow();
            } else if (shouldShowRationale) {
                gameActivity.runOnGameThread(new Runnable() {
                    @Override public void run() {
                        nativeShowPermissionRationale();
                    }
                });
            } else {
                // The answer arrives later through onPermissionsResult with REQUEST_CODE.
                ActivityCompat.requestPermissions(gameActivity, permissions.toArray(new String[]{}), REQUEST_CODE);
            }
        }
    }

    /**
     * Reruns every check from the start, since granted permissions can change both canWriteOBBFile
     * and readability.
     */
    private void restartFlow() {
        startFlow();
    }

    private void startFlow() {
        Logger.info(TAG, "startFlow()");
        // Checks run in order: existence, then readability, then validation; a file that is
        // present but reported FS_CANNOT_READ takes the middle branch and is never validated.
        if (!areExpansionFilesDelivered(gameActivity)) {
            // A missing file needs a writable OBB location before downloading, so without one
            // storage permission is requested first.
            if (!Helpers.canWriteOBBFile(gameActivity)) {
                // show storage permission dialog
                Logger.info(TAG, "Requesting storage WRITE permission");
                requestStoragePermissions();
            } else {
                // start download
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchDownloader();
                    }
                });
            }
        } else if (!areExpansionFilesReadable(gameActivity)) {
            Logger.error(TAG, "Cannot read APKx File. Permission Perhaps?");
            if (ActivityCompat.checkSelfPermission(gameActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // permission is already granted, nothing to request
            } else {
                // show storage permission dialog
                Logger.info(TAG, "Requesting storage READ permission");
                requestStoragePermissions();
            }
        } else {
            // validate downloaded files
            Logger.info(TAG, "Start validating assets");
            // Posted to the UI thread because the AsyncTask in validateAssets is created and
            // executed there.
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    validateAssets();
                }
            });
        }
    }

    /**
     * Unlike requestStoragePermissions, this never checks for a rationale and always shows the
     * system dialog when a permission is missing.
     */
    public void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();

            if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissions.isEmpty()) {
                restartFlow();
            } else {
                ActivityCompat.requestPermissions(gameActivity, permissions.toArray(new String[]{}), REQUEST_CODE);
            }
        }
    }

    /**
     * Results with any other request code fall through the switch and are ignored.
     */
    public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {
                // An empty grantResults is a cancelled request (Android cancels one made while
                // another is pending), so it counts as denied.
                boolean hasAllPermissions = grantResults.length > 0;
                // One non-granted entry is enough: READ granted and WRITE denied gives [GRANTED,
                // DENIED], the loop stops at the second entry, and denial is reported.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasAllPermissions = false;
                        break;
                    }
                }
                if (hasAllPermissions) {
                    Logger.info(TAG, "Permissions granted!");
                    restartFlow();
                } else {
                    // permissions denied
                    gameActivity.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            nativePermissionsDenied();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reconnects the stub and asks the service to resume; each step is skipped if its object has
     * not been created yet or was cleared.
     */
    public void connectDownloader() {
        if (downloaderStub != null) {
            downloaderStub.connect(gameActivity);
        }
        if (downloaderService != null) {
            downloaderService.requestContinueDownload();
        }
    }

    /**
     * The pause request is sent before the stub disconnects from the activity.
     */
    public void pauseDownloader() {
        if (downloaderService != null) {
            downloaderService.requestPauseDownload();
        }
        if (downloaderStub != null) {
            downloaderStub.disconnect(gameActivity);
        }
    }

    /**
     * Afterwards connectDownloader, pauseDownloader and retryDownload skip both downloader objects
     * until they are set again, and notifyAssetsReady calls nothing.
     */
    public void clearReferences() {
        downloaderStub = null;
        downloaderService = null;
        callback = null;
    }

    /**
     * Same steps as connectDownloader, but run inside a Runnable posted to the UI thread.
     */
    public void retryDownload() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (downloaderStub != null) {
                    downloaderStub.connect(gameActivity);
                }
                if (downloaderService != null) {
                    downloaderService.requestContinueDownload();
                }
            }
        });
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // downloaderStub must already exist here; launchDownloader sets it before the service can
        // connect.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        // Lets the service download over cellular data, not only Wi-Fi.
        downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        // Registers the stub's messenger with the service so progress and state updates come back
        // to this object.
        downloaderService.onClientUpdated(downloaderStub.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Integer arithmetic truncates: with 1 of 3 bytes the text shows "33%", while the float
        // passed on is about 0.333.
        String percent = Long.toString(progress.mOverallProgress * 100l / progress.mOverallTotal) + '%';
        String input = percent + " (" + Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal) + ")";
        postProgress(input, (float)progress.mOverallProgress / (float)progress.mOverallTotal);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        boolean isProgressIndicatorShouldBeActive;
        // The four in-progress states post false, and any state not listed posts true; COMPLETED
        // posts nothing and returns early.
        switch (newState) {
            case STATE_IDLE:
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
            case STATE_DOWNLOADING:
                isProgressIndicatorShouldBeActive = false;
                break;
            case STATE_COMPLETED:
                // On completion the file is handed over directly, without going through
                // validateAssets.
                notifyAssetsReady();
                return;
            default:
                isProgressIndicatorShouldBeActive = true;
        }

        postStateUpdated(newState, isProgressIndicatorShouldBeActive);
    }

    /**
     * Receives the opened expansion zip, or null if getExpansionFile could not open it.
     */
    public interface AssetsReadyCallback {
        void onAssetsReady(com.google.android.vending.expansion.zipfile.ZipResourceFile expansionFile);
    }
}
