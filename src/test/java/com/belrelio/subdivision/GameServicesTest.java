/*
 * Exercises GameServices' static entry points against a started GameActivity. The tests cover the
 * hardware-unsupported dialog and asynchronous HTTP POSTs with their reports to native. They also
 * cover analytics that are held back until the analytics session starts, accelerometer support,
 * readings and calibration under display rotation, device id and memory, and the rate-game
 * intents. Most checks read what native heard through Game.heard or Game.await.
 */
package com.belrelio.subdivision;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Surface;

import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    @Test
    public void hardwareUnsupportedShowsTheCriticalError() {
        GameActivity game = Game.start();
        game.onHardwareUnsupported();
        // The dialog is shown from a posted task, so the main looper is run before looking for it.
        Game.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Critical error", shadowOf(dialog).getTitle().toString());
        assertEquals("Sorry, your hardware is not supported", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void httpPostReachesNative() throws Exception {
        // Port 0 lets the system pick a free port, and each status code gets its own path on that
        // one server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final int status : new int[] {200, 404, 500}) {
            server.createContext("/" + status, exchange -> {
                // The request body is read in full before the reply is sent.
                exchange.getRequestBody().readAllBytes();
                byte[] body = ("answer " + status).getBytes();
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        try {
            Game.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            TreeMap<String, String> headers = new TreeMap<>(Collections.singletonMap("Content-Type", "text/plain"));
            GameServices.httpPostAsync(base + "200", "hello", headers);
            // Reported as error flag, status, body, message; the client ends the body with a
            // newline that the server never sent.
            assertEquals("nativeGotHttpResponse(false, 200, answer 200\n, )", Game.await("nativeGotHttpResponse"));
            GameServices.httpPostAsync(base + "404", "hello", headers);
            // A 404 is reported as an error with an empty body and the message Empty server
            // response.
            assertEquals("nativeGotHttpResponse(true, 404, , Empty server response)", Game.await("nativeGotHttpResponse"));
            GameServices.httpPostAsync(base + "500", "hello", headers);
            assertEquals("nativeGotHttpResponse(true, 500, , Unknown error. Response string is: answer 500\n)",
                    Game.await("nativeGotHttpResponse"));
            // With null headers the call reports an error with status 0, no body and no message.
            GameServices.httpPostAsync(base + "200", "hello", null);
            assertEquals("nativeGotHttpResponse(true, 0, , )", Game.await("nativeGotHttpResponse"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void analyticsWaitForTheSessionThenGoOutInOrder() {
        GameActivity game = Game.start();
        // The static mock lasts only for the try block, so FlurryAgent is real again in later
        // tests.
        try (MockedStatic<FlurryAgent> flurry = Mockito.mockStatic(FlurryAgent.class)) {
            TreeMap<String, String> params = new TreeMap<>(Collections.singletonMap("level", "3"));
            GameServices.logEvent("first");
            GameServices.logEventWithParams("second", params);
            // Events logged before the session starts are held back, not sent.
            flurry.verifyNoInteractions();

            // Starting the session sends the held events in the order they were logged; later
            // events go straight out.
            game.getAnalyticsListener().onSessionStarted();
            InOrder order = Mockito.inOrder(FlurryAgent.class);
            order.verify(flurry, () -> FlurryAgent.logEvent("first"));
            order.verify(flurry, () -> FlurryAgent.logEvent("second", params));
            GameServices.logEvent("third");
            order.verify(flurry, () -> FlurryAgent.logEvent("third"));
        }
    }

    @Test
    public void noAccelerometerCalibratesToZeros() {
        Game.start();
        // Robolectric's sensor manager has no accelerometer unless one is added.
        assertFalse(GameServices.accelerometerSupported());
        GameServices.startAccelerometerCalibration();
        // Without a sensor, calibration reports zeros at once, without waiting for a reading.
        assertTrue(Game.heard().contains("setCalibrationValues(0.000, 0.000, 0.000)"));
    }

    @Test
    public void accelerometerReadingsReachNative() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the start so the activity finds it when it starts up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Game.start();
        assertTrue(GameServices.accelerometerSupported());

        GameServices.startAccelerometerListener();
        shadowOf(sensors).sendSensorEventToListeners(reading(1, 2, 3));
        // At the default rotation the y value is negated (2 becomes -2); at 90 degrees the same
        // reading passes through unchanged.
        assertTrue(Game.heard().contains("accelerometerValueChanged(1.000, -2.000, 3.000)"));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(reading(1, 2, 3));
        assertTrue(Game.heard().contains("accelerometerValueChanged(1.000, 2.000, 3.000)"));

        Game.forget();
        GameServices.startAccelerometerCalibration();
        shadowOf(sensors).sendSensorEventToListeners(reading(4, 5, 6));
        // During calibration the next reading becomes the calibration values and is not also
        // reported as a normal reading.
        assertEquals(Collections.singletonList("setCalibrationValues(4.000, 5.000, 6.000)"), Game.heard());

        GameServices.stopAccelerometerListener();
        shadowOf(sensors).sendSensorEventToListeners(reading(7, 8, 9));
        // After stopping, a further reading adds nothing, so the log keeps its one entry.
        assertEquals(1, Game.heard().size());
    }

    private static SensorEvent reading(float x, float y, float z) {
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, z})
                .build();
    }

    @Test
    public void deviceInfo() {
        GameActivity game = Game.start();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        assertEquals("device-42", GameServices.getAndroidDeviceID());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2147483648L;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 2147483648 bytes divided by 1024 * 1024 gives 2048 MB.
        assertEquals(2048, GameServices.getTotalRAMMB());
    }

    @Test
    public void rateGameOpensTheMarketElseTheWeb() {
        GameActivity game = Game.start();
        // By default Robolectric starts any intent, so the market link is opened.
        GameServices.openRateGame();
        assertEquals(Uri.parse("market://details?id=com.belrelio.subdivision"),
                shadowOf(game).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.belrelio.subdivision");
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        // With activity checking on, only the web link resolves, so the game opens that one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GameServices.openRateGame();
        assertEquals(web, shadowOf(game).getNextStartedActivity().getData());
    }
}
