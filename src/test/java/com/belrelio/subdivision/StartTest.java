/*
 * Checks what native hears at startup (build version and the failure of the sign-in tried at
 * start) and that the TV activity is seen as Android TV while the plain one is not.
 */
package com.belrelio.subdivision;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startTellsNativeTheBuildAndTheSilentSignInFailure() {
        Game.start();
        assertTrue(Game.heard().contains("setBuildVersionString(1.0.7160)"));
        assertTrue(Game.heard().contains("notifyGooglePlaySignInFailure()"));
        // Under the default configuration the game is not seen as Android TV.
        assertFalse(GameServices.isAndroidTV());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartIsSeenAsAndroidTV() {
        TVGameActivity tv = Robolectric.buildActivity(TVGameActivity.class).setup().get();
        // The mode type is set on the UiModeManager as well as through the qualifier before
        // isAndroidTV is asked.
        shadowOf((UiModeManager) tv.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(GameServices.isAndroidTV());
        assertTrue(Game.heard().contains("setBuildVersionString(1.0.7160)"));
    }
}
