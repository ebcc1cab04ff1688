/*
 * Converts rotation-vector sensor events into azimuth, pitch and roll in degrees and passes them
 * to every added OrientationListener. One process-wide instance is shared by all callers. It
 * registers with the SensorManager when the first listener is added, if the device has the sensor,
 * and unregisters when the last listener is removed.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's rotation-vector sensor as azimuth, pitch and roll in degrees. The sensor is
 * registered while at least one listener is added.
 */
public class CompassSensor implements SensorEventListener {

	private static CompassSensor instance;
	private final SensorManager sensorManager;
	private final List<OrientationListener> listeners = new ArrayList<>();
	/**
	 * Reused for every event, so no arrays are allocated per update; getOrientation fills the
	 * second one with azimuth, pitch and roll in radians.
	 */
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];

	public static synchronized CompassSensor getInstance(Context context) {
		if (instance == null) {
			// The application context keeps this long-lived instance from holding the caller's
			// activity.
			instance = new CompassSensor(context.getApplicationContext());
		}
		return instance;
	}

	private CompassSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public synchronized void addListener(OrientationListener listener) {
		// Ignoring duplicates means a listener is notified once per event and keeps the size check
		// below accurate.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// Registers only when the list goes from empty to one listener; without the sensor no
		// events arrive.
		if (listeners.size() == 1 && sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public synchronized void removeListener(OrientationListener listener) {
		// Removing a listener that was never added changes nothing and leaves the sensor
		// registered.
		if (listeners.remove(listener) && listeners.isEmpty() && sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		SensorManager.getOrientation(rotationMatrix, orientation);
		// Iterating a copy lets a listener add or remove itself during its own callback.
		for (OrientationListener l : new ArrayList<>(listeners)) {
			// Radians become degrees, so an azimuth of π/2 is reported as 90.
			l.onOrientation((float) Math.toDegrees(orientation[0]),
					(float) Math.toDegrees(orientation[1]), (float) Math.toDegrees(orientation[2]));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
