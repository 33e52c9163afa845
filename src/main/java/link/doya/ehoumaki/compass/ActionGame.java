/*
 * Shows an ActionView and, while the activity is resumed, turns accelerometer and magnetic-field
 * readings into pitch, roll and negated azimuth in degrees, which it writes into the shared static
 * values array. onResume registers both sensors and onPause unregisters them, so no readings
 * arrive while paused. Each event replaces the kept reading of its own kind. The angles are
 * recomputed only once both kinds have arrived and a rotation matrix can be formed.
 */
package link.doya.ehoumaki.compass;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * The app's activity: shows the ActionView and, while resumed, fills values from the
 * accelerometer and the magnetic field, in degrees: values[4] the pitch (negative while the top
 * edge is raised), values[5] the roll (negative while the right edge is lower) and values[6] the
 * azimuth negated.
 */
public class ActionGame extends Activity implements SensorEventListener {
    /**
     * Static, so it outlives any one activity and is shared across the process; this class writes
     * only indexes 4 to 6.
     */
    public static float[] values = new float[7];
    AppOpenManager appOpenManager;
    private SensorManager sensorManager;
    private float[] gravity;
    private float[] geomagnetic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ActionView(this));
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        appOpenManager = new AppOpenManager(this);
        // Registered on the Application, so the manager hears the lifecycle of every activity, not
        // only this one.
        getApplication().registerActivityLifecycleCallbacks(appOpenManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One call removes this listener from both sensors.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies are kept, so later events cannot change a stored reading.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false for readings it cannot use (for example, near free
        // fall), and then the previous angles stay.
        if (gravity != null && geomagnetic != null
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            values[4] = (float) Math.toDegrees(orientation[1]);
            values[5] = (float) -Math.toDegrees(orientation[2]);
            // The azimuth is negated: a heading of 165 degrees stores -165 here.
            values[6] = (float) -Math.toDegrees(orientation[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
