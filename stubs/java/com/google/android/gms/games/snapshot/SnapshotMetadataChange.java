// Stand-in for Google Play services (not the real library): a change to a saved game's metadata.
// Only the empty change exists here.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {

    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
