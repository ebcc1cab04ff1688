/*
 * Holds one recorded track position: planar coordinates, elevation, timestamp and a flag marking
 * the start of a new segment, plus a distance and an index that are set after construction.
 * bearingTo compares the coordinates of two points. equals and hashCode identify a point by its
 * id, segment flag, coordinates, elevation and timestamp, and leave distance and index out.
 */
package app.db;

import android.graphics.PointF;

import java.util.Objects;

public final class TrackPoint
{
    /**
     * Set only through setDistance and not part of equals or hashCode, so updating it keeps a
     * point's hash stable; the same holds for index.
     */
    private double distance;
    private int index;
    private final int pointId;
    private boolean isNewPart;
    /**
     * bearingTo reads x as longitude and y as latitude.
     */
    private PointF coor;
    private float elevation;
    private long timestamp;

    public TrackPoint(int pointId, boolean isNewPart, PointF coor, float elevation, long timestamp)
    {
        this.pointId = pointId;
        this.isNewPart = isNewPart;
        this.coor = coor;
        this.elevation = elevation;
        this.timestamp = timestamp;
    }

    public TrackPoint(PointF coor)
    {
        // Id 0, no new segment, and zero elevation and timestamp; only the coordinates are set.
        this(0, false, coor, 0F, 0L);
    }

    // Bearing in degrees from the given point to this one; -1 if both points are equal
    public double bearingTo(TrackPoint trackPoint)
    {
        double diffLon = coor.x - trackPoint.coor.x;
        double diffLat = coor.y - trackPoint.coor.y;
        // The coordinates are treated as flat axes, with angles measured clockwise from north.
        // Axis-aligned cases return exact angles; for example, a point due east of the argument
        // gives 90.
        if (diffLon == 0.0)
            return diffLat > 0 ? 0.0 : diffLat < 0.0 ? 180.0 : -1.0;
        if (diffLat == 0.0)
            return diffLon > 0 ? 90.0 : diffLon < 0.0 ? 270.0 : -1.0;
        // Each quadrant adds its base angle to an arctangent. For example, diffLon 1 and diffLat
        // -1 take the second branch: atan(1) is 45, plus 90 gives 135.
        if (diffLon > 0.0 && diffLat > 0.0)
            return Math.atan(diffLon / diffLat) / Math.PI * 180;
        if (diffLon > 0.0 && diffLat < 0.0)
            return Math.atan(Math.sqrt(Math.pow(diffLat, 2.0)) / diffLon) / Math.PI * 180 + 90;
        if (diffLon < 0.0 && diffLat < 0.0)
            return Math.atan(diffLon / diffLat) / Math.PI * 180 + 180;
        if (diffLon < 0.0 && diffLat > 0.0)
            return Math.atan(diffLat / Math.sqrt(Math.pow(diffLon, 2.0))) / Math.PI * 180 + 270;
        // Reached only when a NaN difference fails every comparison above.
        return -1.0;
    }

    public PointF getCoor()
    {
        return coor;
    }

    public double getDistance()
    {
        return distance;
    }

    public float getElevation()
    {
        return elevation;
    }

    public boolean isNewPart()
    {
        return isNewPart;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getIndex()
    {
        return index;
    }

    public void setCoor(PointF coor)
    {
        this.coor = coor;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    public void setElevation(float elevation)
    {
        this.elevation = elevation;
    }

    public void setNewPart(boolean isNewPart)
    {
        this.isNewPart = isNewPart;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof TrackPoint))
            return false;
        TrackPoint other = (TrackPoint) o;
        return pointId == other.pointId
                && isNewPart == other.isNewPart
                && Objects.equals(coor, other.coor)
                && Float.compare(elevation, other.elevation) == 0
                && timestamp == other.timestamp;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals. Changing any of them through a setter changes the hash,
        // so a point should not be changed while it is stored in a hashed collection.
        return (((pointId * 31 + (isNewPart ? 1 : 0)) * 31 + coor.hashCode()) * 31
                + Float.floatToIntBits(elevation)) * 31 + Long.hashCode(timestamp);
    }

    @Override
    public String toString()
    {
        return "Trackpoint(id=" + pointId + ", newpart=" + isNewPart + ", coor=" + coor
                + ", elevation=" + elevation + ", timestamp=" + timestamp + ")";
    }
}
