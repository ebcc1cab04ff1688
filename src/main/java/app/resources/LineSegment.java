package app.resources;

import android.graphics.PointF;

/**
 * Segment between a and b. All results refer to the infinite line through the two points.
 */
public class LineSegment {
	private PointF a = null;
	private PointF b = null;

	public LineSegment(PointF pointA, PointF pointB) {
		a = pointA;
		b = pointB;
	}

	/**
	 * projection of p onto the line through a and b
	 */
	public PointF project(PointF p) {
		double r = projectionParameter(p);
		return new PointF((float) (a.x + r * (b.x - a.x)), (float) (a.y + r * (b.y - a.y)));
	}

	/**
	 * position of the projection of p along the line, 0 at a and 1 at b
	 */
	public double projectionParameter(PointF p) {
		// Not clamped: it is below 0 or above 1 when the projection falls outside the segment. If
		// a equals b the denominator is zero and the result is NaN or infinite. Example: a=(0,0),
		// b=(2,0), p=(1,1) gives 0.5.
		return ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / ((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
	}

	/**
	 * squared distance between p and its projection onto the line
	 */
	public double distanceSquared(PointF p) {
		// For a=(0,0), b=(2,0), p=(1,1) the projection is (1,0) and the result is 1.
		return (project(p).x - p.x) * (project(p).x - p.x) + (project(p).y - p.y) * (project(p).y - p.y);
	}

}
