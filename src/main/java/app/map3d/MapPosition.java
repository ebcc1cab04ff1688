package app.map3d;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapView;

import app.map.CoordinateConverter;

import java.util.Locale;

/**
 * A position of the legacy map screen: grid metres (UTM zone 32, as the LGL maps use) and WGS84
 * lat/lon. wgsToGrid and gridToWgs fill one pair from the other; both keep the TrackPoint fields
 * the same, so a position can be passed where a TrackPoint is expected.
 */
public class MapPosition extends TrackPoint {

	public int gridX;
	public int gridY;
	public double lat;
	public double lon;

	public MapPosition(int gridX, int gridY) {
		super(gridX, gridY);
		this.gridX = gridX;
		this.gridY = gridY;
	}

	public MapPosition(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		latitude = lat;
		longitude = lon;
	}

	public MapPosition(double lat, double lon, float accuracy) {
		this(lat, lon);
	}

	public void wgsToGrid() {
		PointF grid = CoordinateConverter.instance.wgsToProjected(
				new PointF((float) lon, (float) lat), MapView.Projection.LGL);
		gridX = Math.round(grid.x);
		gridY = Math.round(grid.y);
		x = gridX;
		y = gridY;
	}

	public void gridToWgs() {
		PointF wgs = CoordinateConverter.instance.umtToWgsByProjection(
				new PointF(gridX, gridY), MapView.Projection.LGL);
		lon = wgs.x;
		lat = wgs.y;
		x = gridX;
		y = gridY;
		latitude = lat;
		longitude = lon;
	}

	public String format() {
		return String.format(Locale.US, "%.5f N  %.5f E", lat, lon);
	}
}
