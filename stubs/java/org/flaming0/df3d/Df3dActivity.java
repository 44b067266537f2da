package org.flaming0.df3d;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the df3d engine's activity (the engine is not rebuilt here). It keeps the current
 * instance, shows a plain View in place of the engine's render view, and runs "game thread" work
 * on the main looper, since there is no render thread.
 */
public class Df3dActivity extends Activity {
    private static Df3dActivity instance;
    private View mainView;
    private Handler gameThread;

    public static Df3dActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        gameThread = new Handler(Looper.getMainLooper());
        mainView = new View(this);
        setContentView(mainView);
    }

    public View getMainView() {
        return mainView;
    }

    public void runOnGameThread(Runnable runnable) {
        gameThread.post(runnable);
    }

    /**
     * Called by the engine when the device cannot run it. Nothing in this stand-in calls it.
     */
    protected void onHardwareUnsupported() {
    }
}
