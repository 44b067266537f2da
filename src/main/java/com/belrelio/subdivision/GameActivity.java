/*
 * Runs the game: it loads the native libraries, creates the sign-in, billing, analytics and sensor
 * helpers in onCreate, and passes lifecycle, activity-result and permission events on to them.
 * Asset download is started, retried and granted permissions through public methods while a
 * downloader exists. onAssetsReady stores the expansion file and tells native code on the game
 * thread. Sign-in results also go to native code on the game thread, while unsupported hardware
 * shows a dialog that ends the process when dismissed.
 */
package com.belrelio.subdivision;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrelio.subdivision.expansion.MyAssetDownloaderHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.savegame.SavesRestoringPortable;

import org.flaming0.df3d.Df3dActivity;
import org.flaming0.df3d.Logger;
import org.fmod.FMOD;

public class GameActivity extends Df3dActivity
		implements PlayServicesWrapper.SignInListener, MyAssetDownloaderHelper.AssetsReadyCallback {
	private static String logTag = "df3d_GameActivity";

	static {
		Logger.info(logTag, "Loading native libraries...");
		// The libraries load once, when the class loads, before any native method here can run;
		// the FMOD libraries come before the game library.
		System.loadLibrary("fmod");
		System.loadLibrary("fmodstudio");
		System.loadLibrary(com.belrelio.subdivision.Constants.libraryName);
		Logger.info(logTag, "Native libraries loaded.");
	}

	private BillingManager purchaseHelper;
	private PlayServicesWrapper signInHelper;
	private SensorHelper sensorHelper;
	private AnalyticsQueue analyticsListener;
	private MyAssetDownloaderHelper assetDownloader;
	/**
	 * Static, so it outlives a recreated activity. Null until set in onCreate or onAssetsReady.
	 */
	private static ZipResourceFile expansionFile;

	private Dialog createAlertDialog(String title, String message) {
		return new AlertDialog.Builder(this).setMessage(message).setTitle(title)
				.setNeutralButton(android.R.string.ok, null).create();
	}

	private native void nativeNotifyOBBReady();

	private native void nativeSetAssetDownloadRequired(boolean set);

	private native void notifyGooglePlaySignIn();

	private native void notifyGooglePlaySignInFailure();

	private native void setBuildVersionString(String version);

	private native boolean shouldUseOBB();

	@Override
	protected void onHardwareUnsupported() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog alert = createAlertDialog("Critical error", "Sorry, your hardware is not supported");
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// finish alone would only close the activity; the exit that follows ends
						// the whole process.
						finish();
						System.runFinalization();
						System.exit(0);
					}
				});

				alert.show();
			}
		});
	}

	@Override
	public void onAssetsReady(ZipResourceFile file) {
		// Drops the downloader once assets are ready, so later retry and permission calls become
		// no-ops.
		expansionFile = file;
		// References are cleared before the helper is dropped. After that, retryAssetDownload,
		// requestAssetPermissions, onStart and onStop skip it.
		if (assetDownloader != null) {
			assetDownloader.clearReferences();
		}
		assetDownloader = null;

		// Native code is notified on the game thread, not on the thread that delivered the
		// callback.
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				nativeNotifyOBBReady();
			}
		});
	}

	public PlayServicesWrapper getSignInHelper() {
		return signInHelper;
	}

	public AnalyticsQueue getAnalyticsListener() {
		return analyticsListener;
	}

	public BillingManager getPurchaseHelper() {
		return purchaseHelper;
	}

	public ZipResourceFile getExpansionFile() {
		return expansionFile;
	}

	public SensorHelper getSensorHelper() {
		return sensorHelper;
	}

	public void retryAssetDownload() {
		if (this.assetDownloader != null) {
			this.assetDownloader.retryDownload();
		}
	}

	public void startAssetDownload() {
		// Replaces any existing downloader, and the retry, permission, start and stop calls act on
		// the new one.
		this.assetDownloader = new MyAssetDownloaderHelper(this, this);
	}

	public void requestAssetPermissions() {
		if (this.assetDownloader != null) {
			this.assetDownloader.requestMissingPermissions();
		}
	}

	@Override
	public void onSignInFailed() {
		Logger.warning(logTag, "Google play: onSignInFailed()");
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				notifyGooglePlaySignInFailure();
			}
		});
	}

	@Override
	public void onSignInSuccess() {
		Logger.info(logTag, "Google play: onSignInSucceeded()");
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				notifyGooglePlaySignIn();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		if (purchaseHelper != null)
			purchaseHelper.handleActivityResult(requestCode, responseCode, intent);

		if (signInHelper != null)
			signInHelper.onActivityResult(requestCode, responseCode, intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs first, before super.onCreate and all other setup.
		SavesRestoringPortable.DoSmth(this);
		Logger.info(logTag, "onCreate");
		super.onCreate(savedInstanceState);

		setBuildVersionString("1.0.7160");
		Logger.info(logTag, "Initializing FMOD");
		FMOD.init(this);

		signInHelper = new PlayServicesWrapper(this, this);
		purchaseHelper = new BillingManager(this);
		analyticsListener = new AnalyticsQueue();
		try {
			final FlurryAgent.Builder builder = new FlurryAgent.Builder();
			// If analytics setup fails, the error is logged and startup goes on without it.
			builder.withCaptureUncaughtExceptions(false).withListener(analyticsListener).withPulseEnabled(false).build(
					this, "YOUR_FLURRY_API_KEY");
		} catch (Exception e) {
			Logger.error(logTag, "Failed to init FLURRY analytics");
			Logger.error(logTag, e.getMessage());
		}
		// Only when native code wants the OBB and the files are delivered and readable is the file
		// opened here and download marked as not required; otherwise the native flag is left
		// unchanged.
		if (shouldUseOBB() && MyAssetDownloaderHelper.areExpansionFilesDelivered(this)
				&& MyAssetDownloaderHelper.areExpansionFilesReadable(this)) {
			expansionFile = MyAssetDownloaderHelper.getExpansionFile(this);
			nativeSetAssetDownloadRequired(false);
		}
		sensorHelper = new SensorHelper(this);
	}

	@Override
	public void onDestroy() {
		Logger.info(logTag, "onDestroy()");
		FMOD.close();

		// Nulled after dispose, so onActivityResult skips billing from then on.
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
			purchaseHelper = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (assetDownloader != null) {
			assetDownloader.onPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The helper's onStart runs in this onResume, while its onResume runs in onStart and its
		// onPause in onStop.
		if (signInHelper != null)
			signInHelper.onStart();
	}

	@Override
	protected void onStart() {
		Logger.info(logTag, "onStart()");
		if (assetDownloader != null) {
			// The downloader connects before super.onStart and is paused again in onStop.
			assetDownloader.connectDownloader();
		}
		super.onStart();
		// There is no null check here; signInHelper is set in onCreate, which runs before onStart.
		signInHelper.onResume();
	}

	@Override
	protected void onStop() {
		Logger.info(logTag, "onStop()");
		if (assetDownloader != null) {
			assetDownloader.pauseDownloader();
		}
		super.onStop();
		signInHelper.onPause();
	}

}
