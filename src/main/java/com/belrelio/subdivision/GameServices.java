/*
 * Static entry points, retained by @Keep, that look up the running GameActivity on each call and
 * forward to its Play services wrapper, sensor helper, expansion file, analytics listener, asset
 * download flow or Android system services. Most calls catch any exception, log it and return a
 * neutral value such as false, 0, an empty string or null. Asynchronous work (an HTTP post, a
 * cloud save or load, accelerometer calibration) reports back on the game thread through
 * runOnGameThread, either to a native method or to a CloudSaveHelper callback. Cloud and HTTP
 * requests that fail before they start are reported the same way, as failures, so the game thread
 * still gets an answer.
 */
package com.belrelio.subdivision;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.TreeMap;

import org.flaming0.df3d.Df3dActivity;
import org.flaming0.df3d.Logger;

@Keep
public class GameServices {

    private static String TAG = "df3d_GameServices";

    /**
     * Reads SensorHelper's availability flag, which is fixed when the helper is built and is false
     * on devices without an accelerometer.
     */
    public static boolean accelerometerSupported() {
        return getSensorHelper().isAvailable();
    }

    /**
     * If the lookup throws, the error is logged and an empty string comes back instead of an
     * exception.
     */
    public static String getAndroidDeviceID(){
        try {
            return Settings.Secure.getString(GameActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to getAndroidDeviceID");
            Logger.error(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * Returns null after logging when opening throws, so callers must check for null; a returned
     * stream belongs to the caller, who must close it.
     */
    public static InputStream getAssetFromExpansionFile(String assetPath) {
        try {
            return ((GameActivity)GameActivity.getInstance()).getExpansionFile().getInputStream(assetPath);
        } catch (Exception e) {
            // Well.. at this point we're f'ed
            Logger.error(TAG, "Failed to get input stream from expansion file!");
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Reads the whole asset into memory in 16 KiB chunks. Returns null when the asset cannot be
     * opened or a read fails midway, so a partial file is never returned. An empty asset gives an
     * empty array. The stream is closed either way.
     */
    public static byte[] getFileDataFromExpansionFile(String assetPath) {
        InputStream iss = getAssetFromExpansionFile(assetPath);
        if (iss != null) {
            // copy it all into a memory buffer
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] copyBuf = new byte[16384];
                int howmuch = 0;
                try (iss) {
                    for (;;) {
                        // A read may return fewer bytes than asked, so only howmuch bytes are
                        // copied. For a 40000-byte asset the reads give 16384, 16384 and 7232
                        // bytes, then -1 ends the loop.
                        howmuch = iss.read(copyBuf, 0, copyBuf.length);
                        if (howmuch == -1) break;
                        bos.write(copyBuf, 0, howmuch);
                    }
                    bos.flush();
                } catch (Exception e) {
                    Logger.error(TAG, "Exception while reading a file from OBB");
                    Logger.error(TAG, e.getMessage());
                    return null;
                }
                return bos.toByteArray();
            }
        } else return null;
    }

    /**
     * Both lookups cast the activity singleton to GameActivity and fetch the helper again on every
     * call; nothing is cached here.
     */
    private static PlayServicesWrapper getPlayServices() {
        return ((GameActivity) GameActivity.getInstance()).getSignInHelper();
    }

    private static SensorHelper getSensorHelper() {
        return ((GameActivity) GameActivity.getInstance()).getSensorHelper();
    }

    public static long getTotalRAMMB() {
        // MemoryInfo.totalMem exists only from Jelly Bean on, so older devices report 0, the same
        // value used for failures.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return 0;
        try {
            Activity a = GameActivity.getInstance();
            ActivityManager actManager = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            // Integer division by 1048576 (2^20) truncates bytes to whole MiB: 3221225472 bytes
            // gives 3072.
            return memInfo.totalMem / 1048576L;
        } catch (Exception e) {
            Logger.error(TAG, "getTotalRAMMB failed!");
            Logger.error(TAG, e.getMessage());
            return 0;
        }
    }

    public static void httpPostAsync(final String url, final String body, final TreeMap<String, String> headers) {
        try {
            // AsyncTask must be created and executed on the UI thread, so the task is built inside
            // a Runnable posted there rather than on the calling thread.
            GameActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run the background task
                    HttpPoster.HttpPostTask task = new HttpPoster.HttpPostTask(new HttpPoster.HttpCallback() {
                        @Override
                        public void onResponse(HttpPoster.HttpResponse response) {
                            // onResponse runs on the UI thread from onPostExecute; the response,
                            // which may be null, is passed on to be delivered on the game thread.
                            httpPostResultNotify(response);
                        }
                    });
                    HttpPoster.HttpRequest request = new HttpPoster.HttpRequest();
                    request.url = url;
                    request.body = body;
                    request.headers = headers;
                    task.execute(request);
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "Failed to httpPostAsync");
            Logger.error(TAG, e.getMessage());
            // If the post could not even be scheduled, a null response is still reported, so the
            // native side hears of the failure.
            httpPostResultNotify(null);
        }
    }

    private static void httpPostResultNotify(final HttpPoster.HttpResponse response) {
        // Back to the game thread
        GameActivity.getInstance().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                // These defaults describe a failed request with status 0 and empty strings; they
                // are used only when the response is null.
                boolean failed = true;
                int statusCode = 0;
                String body = "";
                String errorMessage = "";

                if (response != null) {
                    failed = response.failed;
                    statusCode = response.statusCode;
                    body = response.body;
                    errorMessage = response.errorMessage;
                } else {
                    Logger.warn(TAG, "Got NULL HTTP response");
                }

                // Native code receives the four fields separately rather than the Java response
                // object.
                nativeGotHttpResponse(failed, statusCode, body, errorMessage);
            }
        });
    }

    /**
     * Errors here are only logged; the caller gets no success or failure result.
     */
    public static void incrementAchievement(String aId, int amount) {
        Logger.info(TAG, "incrementAchievement: " + aId + ". Amount: " + amount);
        try {
            getPlayServices().incrementAchievement(aId, amount);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to increment an achievement: " + aId);
            Logger.error(TAG, e.getMessage());
        }
    }

    public static boolean isAndroidTV() {
        try {
            Activity a = GameActivity.getInstance();
            UiModeManager uiModeManager = (UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE);
            // Only the TELEVISION mode type counts; any other mode, or an exception, gives false.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Logger.info(TAG, "Running on a TV Device");
                return true;
            } else {
                Logger.info(TAG, "Running on a non-TV Device");
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to call isAndroidTV");
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Any exception, including a missing activity or wrapper, counts as signed out, and nothing is
     * logged.
     */
    public static boolean isLoggedInToGooglePlay() {
        try {
            return getPlayServices().isSignedIn();
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadFromCloud(final String id) {
        Logger.info(TAG, "loadFromCloud()");
        try {
            CloudSaveHelper.loadSaveData(id, getPlayServices().getSnapshotsClient());
        } catch (Exception e) {
            Logger.error(TAG, "loadFromCloud failed!");
            Logger.error(TAG, e.getMessage());
            // On failure the load callback still fires on the game thread, with an empty array and
            // false, so the caller is not left waiting.
            GameActivity.getInstance().runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CloudSaveHelper.loadSaveDataFromCloudCallback(id, new byte[0], false);
                }
            });
        }
    }

    private static native void nativeGotHttpResponse(boolean failed, int statusCode, String body, String error);

    /**
     * When the activity has no analytics listener the event is dropped silently.
     */
    public static void logEvent(String event) {
        try {
            GameActivity a = (GameActivity)GameActivity.getInstance();
            if (a.getAnalyticsListener() != null) {
                a.getAnalyticsListener().logEvent(event);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to logEvent");
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void logEventWithParams(String event, final TreeMap<String, String> params) {
        try {
            GameActivity a = (GameActivity)GameActivity.getInstance();
            if (a.getAnalyticsListener() != null) {
                a.getAnalyticsListener().logEventWithParams(event, params);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to logEventWithParams");
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void openAchievements() {
        Logger.info(TAG, "openAchievements()");
        try {
            getPlayServices().showAchievements();
        } catch (Exception e) {
            Logger.error(TAG, "Failed to openAchievements");
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void openLeaderBoards() {
        Logger.info(TAG, "openLeaderBoards()");
        try {
            getPlayServices().showLeaderboards();
        } catch (Exception e) {
            Logger.error(TAG, "Failed to openLeaderBoards");
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void openRateGame() {
        Logger.info(TAG, "openRateGame()");
        Activity a = Df3dActivity.getInstance();
        final String appPackageName = a.getApplicationContext().getPackageName();
        // The market scheme opens the store app; when no app handles it, startActivity throws
        // ActivityNotFoundException and the web URL below is tried instead.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK with the default
        // NEW_TASK-less launch lets it open separately from the game task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            a.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception ee) {
                Logger.error(TAG, "Failed to openRateGame");
                Logger.error(TAG, ee.getMessage());
            }
        }
    }

    /**
     * Unlike most methods here, this call and retryAssetDownload have no try/catch, so exceptions
     * reach the caller.
     */
    public static void requestPermissions() {
        ((GameActivity)GameActivity.getInstance()).requestAssetPermissions();
    }

    public static void retryAssetDownload() {
        ((GameActivity)GameActivity.getInstance()).retryAssetDownload();
    }

    public static void saveToCloud(final String id, byte[] data) {
        Logger.info(TAG, "saveToCloud()");
        try {
            CloudSaveHelper.saveSaveData(id, getPlayServices().getSnapshotsClient(), data);
        } catch (Exception e) {
            Logger.error(TAG, "saveToCloud failed!");
            Logger.error(TAG, e.getMessage());
            // As with loadFromCloud, a failure is reported back on the game thread, here with
            // false.
            GameActivity.getInstance().runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CloudSaveHelper.saveDataToCloudCallback(id, false);
                }
            });
        }
    }

    private static native void setCalibrationValues(float rX, float rY, float rZ);

    public static void signInToGooglePlay() {
        Logger.info(TAG, "signInToGooglePlay()");
        try {
            getPlayServices().signIn();
        } catch (Exception e) {
            Logger.error(TAG, "Sign-in to google play failed!");
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void signOutFromGoolePlay() {
        Logger.info(TAG, "signOutFromGoolePlay()");
        try {
            getPlayServices().signOut();
        } catch (Exception e) {
            Logger.error(TAG, "Sign-out from google play failed!");
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void startAccelerometerCalibration() {
        // The listener may be called at once on this thread (zeros when no sensor exists) or later
        // from the sensor callback; either way the values are posted to the game thread before the
        // native setter runs.
        getSensorHelper().requestCalibration(new SensorHelper.CalibrationListener() {
            @Override
            public void onCalibrationValues(final float rX, final float rY, final float rZ) {
                GameActivity.getInstance().runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        setCalibrationValues(rX, rY, rZ);
                    }
                });
            }
        });
    }

    /**
     * Starting and stopping are ignored when already in that state, so repeated calls are
     * harmless.
     */
    public static void startAccelerometerListener() {
        getSensorHelper().startListening();
    }

    public static void startExpansionFilesDownloadFlow() {
        ((GameActivity)GameActivity.getInstance()).startAssetDownload();
    }

    public static void stopAccelerometerListener() {
        getSensorHelper().stopListening();
    }

    public static void submitLeaderboardScore(String id, int score) {
        Logger.info(TAG, "submitLeaderboardScore: " + id + ". Score: " + score);
        try {
            getPlayServices().submitScore(id, score);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to submit leaderboard score: " + id);
            Logger.error(TAG, e.getMessage());
        }
    }

    public static void unlockAchievement(String aId) {
        Logger.info(TAG, "unlockAchievement: " + aId);
        try {
            getPlayServices().unlockAchievement(aId);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to unlock an achievement: " + aId);
            Logger.error(TAG, e.getMessage());
        }
    }
}
