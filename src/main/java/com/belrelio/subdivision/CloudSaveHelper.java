/*
 * Reads and writes save games as Play Games snapshots and reports each result to native callbacks
 * on the game thread. Loading opens the named snapshot, passes the result through resolveConflict,
 * reads the bytes, and then calls invokeLoadCallback. Saving opens or creates the snapshot, writes
 * the bytes, commits it, and then calls invokeSaveCallback. Conflicts are settled by keeping the
 * snapshot with the later modification time, again while resolving keeps returning conflicts, up
 * to MAX_SNAPSHOT_RESOLVE_RETRIES.
 */
package com.belrelio.subdivision;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

import org.flaming0.df3d.Df3dActivity;
import org.flaming0.df3d.Logger;

class CloudSaveHelper {
	private static String logTag = "df3d_CloudSaveHelper";

	/**
	 * Loads saved data from the cloud
	 * 
	 * @param name
	 *            - save game filename
	 * 
	 * @param client
	 *            - snapshot client
	 */
	public static void loadSaveData(final String name, final SnapshotsClient client) {
		// The false argument means a missing snapshot is not created, so a failed open fails the
		// whole chain and reaches the else branch in onComplete.
		client.open(name, false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
				.continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
					@Override
					public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						// Conflict handling starts at attempt 0. If the open failed, getResult
						// throws and the failure passes down the chain.
						return resolveConflict(client, task.getResult(), 0);
					}
				}).continueWith(new Continuation<Snapshot, byte[]>() {
					@Override
					public byte[] then(Task<Snapshot> task) {
						// Extract the raw data from the snapshot
						Snapshot snapshot = task.getResult();
						try {
							return snapshot.getSnapshotContents().readFully();
						} catch (IOException e) {
							Logger.error(logTag, "Error while reading Snapshot: " + e.getMessage());
							// A null result stands for a read error; onComplete reports it as a
							// failure.
							return null;
						}
					}
				}).addOnCompleteListener(new OnCompleteListener<byte[]>() {
					@Override
					public void onComplete(Task<byte[]> task) {
						boolean wasSuccess = false;
						// When the task fails, the callback receives this empty array rather than
						// null.
						byte[] data = new byte[0];

						if (task.isSuccessful()) {
							data = task.getResult();
							wasSuccess = (data != null);
						} else {
							Exception exception = task.getException();
							if (exception != null) {
								if (exception instanceof ApiException) {
									ApiException ae = (ApiException) exception;
									// 26570: no snapshot has been saved yet
									if (ae.getStatusCode() == 26570) {
										// This status counts as a successful load with the empty
										// array, but the error is still logged below.
										wasSuccess = true;
									}
								}

								Logger.error(logTag, "Failed to load savegame: " + exception.getMessage());
							}
						}

						invokeLoadCallback(name, data, wasSuccess);
					}
				});
	}

	/**
	 * Saves data to the cloud
	 * 
	 * @param name
	 *            - File name
	 * 
	 * @param client
	 *            - snapshot client
	 * 
	 * @param bytes
	 *            - data
	 */
	public static void saveSaveData(final String name, final SnapshotsClient client, final byte[] bytes) {
		// The true argument creates the snapshot if it does not exist yet.
		client.open(name, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
				.continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotMetadata>>() {
					@Override
					public Task<SnapshotMetadata> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						Snapshot snapshot = task.getResult().getData();
						// Set the data payload for the snapshot
						snapshot.getSnapshotContents().writeBytes(bytes);
						// No metadata is changed. The save callback gets false if the commit or
						// any earlier step in the chain failed.
						return client.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
					}
				}).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
					@Override
					public void onComplete(Task<SnapshotMetadata> task) {
						invokeSaveCallback(name, task.isSuccessful());
					}
				});
	}

	private static Task<Snapshot> resolveConflict(final SnapshotsClient client,
			SnapshotsClient.DataOrConflict<Snapshot> result, final int attempt) {
		// A result without a conflict is wrapped in a task that is already complete, so both
		// branches return Task<Snapshot>.
		if (!result.isConflict()) {
			TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
			source.setResult(result.getData());
			return source.getTask();
		}
		SnapshotsClient.SnapshotConflict conflict = result.getConflict();
		final Snapshot snapshot = conflict.getSnapshot();
		final Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

		Snapshot resolvedSnapshot = snapshot;

		// The later timestamp wins; when the timestamps are equal, the first snapshot is kept.
		if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata()
				.getLastModifiedTimestamp()) {
			resolvedSnapshot = conflictSnapshot;
		}

		return client.resolveConflict(conflict.getConflictId(), resolvedSnapshot).continueWithTask(
				new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
					@Override
					public Task<Snapshot> then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
							throws Exception {
						// The limit is checked before the new result is looked at. With 3,
						// resolutions run at attempts 0 through 3, and the one at attempt 3 ends
						// in this exception whatever it returned.
						if (attempt >= CloudSaveHelper.MAX_SNAPSHOT_RESOLVE_RETRIES) {
							throw new Exception("Could not resolve snapshot conflicts");
						}

						return resolveConflict(client, task.getResult(), attempt + 1);
					}
				});
	}

	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

	private static void invokeSaveCallback(final String fileName, final boolean isSuccess) {
		// Task listeners do not run on the game thread, so the native callback is posted to it.
		final Df3dActivity activity = Df3dActivity.getInstance();
		activity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				saveDataToCloudCallback(fileName, isSuccess);
			}
		});
	}

	private static void invokeLoadCallback(final String fileName, final byte[] data, final boolean isSuccess) {
		final Df3dActivity activity = Df3dActivity.getInstance();
		activity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				loadSaveDataFromCloudCallback(fileName, data, isSuccess);
			}
		});
	}

	public native static void saveDataToCloudCallback(final String fileName, final boolean isSuccess);

	public native static void loadSaveDataFromCloudCallback(final String fileName, final byte[] data,
			final boolean isSuccess);
}
