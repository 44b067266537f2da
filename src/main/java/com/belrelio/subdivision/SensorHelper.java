/*
 * Wraps the default accelerometer: it registers for game-rate updates, adjusts the Y axis for
 * display rotation and sends each reading to native code. When a calibration request is pending,
 * the next reading goes to a CalibrationListener instead. The available, listening and calibrating
 * flags carry state between calls, and startListening and stopListening return early when already
 * in the requested state.
 */
package com.belrelio.subdivision;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

class SensorHelper implements SensorEventListener {

    /**
     * An interface through which callerrs could get the calibraiton values asynch.
     */
    interface CalibrationListener {
        void onCalibrationValues(float rX, float rY, float rZ);
    }

    /**
     * Set by requestCalibration and cleared after one use in onSensorChanged.
     */
    private CalibrationListener calibrationCallback;

    /**
     * False when the device has no accelerometer or the sensor service lookup threw; it does not
     * change after construction.
     */
    private boolean available;
    private boolean calibrating;
    private boolean listening;

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;


    SensorHelper(Context context) {
        // Kept to query the display rotation later
        this.context = context;

        try {

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            available = true;
            calibrating = false;
            listening = false;

            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // Reset it to false if we have no sensor
            if ( accelerometer == null ) {
                available = false;
            }
        } catch (Exception e) {
            available = false;
            sensorManager = null;
            accelerometer = null;
        }
    }

    private static native void accelerometerValueChanged(float rX, float rY, float rZ);

    void requestCalibration(CalibrationListener listener) {
        if (!available) {
            // Without a sensor the listener is answered at once, on the caller's thread, with
            // zeros.
            listener.onCalibrationValues(0.0f, 0.0f, 0.0f);
            return;
        }

        // If the helper is already listening, startListening returns early, but the next event is
        // still taken for calibration.
        calibrating = true;
        calibrationCallback = listener;

        // Accelerometer calibration is done when startListening() is activated
        // so we rely on this function
        startListening();
    }

    boolean isAvailable() {
        return available;
    }

    void startListening() {
        if (listening)
            return;

        if (sensorManager == null)
            return;

        try {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            // listening becomes true only when registration did not throw, so a failed start can
            // be tried again.
            listening = true;
        } catch (Exception e) {
        }
    }

    void stopListening() {
        if (!listening)
            return;

        if (sensorManager == null)
            return;

        try {
            sensorManager.unregisterListener(this);
            listening = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        // Flip the Y axis unless the display is rotated by 90 degrees

        float rX = event.values[0];
        float rY = event.values[1];
        float rZ = event.values[2];

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read on every event, so turning the device takes effect at once. At
        // rotation 0 a values[1] of 9.8 becomes -9.8; at ROTATION_90 it stays 9.8.
        int rotation = mWindowManager.getDefaultDisplay().getRotation();

        if ((rotation != Surface.ROTATION_90)) {
            rY *= -1.0f;
        }

        // The first reading after a calibration request goes only to the listener, not to native
        // code. Later readings flow to native code while listening stays true.
        if (calibrating) {
            calibrating = false;
            if (calibrationCallback != null)
                calibrationCallback.onCalibrationValues(rX, rY, rZ);
            calibrationCallback = null;
        } else {
            if (listening)
                accelerometerValueChanged(rX, rY, rZ);
        }
    }
}
