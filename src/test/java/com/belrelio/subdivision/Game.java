package com.belrelio.subdivision;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts GameActivity as Android would and reads what the native stand-in heard.
 */
final class Game {
    static GameActivity start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The native calls heard so far, oldest first, after running what is queued. */
    static List<String> heard() {
        idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ships3d")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Forgets what native heard so far. */
    static void forget() {
        idle();
        ShadowLog.clear();
    }

    /** Waits up to ten seconds for native to hear a call starting with name, and gives it. */
    static String await(String name) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            List<String> calls = heard();
            for (String call : calls) {
                if (call.startsWith(name)) {
                    forget();
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("native never heard " + name);
    }
}
