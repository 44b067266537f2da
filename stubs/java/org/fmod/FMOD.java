package org.fmod;

import android.content.Context;

/**
 * Stand-in for the FMOD audio engine's Java entry. The audio engine is not rebuilt here, so both
 * calls do nothing.
 */
public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
