package track.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Track with elevation.
 */
public class ElevationTrack extends Track
{
	private List<Double> elevations = new ArrayList<Double>();
	private double minElevation = Double.MAX_VALUE;
	private double maxElevation = -Double.MAX_VALUE;

	/**
	 * Creates a new ElevationTrack.
	 * 
	 * @param name
	 *            the name of this track.
	 */
	public ElevationTrack(String name)
	{
		super(name);
	}

	private void updateElevationBounds(double elevation)
	{
		minElevation = Math.min(minElevation, elevation);
		maxElevation = Math.max(maxElevation, elevation);
	}

	/**
	 * adds a point to the track. Elevation==0.
	 * 
	 * @see Track#addPoint(double, double)
	 */
	@Override
	public synchronized void addPoint(double x, double y)
	{
		// Points added through the base method get elevation 0, so elevations keeps one entry per
		// point.
		addPointWithElevation(x, y, 0);
	}

	/**
	 * Adds the passed point to this track. Updates the bounds values, too.
	 * 
	 * @param x
	 *            x-position of the new point
	 * @param y
	 *            y-position of the new point
	 * @param elevation
	 *            elevation of the new point
	 */
	public synchronized void addPointWithElevation(double x, double y, double elevation)
	{
		// The super call reaches Track.addPoint directly, not this override, so there is no
		// recursion.
		super.addPoint(x, y);

		elevations.add(elevation);

		// Elevation 0 counts like any other value, e.g. elevations 0 and 350 give minElevation 0.
		updateElevationBounds(elevation);
	}
}
