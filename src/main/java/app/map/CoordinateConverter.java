/*
 * Converts positions between WGS84 longitude/latitude (a PointF with x as longitude and y as
 * latitude), Swiss grid coordinates, transverse Mercator easting/northing and fractional tile
 * positions of a zoom level, and measures tracks. wgsToTile and tileToWgs switch on the map
 * projection: MERCATOR uses web tile formulas, SWISS goes through wgsToSwiss/swissToWgs, and BEV
 * and LGL go through wgsToUtm/umtToWgs with central meridian 15° or 9°, then shift by the level
 * origin and scale by the tile size in metres. wgsToUtm and umtToWgs share static ellipsoid values
 * that whichever of them runs first computes. Track length and area build on distanceBetween.
 */
package app.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.location.Location;
import android.util.TypedValue;

import app.db.Track;
import app.db.TrackPoint;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.mapslibrary.ZoomLevelDesc;

import kotlin.NoWhenBranchMatchedException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public final class CoordinateConverter {
    /**
     * Single shared instance; the private constructor below prevents others, and the cached
     * ellipsoid fields are static anyway.
     */
    public static final CoordinateConverter instance = new CoordinateConverter();
    /**
     * Zero means the ellipsoid values are not computed yet; eccentricitySquared actually holds
     * e²/(1−e²), not e².
     */
    private static float eccentricity;
    private static float eccentricityPow4;
    private static float eccentricityPow6;
    private static float eccentricitySquared;

    private CoordinateConverter() { }

    // Swiss grid coordinates to WGS84 longitude/latitude (approximate formulas)
    public final PointF swissToWgs(PointF ch) {
        // Shifts the grid origin (600000, 200000) to zero and scales to millions of metres; the
        // polynomials give 10000-arc-second units, which 10000/3600 turns into degrees. Example:
        // (600000, 200000) gives x = y = 0, so lon ≈ 2.6779094·2.7778 ≈ 7.4386° and lat ≈
        // 46.9511°.
        double y = (ch.y - 200000.0) / 1000000.0;
        double x = (ch.x - 600000.0) / 1000000.0;
        return new PointF((float) (((2.6779094 +
                4.728982 * x +
                0.791484 * x * y +
                0.1306 * x * (y * y) -
                0.0436 * (x * x * x)) * 10000 / 3600)),
                (float) ((16.9023892 +
                        3.238272 * y -
                        0.270978 * (x * x) -
                        0.002528 * (y * y) -
                        0.0447 * (x * x) * y -
                        0.0140 * (y * y * y)) * 10000 / 3600));
    }

    // Even-odd ray casting test
    public final boolean isPointInPolygon(List<? extends PointF> poly, PointF lonLat) {
        boolean isInPolygon = false;

        // j trails i, starting at the last vertex, so the closing edge from last to first vertex
        // is tested too; an empty polygon never loops and yields false.
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            // Counts only edges that straddle the point's longitude, with one end strictly
            // greater, so the divisor is never zero, and lie above the point; an odd number of
            // such crossings means inside.
            if ((poly.get(i).x > lonLat.x) != (poly.get(j).x > lonLat.x) &&
                    lonLat.y < (poly.get(j).y - poly.get(i).y) * (lonLat.x - poly.get(i).x) / (poly.get(j).x - poly.get(i).x) + poly.get(i).y ) {
                isInPolygon = !isInPolygon;
            }
        }
        return isInPolygon;
    }

    public final String formatTimestamp(Date date) {
        Date tmp = date;
        // A null date formats the current time.
        if (tmp == null) {
            tmp = new Date();
        }

        // Uses the default time zone; MONTH is zero-based, hence the +1, giving "yyyy-MM-dd
        // HH:mm:ss".
        Calendar now = GregorianCalendar.getInstance();
        now.setTime(tmp);
        return now.get(Calendar.YEAR) + "-" + pad2(now.get(Calendar.MONTH) + 1)
                + "-" + pad2(now.get(Calendar.DAY_OF_MONTH))
                + " " + pad2(now.get(Calendar.HOUR_OF_DAY))
                + ":" + pad2(now.get(Calendar.MINUTE))
                + ":" + pad2(now.get(Calendar.SECOND));
    }

    public final float dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        // Scales by the screen density, e.g. 10 dp at density 2.0 gives 20 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics());
        return px;
    }

    public final float distanceBetween(PointF a, PointF b) {
        // Location serves only as a carrier for distanceTo, which returns the distance in metres;
        // the provider name is irrelevant.
        Location locA = new Location("");
        locA.setLatitude(a.y);
        locA.setLongitude(a.x);

        Location locB = new Location("");
        locB.setLatitude(b.y);
        locB.setLongitude(b.x);

        return locA.distanceTo(locB);
    }

    public final String pad2(int i) {
        String s = Integer.toString(i);
        // Pads only one-character strings: 7 becomes "07", while 12 or 123 are returned as they
        // are.
        return s.length() == 1 ? "0" + s : s;
    }

    public final PointF wgsToTile(PointF lonLat, MapView.Projection projection, ZoomLevelDesc level) {
        float x, y;

        switch (projection) {
            case MERCATOR: {
                // 2^tilematrix tiles per row; the int shift limits tilematrix to 30.
                double tilesInRow = 1 << level.getTilematrix();
                double lon = lonLat.x;
                double lat = lonLat.y;
                double rlat = lat * Math.PI / 180d;
                // Longitude −180..180 maps linearly onto 0..tilesInRow; e.g. with 4 tiles per row,
                // lon 0 gives 2.0.
                x = (float) (((lon + 180) / 360d) * tilesInRow);
                // Web Mercator row: lat 0 gives log(tan 0 + 1/cos 0) = 0, so y = tilesInRow/2, the
                // middle row; the integer part is the tile and the fraction is the position inside
                // it.
                y = (float) ((1 - Math.log(Math.tan(rlat) + 1 / Math.cos(rlat)) / Math.PI) / 2 * tilesInRow);

                break;
            }
            case SWISS: {
                PointF swiss = wgsToSwiss(lonLat);
                // Rows count downward from the level's top edge Y0 because northing grows
                // northward.
                x = (swiss.x - level.getX0()) / level.getTileMeters();
                y = (level.getY0() - swiss.y) / level.getTileMeters();
                break;
            }
            case BEV:
            case LGL: {
                PointF umt = wgsToProjected(lonLat, projection);
                x = (umt.x - level.getX0()) / level.getTileMeters();
                // These levels index rows one lower than SWISS; tileToWgs adds the 1 back so the
                // two conversions stay inverse.
                y = ((level.getY0() - umt.y) / level.getTileMeters()) - 1;
             break;
            }
            // Unknown projections are logged and yield (0, 0) instead of failing.
            default: {
                Logging.logError(this, () -> "No projection we know ... " + projection);
                x = 0;
                y = 0;
            }
        }

        return new PointF(x, y);
    }

    // Length of the track from the given point to its end, skipping jumps to new parts
    public final float distanceFrom(Track track, int idx) {
        // idx must be a valid index; if it is the last point, the loop is skipped and the result
        // is 0.
        PointF lastCoor = track.getTrackpoints().get(idx).getCoor();
        float distance = 0f;

        int i = idx + 1;
        int end = track.getTrackpoints().size();
        if (i < end) {
            do {
                TrackPoint tp = track.getTrackpoints().get(i);
                // A point that starts a new part adds no length for the jump to it, but lastCoor
                // still moves to it, so the next segment is measured from that point. Example: A,
                // B, C(new part), D sums |AB| + |CD|.
                if (!tp.isNewPart()) {
                    distance += distanceBetween(lastCoor, tp.getCoor());
                }
                lastCoor = tp.getCoor();
                i++;
            } while (i < end);
        }

        return distance;
    }

    public final PointF tileToWgs(PointF tile, MapView.Projection projection, ZoomLevelDesc level) {
        float lon, lat;
        switch (projection) {
            case MERCATOR: {
                // Inverse of the MERCATOR branch of wgsToTile; e.g. n = 4 and tile (2, 2) give
                // lat1 = 0, so lon 0 and lat 0.
                double n = 1 << level.getTilematrix();
                double lon1 = tile.x / n;
                lon = (float) (360d * lon1 - 180d);
                double lat1 = Math.PI - (2d * Math.PI * (tile.y / n));
                lat = (float) (180d / Math.PI * Math.atan(Math.sinh(lat1)));
                break;
            }
            case SWISS: {
                // Inverse of the SWISS branch of wgsToTile: the tile position is scaled back to
                // grid metres from the level origin.
                double x = level.getX0() + tile.x * level.getTileMeters();
                double y = level.getY0() - tile.y * level.getTileMeters();
                PointF tmp = swissToWgs( new PointF((float) x, (float) y));
                lon = tmp.x;
                lat = tmp.y;
                break;
            }
            case BEV:
            case LGL: {
                double x = level.getX0() + tile.x * level.getTileMeters();
                // tile.y + 1 undoes the extra row subtracted in wgsToTile for BEV and LGL.
                double y = level.getY0() - (tile.y + 1) * level.getTileMeters();
                PointF tmp = umtToWgsByProjection(new PointF((float) x, (float) y), projection);
                lon = tmp.x;
                lat = tmp.y;
                break;
            }
            default: {
                Logging.logError(this, () -> "Unsupported projection requested: " + projection);
                lon = 0;
                lat = 0;
            }
        }
        return new PointF(lon, lat);
    }

    public final PointF toWgs(PointF pos, MapView.Projection projection) {
        switch (projection) {
            case MERCATOR:
                // MERCATOR positions are already longitude/latitude, so the same PointF instance
                // is returned.
                return pos;
            case LGL:
            case BEV:
                return umtToWgsByProjection(pos, projection);
            case SWISS:
                return swissToWgs(pos);
            default:
                // Unlike the tile conversions, an unknown projection throws here rather than
                // logging.
                throw new NoWhenBranchMatchedException();
        }
    }

    // Area enclosed by a closed track in square kilometres; 0 if the track is not closed
    public final float trackArea(Track track) {
        // Tracks with a break have no enclosed area.
        if (track.hasBreak()) {
            return 0f;
        }

        // A track counts as closed only if its first and last points lie no farther apart than
        // 1/40 of its length, e.g. at most 100 m for a 4000 m track; the track needs at least one
        // point.
        if (distanceBetween(track.getTrackpoints().get(0).getCoor(),
                track.getTrackpoints().get(track.getTrackpoints().size() - 1).getCoor()) >
                (distanceFrom(track, 0) / 40)) {
            return 0f;
        }

        float earth = 6378137f;
        double area = 0d;
        List<TrackPoint> tps = track.getTrackpoints();

        int index = 0;
        int size = track.getTrackpoints().size();
        if (size > 0) {
            do {
                PointF prv;
                PointF cur;

                // For the first point, the previous point wraps to the last one, closing the
                // polygon.
                int i = index > 0 ? index - 1 : tps.size() - 1;

                prv = tps.get(i).getCoor();
                cur = tps.get(index).getCoor();

                // Sums Δlon·(2 + sin φ1 + sin φ2) over all edges; multiplying by R²/2 below turns
                // this into the area on a sphere of radius 6378137 m.
                area += Math.toRadians(cur.x - prv.x) *
                        (2 + Math.sin(Math.toRadians(prv.y)) + Math.sin(Math.toRadians(cur.y)));

                index++;
            } while (index < size);
        }

        // Divides by 10^6 to turn m² into km²; abs makes the result independent of whether the
        // track runs clockwise or counterclockwise.
        return Math.abs((float) (-(area * earth * earth / 2) / 1000000));
    }

    // Transverse Mercator easting/northing to longitude/latitude around the given central meridian
    public final PointF umtToWgs(float lambdaNull, PointF umt) {
        // Central meridian in radians; it is only added back at the end.
        double lambdaNull1 = lambdaNull * Math.PI / 180;

        double semiMinorAxis = 6356752.3142;
        double semiMajorAxis = 6378137;
        // WGS84 ellipsoid axes and the 0.9996 scale on the central meridian.
        double scaleFactor = 0.9996;

        // Computed once and shared with wgsToUtm, whichever method runs first.
        if (eccentricity == 0.0f) {
            eccentricity = (float) Math.sqrt(1-(semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis));
            eccentricityPow4 = eccentricity * eccentricity * eccentricity * eccentricity;
            eccentricityPow6 = eccentricity * eccentricity * eccentricity * eccentricity * eccentricity * eccentricity;
            eccentricitySquared = eccentricity * eccentricity / (1 - eccentricity * eccentricity);
        }

        // Rectifying angle from the northing, which is used as counted from the equator; only the
        // easting has a false offset removed below.
        double mu = (umt.y / scaleFactor / (semiMajorAxis * (1 - eccentricity * eccentricity / 4.0 - eccentricityPow4 * 3.0 / 64 - eccentricityPow6 * 5.0 / 256)));

        double n = (1 - Math.sqrt(1.0 - eccentricity * eccentricity)) / (1 + Math.sqrt(1.0 - eccentricity * eccentricity));
        // lambdaF holds the footpoint latitude, obtained by expanding mu in powers of n; the later
        // terms correct it by the distance from the central meridian.
        double lambdaF = mu +
                (3 * n / 2 - 27 * n * n * n / 32) * Math.sin(2 * mu) +
                (21 * n * n / 16 - 55 * n * n * n * n / 32) * Math.sin(4 * mu) +
                (151 * n * n * n / 96) * Math.sin(6 * mu) +
                (1097 * n * n * n * n / 512) * Math.sin(8 * mu);

        double cosLambdaF = Math.cos(lambdaF);
        double sinLambdaF = Math.sin(lambdaF);
        double tanLambdaF = Math.tan(lambdaF);
        double etaFsquared = eccentricitySquared * cosLambdaF * cosLambdaF;
        double tauF = tanLambdaF * tanLambdaF;

        double rho = semiMajorAxis * (1.0 - eccentricity * eccentricity) / Math.pow((1 - eccentricity * eccentricity * sinLambdaF * sinLambdaF), 1.5);
        double nu  = semiMajorAxis /  Math.sqrt(1 - eccentricity * eccentricity * sinLambdaF * sinLambdaF);

        // Easting offset from the 500000 m false easting, in units of the scaled curvature radius;
        // at easting 500000, deltaE is 0, so lat equals lambdaF and the longitude equals the
        // central meridian.
        double deltaE = (umt.x - 500000.0) / (scaleFactor * nu);

        double lat = lambdaF - nu * tanLambdaF / rho *
                (deltaE * deltaE / 2 -
                        (5 + 3 * tauF + 10 * etaFsquared - 4 * etaFsquared * etaFsquared - eccentricitySquared * 9.0) * ((deltaE * deltaE) * (deltaE * deltaE)) / 24 +
                        (61 + 90 * tauF + 298 * etaFsquared + 45 * tauF * tauF - 3 * etaFsquared * etaFsquared - eccentricitySquared * 252.0) * ((deltaE * deltaE) * (deltaE * deltaE)) * (deltaE * deltaE) / 720);

        double tmpLambda = (deltaE -
                (1 + 2 * tauF + etaFsquared) * deltaE * deltaE * deltaE / 6 +
                (5 - 2 * etaFsquared + 28 * tauF - 3 * etaFsquared * etaFsquared + eccentricitySquared * 8.0 + 24 * tauF * tauF) * ((deltaE * deltaE) * (deltaE * deltaE)) * deltaE / 120) / cosLambdaF;

        // The longitude is the central meridian plus the series offset.
        double lng = lambdaNull1 + tmpLambda;

        return new PointF((float) (lng * 180 / Math.PI),
                (float) (lat * 180 / Math.PI));
    }

    /**
     * The argument holds easting/northing despite its name; LGL uses meridian 9°, BEV 15°, and
     * anything else logs and yields (0, 0).
     */
    public final PointF umtToWgsByProjection(PointF lonLat, MapView.Projection projection) {
        if (projection == MapView.Projection.LGL) {
            return umtToWgs(9.0f, lonLat);
        } else if (projection == MapView.Projection.BEV) {
            return umtToWgs(15.0f, lonLat);
        } else {
            Logging.logError(this, () -> "WGS-to-UMT called on wrong projection: " + projection);
            return new PointF(0.0f, 0.0f);
        }
    }

    // WGS84 longitude/latitude to Swiss grid coordinates (approximate formulas)
    public final PointF wgsToSwiss(PointF wgs) {
        // Works in arc seconds with fixed offsets, scaled by 10000; at x = y = 0 the result is
        // (600072.37, 200147.07) grid metres.
        double y = (wgs.y * 3600.0 - 169028.66) / 10000;
        double x = (wgs.x * 3600.0 - 26782.5) / 10000;

        return new PointF((float) (
                     211455.93 * x +
                     600072.37 -
                     10938.51  * x * y -
                     0.36      * x * (y * y) -
                     44.54     * (x * x * x)),
                (float) (
                       308807.95 * y +
                       200147.07 +
                       3745.25   * (x * x) +
                       76.63     * (y * y) -
                       194.56    * (x * x) * y +
                       119.79    * (y * y * y)));
    }

    // Longitude/latitude to Transverse Mercator easting/northing around the given central meridian
    public final PointF wgsToUtm(float lambdaNull, PointF wgs) {
        double lambdaNull1 = lambdaNull * Math.PI / 180;

        double semiMinorAxis = 6356752.3142;
        double semiMajorAxis = 6378137;
        double scaleFactor = 0.9996;

        // Same lazy initialisation as in umtToWgs; both methods read the same static fields.
        if (eccentricity == 0.0f) {
            eccentricity = (float) Math.sqrt(1-(semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis));
            eccentricityPow4 = eccentricity * eccentricity * eccentricity * eccentricity;
            eccentricityPow6 = eccentricity * eccentricity * eccentricity * eccentricity * eccentricity * eccentricity;
            eccentricitySquared = eccentricity * eccentricity / (1 - eccentricity * eccentricity);
        }

        double phi = wgs.y * Math.PI / 180;
        double lambda = wgs.x * Math.PI / 180;

        float sinPhi = (float) Math.sin(phi);
        float cosPhi = (float) Math.cos(phi);
        float cosPhiPow2 = cosPhi * cosPhi;
        double tanPhi = Math.tan(phi);

        // Radius of curvature in the prime vertical at latitude phi.
        double nu = semiMajorAxis / Math.pow(1.0 - eccentricity * eccentricity * sinPhi * sinPhi, 0.5);

        // Meridian arc length from the equator to phi as a series in the eccentricity; it gives
        // the northing on the central meridian.
        double meridianArc = semiMajorAxis * ((1.0 - eccentricity * eccentricity / 4.0 - eccentricityPow4 * 3.0 / 64.0 - eccentricityPow6 * 5.0 / 256.0) * phi
                - (eccentricity * 3.0 * eccentricity / 8.0 + eccentricityPow4 * 3.0 / 32.0 + eccentricityPow6 * 45.0 / 1024.0) * Math.sin(2.0 * phi)
                + (eccentricityPow4 * 15.0 / 256.0 + eccentricityPow6 * 45.0 / 1024.0) * Math.sin(phi * 4.0)
                - eccentricityPow6 * 35.0 / 3072.0 * Math.sin(phi * 6.0));

        double tanPhiPow2 = tanPhi * tanPhi;
        double deltaLambda = lambda - lambdaNull1;

        // Series in deltaLambda up to the third power plus the 500000 m false easting; on the
        // central meridian, easting is 500000 and northing is 0.9996 times the meridian arc.
        double easting = scaleFactor * nu * cosPhi * deltaLambda
                + scaleFactor * nu * cosPhiPow2 * cosPhi / 6.0 * (1.0 - tanPhiPow2 + eccentricitySquared * cosPhiPow2) * deltaLambda * deltaLambda * deltaLambda
                + 500000.0;

        double northing = meridianArc * scaleFactor
                + scaleFactor * nu * (float) Math.sin(2.0 * phi) / 4.0 * deltaLambda * deltaLambda
                + scaleFactor * nu * sinPhi * cosPhiPow2 * cosPhi / 24.0
                * (5.0 - tanPhiPow2 + eccentricitySquared * 9.0 * cosPhiPow2 + eccentricitySquared * 4.0 * eccentricitySquared * cosPhiPow2 * cosPhiPow2)
                * deltaLambda * deltaLambda * deltaLambda * deltaLambda;

        return new PointF((float) (easting), (float) (northing));
    }

    public final PointF wgsToProjected(PointF lonLat, MapView.Projection projection) {
        // Only LGL and BEV are transverse Mercator; any other projection logs an error and still
        // returns Swiss grid coordinates.
        if (projection == MapView.Projection.LGL) {
            return wgsToUtm(9.0f, lonLat);
        } else if (projection == MapView.Projection.BEV) {
            return wgsToUtm(15.0f, lonLat);
        } else {
            if (projection == MapView.Projection.SWISS) {
                Logging.logError(this, () -> "WGS-to-UMT called on swiss projection: " + projection);
                return wgsToSwiss(lonLat);
            } else {
                Logging.logError(this, () -> "WGS-to-UMT called on wrong projection: " + projection);
                return wgsToSwiss(lonLat);
            }
        }
    }
}
