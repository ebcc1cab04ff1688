package track.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Track consists of a list of x/y-tuples.
 * 
 * Also keeps the max/min-values of x and y, which are updated when new points are added.
 */
public class Track implements Serializable
{
    private List<Double> xValues = new ArrayList<Double>();
    private List<Double> yValues = new ArrayList<Double>();

    /**
     * Bounds start inverted so the first point sets both min and max. With no points, getMinX() is
     * greater than getMaxX().
     */
    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;

    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    private String name;

    private int index;

    public Track(String name)
    {
        this(name, 0);
    }

    public Track(String name, int index)
    {
        this.name = name;
        this.index = index;

        // Both lists are still empty here, so this only resets the bounds to their start values.
        recalculateBounds();
    }

    private void recalculateBounds()
    {
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;

        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;

        int pointCount = pointCount();
        for (int i = 0; i < pointCount; ++i)
        {
            updateBounds(getX(i), getY(i));
        }
    }

    private void updateBounds(double x, double y)
    {
        // Math.min and Math.max return NaN if either argument is NaN, so one NaN coordinate leaves
        // that bound NaN from then on.
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /**
     * Adds the passed point to this track. Updates the bounds values, too.
     * 
     * @param x x-position of the new point
     * @param y y-position of the new point
     */
    public synchronized void addPoint(double x, double y)
    {
        // Index i in both lists is one point, so the two lists must always grow together.
        xValues.add(x);
        yValues.add(y);

        updateBounds(x, y);
    }

    /**
     * @return the number of points on the track
     */
    public synchronized int pointCount()
    {
        return xValues.size();
    }

    public double getMaxX()
    {
        return maxX;
    }
    
    public double getMaxY()
    {
        return maxY;
    }

    public double getMinX()
    {
        return minX;
    }
    
    public double getMinY()
    {
        return minY;
    }
    
    /**
     * @return the index passed to the constructor
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return the name of this track
     */
    public String getName()
    {
        return name;
    }

    public synchronized double getX(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to pointCount()-1.
        return xValues.get(index).doubleValue();
    }

    public synchronized double getY(int index)
    {
        return yValues.get(index).doubleValue();
    }
}
