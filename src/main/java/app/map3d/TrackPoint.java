package app.map3d;

/**
 * A point of the legacy map screens: grid position (UTM zone 32, metres) and WGS84 latitude and
 * longitude. Not the same class as app.db.TrackPoint.
 */
public class TrackPoint {

	public int x;
	public int y;
	public double latitude;
	public double longitude;

	public TrackPoint() {
	}

	public TrackPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
