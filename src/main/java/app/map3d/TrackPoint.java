package app.map3d;

import android.graphics.PointF;
import android.preference.PreferenceManager;

import com.ralsaria.mapslibrary.MapView;

import app.map.CoordinateConverter;
import app.map2.ElevationModel;
import app.util.AppUtil;

import java.util.Date;
import java.util.Locale;

/**
 * A point of the legacy map screens and of the legacy trackCoors table: grid position (UTM zone
 * 32, metres, as the LGL maps use), altitude z and WGS84 latitude and longitude. Not the same
 * class as app.db.TrackPoint.
 */
public class TrackPoint {

	public int x;
	public int y;
	public float z;
	public double latitude;
	public double longitude;
	public String name;
	public String description;
	public String imageName;
	public Date timestamp;
	public float accuracy;
	public float speed;

	public TrackPoint() {
	}

	public TrackPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** A GPS fix: the grid position is computed from latitude and longitude. */
	public TrackPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		PointF grid = CoordinateConverter.instance.wgsToProjected(
				new PointF((float) longitude, (float) latitude), MapView.Projection.LGL);
		x = Math.round(grid.x);
		y = Math.round(grid.y);
	}

	/** Latitude and longitude as typed, in decimal degrees. */
	public TrackPoint(String latitude, String longitude) {
		this(Double.parseDouble(latitude), Double.parseDouble(longitude));
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	/** Takes the given altitude, or with fromElevationModel the terrain height at the point. */
	public void setAltitude(boolean fromElevationModel, float altitude) {
		z = fromElevationModel ? (float) ElevationModel.getInstance().getElevation(x, y) : altitude;
	}

	/** Fills latitude and longitude from the grid position. */
	public void calculateLatLon() {
		PointF wgs = CoordinateConverter.instance.umtToWgsByProjection(new PointF(x, y), MapView.Projection.LGL);
		longitude = wgs.x;
		latitude = wgs.y;
	}

	/** Distance to another point in kilometres, with the given number of decimals. */
	public String formatDistance(TrackPoint other, int decimals) {
		return String.format(Locale.GERMAN, "%." + decimals + "f km", distanceTo(other) / 1000.0);
	}

	/**
	 * Latitude and longitude in the format chosen in the settings (preference
	 * com.ralsaria.smma.latLonSecondsStringFormat): 0 degrees and decimal minutes (9°55.980),
	 * 1 decimal degrees (9.933000°), 2 degrees, minutes and seconds (9°55'59"), the default.
	 */
	public String getCoordinateString() {
		int format = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity)
				.getInt("com.ralsaria.smma.latLonSecondsStringFormat", 2);
		return formatDegrees(latitude, format) + " N  " + formatDegrees(longitude, format) + " E";
	}

	private static String formatDegrees(double value, int format) {
		int degrees = (int) value;
		double minutes = (value - degrees) * 60;
		switch (format) {
			case 0:
				return String.format(Locale.US, "%d°%06.3f", degrees, minutes);
			case 1:
				return String.format(Locale.US, "%.6f°", value);
			default:
				return String.format(Locale.US, "%d°%02d'%02d\"", degrees, (int) minutes, (int) ((minutes - (int) minutes) * 60));
		}
	}

	/** Distance on the grid, in metres. */
	public double distanceTo(TrackPoint other) {
		return Math.hypot(x - other.x, y - other.y);
	}
}
