/*
 * Marker built from pixel coordinates and a view scale; the constructor keeps none of them.
 */
package track.model;

public class Marker
{
    public Marker(int pixelX, int pixelY, double viewScale)
    {
    }
}
