// Stand-in for Google Play services (not the real library): opens and saves the saved games of one
// account in GamesServer. It never reports a conflict by itself; a test can subclass it and
// override open and resolveConflict to play a server that does.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class SnapshotsClient {

    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    // Status of opening a saved game that does not exist.
    private static final int SNAPSHOT_NOT_FOUND = 26570;

    private final String accountName;

    public SnapshotsClient(GoogleSignInAccount account) {
        this.accountName = account.getAccountName();
    }

    // The policy is not used: this stand-in never makes a conflict.
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfMissing, int conflictPolicy) {
        TaskCompletionSource<DataOrConflict<Snapshot>> source = new TaskCompletionSource<DataOrConflict<Snapshot>>();
        GamesServer.SavedGame game = GamesServer.getSavedGame(accountName, name);
        if (game == null) {
            if (!createIfMissing) {
                source.setException(new ApiException(SNAPSHOT_NOT_FOUND));
                return source.getTask();
            }
            game = new GamesServer.SavedGame(new byte[0], System.currentTimeMillis());
            GamesServer.putSavedGame(accountName, name, game);
        }
        Snapshot snapshot = new Snapshot(new SnapshotMetadata(name, game.lastModifiedTimestamp),
                new SnapshotContents(game.data));
        source.setResult(new DataOrConflict<Snapshot>(snapshot, null));
        return source.getTask();
    }

    /**
     * conflictId is ignored and nothing is written to GamesServer: the given snapshot comes
     * straight back as the data and never as a new conflict, whereas in Play Games this call
     * stores that snapshot as the resolution and can report a further conflict.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        TaskCompletionSource<DataOrConflict<Snapshot>> source = new TaskCompletionSource<DataOrConflict<Snapshot>>();
        source.setResult(new DataOrConflict<Snapshot>(snapshot, null));
        return source.getTask();
    }

    /**
     * The metadata change is ignored here: only the contents and the current time are stored,
     * whereas Play Games applies the change to the saved game's metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        TaskCompletionSource<SnapshotMetadata> source = new TaskCompletionSource<SnapshotMetadata>();
        String name = snapshot.getMetadata().getUniqueName();
        byte[] data;
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            source.setException(e);
            return source.getTask();
        }
        long now = System.currentTimeMillis();
        GamesServer.putSavedGame(accountName, name, new GamesServer.SavedGame(data, now));
        source.setResult(new SnapshotMetadata(name, now));
        return source.getTask();
    }

    // Either data (no conflict) or a conflict; data is null when there is a conflict.
    public static class DataOrConflict<T> {

        private final T data;
        private final SnapshotConflict conflict;

        public DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {

        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
