/*
 * Gives a main method that runs the single test of this class through JUnitCore and exits with 0
 * on success or 1 on failure. The test drives each activity from create to destroy, printing a
 * header and the TV check result between the steps.
 */
package com.belrelio.subdivision;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.RuntimeEnvironment.setQualifiers;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

/**
 * The start: runs GameActivity, then TVGameActivity in television mode, through their lifecycle
 * under Robolectric, with the log (the native stand-in's "ships3d" lines among it) on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Sends the shadow log, native calls among it, to standard output.
        ShadowLog.stream = System.out;
        lifecycle(GameActivity.class);
        // The qualifier applies to activities built after this call, so the TV activity starts in
        // television configuration.
        setQualifiers("television");
        lifecycle(TVGameActivity.class);
    }

    private static void lifecycle(Class<? extends GameActivity> type) {
        System.out.println("== " + type.getSimpleName());
        ActivityController<? extends GameActivity> game = Robolectric.buildActivity(type);
        game.create().start().resume();
        // The UI mode type is also set on the UiModeManager before isAndroidTV is asked.
        if (type == TVGameActivity.class) {
            shadowOf((UiModeManager) game.get().getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== isAndroidTV: " + GameServices.isAndroidTV());
        game.pause().stop().destroy();
        // Runs what the teardown queued, so its log lines print before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
