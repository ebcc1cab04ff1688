/*
 * Draws a track's elevation profile. setTrack walks the track points once and fills parallel
 * arrays of running distance and altitude. In the same pass it finds the altitude range and the
 * point nearest a selected position, then calls invalidate. onDraw scales these values to the view
 * size and paints a filled profile, grid lines, a red marker and text labels. Nothing but a clear
 * is drawn until setTrack has run, and each call replaces all earlier results.
 */
package app.ui3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;

import com.ralsaria.mapslibrary.MapView;

import app.db.Track;
import app.db.TrackPoint;
import app.map.CoordinateConverter;
import app.map2.ElevationModel;
import app.util.AppUtil;

import java.util.List;

/**
 * Can show a simple Track Graph
 */
class TrackGraphView2 extends View {
    private Track track;
    double distanceSum;

    /**
     * Parallel arrays with one entry per track point: the running distance at that point and its
     * altitude.
     */
    double[] distances;
    double[] altitudes;
    double minAltitude;
    double maxAltitude;
    /**
     * A value of -1 in selectedAltitude or selectedDistance means no point matched, and onDraw
     * then skips the marker.
     */
    double selectedAltitude; // Position that should be highlighted
    double selectedDistance;
    Paint paint = new Paint();

    public TrackGraphView2(Context context) {
        super(context);
    }

    /**
     * Set Track
     *
     * @param selectedPositionWgs Highlights the graph point.
     */
    public void setTrack(Track track, PointF selectedPositionWgs) {
        this.track = track;
        List<TrackPoint> trackPoints = track.getTrackpoints();
        int trackPointCount = trackPoints.size();
        distances = new double[trackPointCount];
        altitudes = new double[trackPointCount];
        selectedAltitude = -1;
        selectedDistance = -1;
        distanceSum = 0;
        minAltitude = 10000; // Positive so we can get real min
        maxAltitude = 0;
        CoordinateConverter converter = CoordinateConverter.instance;
        if (selectedPositionWgs != null) {
            // Distances and the match below are measured in LGL projected coordinates, so the
            // selected position is converted once, before the loop.
            selectedPositionWgs = converter.wgsToProjected(selectedPositionWgs, MapView.Projection.LGL);
        }
        PointF lastProjectedTrackPoint = null;
        int pointIndex = 0;
        float selectedBestDistance = 1000;
        for (int trackPointIndex = 0; trackPointIndex < trackPointCount; trackPointIndex++) {
            TrackPoint trackPoint = trackPoints.get(trackPointIndex);
            float altitude;
            PointF projectedTrackPoint = converter.wgsToProjected(trackPoint.getCoor(), MapView.Projection.LGL);
            // Add to distanceSum
            if (!trackPoint.isNewPart()) {
                float deltaX = projectedTrackPoint.x - lastProjectedTrackPoint.x;
                float deltaY = projectedTrackPoint.y - lastProjectedTrackPoint.y;
                float trackPointDistanceDeltaM = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                distanceSum += trackPointDistanceDeltaM;
            }
            distances[pointIndex] = distanceSum;
            // Add to altitudes
            altitude = trackPoint.getElevation();
            // Elevations below 1 are replaced by the ElevationModel value at the projected
            // position, truncated to ints.
            if (altitude < 1) {
                altitude = (float) ElevationModel.getInstance().getElevation((int) projectedTrackPoint.x, (int) projectedTrackPoint.y);
            }
            altitudes[pointIndex] = altitude;
            // Check if it's the selected point
            if (selectedPositionWgs != null
                    && Math.abs(selectedPositionWgs.x - projectedTrackPoint.x) < 8) {
                if (Math.abs(selectedPositionWgs.y - projectedTrackPoint.y) < 8) {
                    // Inside the 8-unit box, closeness is the larger of the two axis offsets. For
                    // a selection at (100, 100) and a point at (105, 97) that is 5. The starting
                    // best of 1000 means the first point inside the box always wins, and strict
                    // less-than keeps the earlier point on ties.
                    float selectedCurrentDistance = Math.max(Math.abs(selectedPositionWgs.x - projectedTrackPoint.x), Math.abs(selectedPositionWgs.y - projectedTrackPoint.y));
                    if (selectedCurrentDistance < selectedBestDistance) {
                        selectedAltitude = altitude;
                        selectedDistance = distanceSum;
                        selectedBestDistance = selectedCurrentDistance;
                    }
                }
            }
            // Find min/max altitude
            if (altitude > 0 && altitude < minAltitude) {
                minAltitude = altitude;
            }
            if (altitude > maxAltitude) {
                maxAltitude = altitude;
            }
            pointIndex++;
            lastProjectedTrackPoint = projectedTrackPoint;
        }
        Log.e("TrackGraph", this.toString());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        if (track == null) return; // No data
        Path path;
        int width = getWidth();
        int height = getHeight();
        // Calculate scaling
        double altitudeDistance = (maxAltitude - minAltitude) * 1.1; // 110%
        // limit for very smooth elevation
        if (altitudeDistance < distanceSum / 40) {
            altitudeDistance = distanceSum / 40;
        }
        // Fill with color
        paint.setColor(Color.argb(0xff, 0x32, 0xCC, 0x36));
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
        path.moveTo(0, height);
        int lastX = -1;
        for (int pointIndex = 0; pointIndex < distances.length; pointIndex++) {
            int xOffset = (int) Math.round((width * distances[pointIndex]) / distanceSum);
            // Only points that land in a pixel column further right are added, so when several
            // points share a column, only the first is drawn.
            if (xOffset > lastX) {
                int yOffset = height - (int) Math.round((height * (altitudes[pointIndex] - minAltitude)) / altitudeDistance);
                // Clamped to two pixels above the bottom so the lowest parts of the profile stay
                // visible.
                if (yOffset >= height - 2) yOffset = height - 2;
                path.lineTo(xOffset, yOffset);
                lastX = xOffset;
            }
        }
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
        // Draw Lines
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppUtil.scaleToPixels(1));
        int horizontalLineStep;
        int verticalLineStep = 10;
        // The distance grid step depends on total length: above 20000 every 5000, above 1500 every
        // 1000, above 150 every 100, otherwise every 10.
        if (distanceSum > 20000) {
            horizontalLineStep = 5000;
        } else if (distanceSum > 1500) {
            horizontalLineStep = 1000;
        } else if (distanceSum > 150) {
            horizontalLineStep = 100;
        } else {
            horizontalLineStep = 10;
        }
        // Later checks overwrite earlier ones, so the largest threshold that matches wins; a span
        // of 600 gives a step of 100.
        if (altitudeDistance > 100) {
            verticalLineStep = 20;
        }
        if (altitudeDistance > 200) {
            verticalLineStep = 50;
        }
        if (altitudeDistance > 500) {
            verticalLineStep = 100;
        }
        if (altitudeDistance > 1000) {
            verticalLineStep = 200;
        }
        if (distanceSum > 10) {
            // Distance
            for (int horizontalStep = horizontalLineStep; horizontalStep < distanceSum; horizontalStep += horizontalLineStep) {
                int xOffset = (int) Math.round((width * horizontalStep) / distanceSum);
                canvas.drawLine(xOffset, 0, xOffset, height, paint);
            }
        }
        if (maxAltitude - minAltitude > 10) {
            // Altitude
            for (int verticalStep = ((int) minAltitude) - ((int) minAltitude) % verticalLineStep; verticalStep < minAltitude + altitudeDistance; verticalStep += verticalLineStep) {
                int yOffset = height - (int) Math.round((height * (verticalStep - minAltitude)) / altitudeDistance);
                canvas.drawLine(0, yOffset, width, yOffset, paint);
            }
        }
        // Draw selected point
        if (selectedAltitude != -1 && selectedDistance != -1) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            int xOffset = (int) Math.round((width * selectedDistance) / distanceSum);
            int yOffset = height - (int) Math.round((height * (selectedAltitude - minAltitude)) / altitudeDistance);
            if (yOffset >= height - 2) yOffset = height - 2;
            canvas.drawCircle(xOffset, yOffset, AppUtil.scaleToPixels(4), paint);
        }
        // Draw min/max Altitude
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(AppUtil.scaleToPixels(12));
        canvas.drawText("" + Math.round(minAltitude), 0, height - AppUtil.scaleToPixels(5), paint);
        int maxLabelY = height - (int) Math.round((height * (maxAltitude - minAltitude)) / altitudeDistance);
        // Keeps the max label at least 18 scaled units above the bottom so it does not overlap the
        // min label.
        if (maxLabelY > height - AppUtil.scaleToPixels(18)) maxLabelY = height - AppUtil.scaleToPixels(18);
        canvas.drawText("" + Math.round(maxAltitude), 0, maxLabelY, paint);
        // Draw total Distance
        paint.setTextAlign(Paint.Align.RIGHT);
        if (distanceSum < 1000) {
            canvas.drawText("" + Math.round(distanceSum) + " m", width, height - AppUtil.scaleToPixels(5), paint);
        } else {
            // Rounds before dividing, so a total of 2345.6 shows as 2.346 km.
            canvas.drawText("" + Math.round(distanceSum) / (float) 1000 + " km", width, height - AppUtil.scaleToPixels(5), paint);
        }
    }

    @Override
    public String toString() {
        return "TrackGraphView{" +
                "distanceSum=" + distanceSum +
                ", minAltitude=" + minAltitude +
                ", maxAltitude=" + maxAltitude +
                '}';
    }
}
