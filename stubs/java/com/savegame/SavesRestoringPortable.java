package com.savegame;

import android.content.Context;

/**
 * Stand-in for a save-restoring tool that was bundled into the app. No save is bundled here, so it
 * restores nothing.
 */
public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
    }
}
