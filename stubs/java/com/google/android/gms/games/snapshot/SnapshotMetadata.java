// Stand-in for Google Play services (not the real library): the name of a saved game and when it
// was last modified (milliseconds since the epoch).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {

    private final String uniqueName;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
