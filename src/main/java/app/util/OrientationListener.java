package app.util;

/** Receives device orientation from CompassSensor, in degrees. */
public interface OrientationListener {

	void onOrientation(float azimuth, float pitch, float roll);
}
