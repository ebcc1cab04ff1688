/*
 * Draws an elevation profile of a track. loadTrack projects each track point with the map view's
 * projection, adds up the distance along the track, and fills in missing elevations from the
 * terrain tile cache. It also picks the point nearest a touch position. onDraw then plots those
 * results as a filled area with distance grid lines, a touch marker and labels for min, max and
 * total. The two methods share their results only through fields, and while loaded the view
 * registers a RedrawAction as the cache's callback, so each callback invocation re-runs loadTrack
 * with the stored inputs until a detach swaps in NoOpAction.
 */
package com.ralsaria.mapslibrary.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralsaria.mapslibrary.MapActivity;

import app.map.CoordinateConverter;
import app.map.DhmTileCache;
import app.map.ResourceIds;

import app.ui.TrackEditFragment;

import app.db.Track;
import app.db.TrackPoint;

import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TrackGraphView extends View {
    private Paint paint;
    public Track track;
    /**
     * Elevation per track point, index-aligned with distances and with the track's point list;
     * rebuilt by every visible loadTrack.
     */
    public double[] values;
    /**
     * Cumulative along-track distance at each point in projected map units; never decreases, since
     * each step adds a non-negative segment length.
     */
    public double[] distances;
    /**
     * maxAltitude starts at zero, so negative elevations never raise it; minAltitude only takes
     * elevations above zero.
     */
    private double maxAltitude;
    private double minAltitude;
    private double distanceSum;
    public MapActivity mainActivity;
    public TrackEditFragment trackFragment;
    /**
     * -1.0 in targetValue or targetDistance means no track point lay near the touch, and onDraw
     * then skips the marker.
     */
    private double targetValue;
    private double targetDistance;
    private DhmTileCache mapDHM;
    /**
     * Callback handed to the terrain cache; a RedrawAction for this view unless replaced.
     */
    private Function0<Unit> listener;
    /**
     * Touch position exactly as passed to loadTrack, kept unprojected so a replay through
     * RedrawAction projects it again with the map view's projection at that time.
     */
    private PointF touchPoint;

    public TrackGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        this.listener = new RedrawAction(this);
        this.paint = new Paint();
        // Both constructors end here, so paint, listener and the cache reference are set before
        // any load or draw.
        this.mapDHM = DhmTileCache.INSTANCE;
    }

    /**
     * Throws UninitializedPropertyAccessException until setTrack or a visible loadTrack has run;
     * the mainActivity, trackFragment, values and distances getters behave the same way.
     */
    public final Track getTrack() {
        Track track = this.track;
        if (track == null) {
            Intrinsics.throwUninitializedPropertyAccessException("track");
        }

        return track;
    }

    public final void setTrack(Track track) {
        Intrinsics.checkNotNullParameter(track, "<set-?>");
        this.track = track;
    }

    public final MapActivity getMainActivity() {
        MapActivity mainActivity = this.mainActivity;
        if (mainActivity == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainActivity");
        }

        return mainActivity;
    }

    public final void setMainActivity(MapActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<set-?>");
        this.mainActivity = mainActivity;
    }

    public final TrackEditFragment getTrackFragment() {
        TrackEditFragment trackFragment = this.trackFragment;
        if (trackFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("trackFragment");
        }

        return trackFragment;
    }

    public final void setTrackFragment(TrackEditFragment trackFragment) {
        Intrinsics.checkNotNullParameter(trackFragment, "<set-?>");
        this.trackFragment = trackFragment;
    }

    /**
     * Recomputes the profile and schedules a redraw; touch may be null, in which case no marker
     * point is chosen. Each visible call resets arrays, sums and extremes before the loop, so
     * results from a previous track never mix in.
     */
    public final void loadTrack(Track track, MapActivity mainActivity, PointF touch, TrackEditFragment trackFragment) {
        Intrinsics.checkNotNullParameter(track, "track");
        Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
        Intrinsics.checkNotNullParameter(trackFragment, "trackFragment");
        // Works only while the view is VISIBLE; a hidden graph keeps its old state and skips
        // the projection and terrain lookups.
        boolean visible = this.getVisibility() == View.VISIBLE;
        if (!visible) {
            return;
        } else {
            // The raw inputs are stored first so the getters below succeed and RedrawAction can
            // replay this exact call.
            this.touchPoint = touch;
            this.setTrack(track);
            this.setMainActivity(mainActivity);
            this.setTrackFragment(trackFragment);
            List<TrackPoint> points = this.getTrack().getTrackpoints();
            int n = points.size();
            this.setDistances(new double[n]);
            this.setValues(new double[n]);
            this.targetValue = -1.0;
            this.targetDistance = -1.0;
            this.distanceSum = 0.0;
            // A track with no positive elevation keeps minAltitude at 10000, because only values
            // above zero replace it.
            this.minAltitude = 10000.0;
            this.maxAltitude = 0.0;
            // Smallest Chebyshev offset seen so far between the touch and a projected point; any
            // match inside the ±8 box beats the starting 1000.
            float minTouchDistance = 1000.0F;
            // This local shadows the field: only the copy used for matching is projected, so the
            // field keeps the value the caller passed.
            PointF touchPoint = this.touchPoint;
            if (touchPoint != null) {
                CoordinateConverter converter = CoordinateConverter.instance;
                Intrinsics.checkNotNull(touchPoint);
                touchPoint = converter.wgsToProjected(touchPoint, mainActivity.getMapView().getProjection());
            }

            // Takes over the shared cache's callback from whatever holds it, such as another
            // view's listener or the NoOpAction set on detach; skipped when this listener is
            // already registered.
            if (!Intrinsics.areEqual(this.mapDHM.getCallback(), this.listener)) {
                this.mapDHM.setCallback(this.listener);
            }

            if (n > 0) {
                PointF previous = null;
                int j = 0;

                while(true) {
                    int i = j + 1;
                    TrackPoint trackPoint = points.get(j);
                    PointF p = CoordinateConverter.instance.wgsToProjected(trackPoint.getCoor(), mainActivity.getMapView().getProjection());
                    Date time = new Date(trackPoint.getTimestamp());
                    // A point that starts a new part adds nothing, so gaps between parts don't
                    // count; any other point adds the straight distance from the previous
                    // projected point, e.g. dx 3 and dy 4 add 5.
                    if (!trackPoint.isNewPart()) {
                        Intrinsics.checkNotNull(previous);
                        float dx = p.x - previous.x;
                        float dy = p.y - previous.y;
                        this.distanceSum += (float)Math.sqrt(dx * dx + dy * dy);
                    }

                    this.getDistances()[j] = this.distanceSum;
                    float alt = trackPoint.getElevation();
                    // An elevation of exactly 0 counts as missing and is looked up in the terrain
                    // cache at the projected point; it is written back only when positive, so a
                    // zero result is looked up again on the next load.
                    if (alt == 0.0F) {
                        DhmTileCache dhm = this.mapDHM;
                        Float dhmAltitude = dhm == null ? null : dhm.altitudeAt(p);
                        Intrinsics.checkNotNull(dhmAltitude);
                        alt = dhmAltitude;
                        if (alt > 0) {
                            trackPoint.setElevation(alt);
                        }
                    }

                    double altitude;
                    this.getValues()[j] = altitude = alt;
                    // A point matches when both axis offsets are under 8; the match with the
                    // smaller larger offset wins, e.g. offsets (3, 5) score 5 and beat (6, 1) at
                    // 6, while ties keep the earlier point.
                    if (touchPoint != null && Math.abs(touchPoint.x - p.x) < 8.0F && Math.abs(touchPoint.y - p.y) < 8.0F) {
                        float minD = Math.max(Math.abs(touchPoint.x - p.x), Math.abs(touchPoint.y - p.y));
                        if (minD < minTouchDistance) {
                            minTouchDistance = minD;
                            this.targetValue = altitude;
                            this.targetDistance = this.distanceSum;
                        }
                    }

                    // Non-positive elevations stay in values but don't lower the minimum, so
                    // missing lookups don't stretch the scale; onDraw clamps them to the bottom.
                    if (alt > 0 && altitude < this.minAltitude) {
                        this.minAltitude = altitude;
                    }

                    if (altitude > this.maxAltitude) {
                        this.maxAltitude = altitude;
                    }

                    // The loop runs once per point; previous is only updated when another point
                    // follows.
                    if (i >= n) {
                        break;
                    }

                    previous = p;
                    j = i;
                }
            }

            Log.e("smma", this.toString());
            // invalidate only schedules onDraw, which then reads the fields filled above after
            // this method returns.
            this.invalidate();
            track.computeTimes();
            this.trackFragment.updateTrackInfo(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Points the shared cache at a do-nothing callback, so its callbacks no longer re-run
        // loadTrack on this view once it has left the window.
        DhmTileCache.INSTANCE.setCallback(NoOpAction.INSTANCE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(this.paint);
        if (this.track != null) {
            int w = this.getWidth();
            int h = this.getHeight();
            CoordinateConverter converter = CoordinateConverter.instance;
            Context context = this.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "context");
            // Reserves 17 dp at the bottom for the min-altitude and distance labels, which sit 5
            // dp above the full height.
            h = h - (int)converter.dpToPx(17.0F, context);
            // Vertical span is the altitude range plus 10%, but at least a twentieth of the total
            // distance, so flat tracks don't look steep; e.g. altitudes 200 to 300 over 5000 give
            // 110 versus 250, so dH is 250.
            double dH = (this.maxAltitude - this.minAltitude) * 1.1;
            if (dH < this.distanceSum / 20.0) {
                dH = this.distanceSum / 20.0;
            }

            this.paint.setColor(ContextCompat.getColor(this.getContext(), ResourceIds.graphFillColor));
            this.paint.setStyle(Paint.Style.FILL);
            // The fill runs from the bottom-left corner along the profile to the bottom-right
            // corner and closes back along the bottom.
            Path trackPath = new Path();
            float bottom = (float)h;
            int lastX = -1;
            trackPath.moveTo(0.0F, bottom);
            int last = this.getDistances().length - 1;
            for (int i = 0; i <= last; i++) {
                // x is the point's share of the total distance across the width; a point landing
                // on an already used pixel column is skipped, so each column keeps its first
                // point.
                int x = (int)Math.round((double)w * this.getDistances()[i] / this.distanceSum);
                if (x > lastX) {
                    // y is elevation above minAltitude on the dH scale, e.g. h 200, value 300, min
                    // 200 and dH 250 give 200 - 80 = 120; clamping at h - 2 keeps points at or
                    // below the minimum just above the bottom.
                    int y = h - (int)Math.round((double)h * (this.getValues()[i] - this.minAltitude) / dH);
                    if (y >= h - 2) {
                        y = h - 2;
                    }

                    trackPath.lineTo((float)x, (float)y);
                    lastX = x;
                }
            }

            trackPath.lineTo((float)w, bottom);
            trackPath.close();
            canvas.drawPath(trackPath, this.paint);
            this.paint.setColor(Color.LTGRAY);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(converter.dpToPx(1.0F, context));
            // Grid spacing grows with length: above 20000 every 5000, above 1500 every 1000, above
            // 150 every 100, else every 10; e.g. a total of 3000 draws lines at 1000 and 2000.
            int nDH = 10;
            if (this.distanceSum > 20000.0) {
                nDH = 5000;
            } else if (this.distanceSum > 1500.0) {
                nDH = 1000;
            } else if (this.distanceSum > 150.0) {
                nDH = 100;
            }

            // No distance grid at 10 or less, which also covers an empty track whose total stays
            // zero.
            if (this.distanceSum > 10.0) {
                for (int i = nDH; i < this.distanceSum; i += nDH) {
                    float x = (float)(int)Math.round(w * i / this.distanceSum);
                    canvas.drawLine(x, 0.0F, x, bottom, this.paint);
                }
            }

            // The step grows with dH: 10, then 20 past 100, 50 past 200, 100 past 500 and 200 past
            // 1000, so dH 250 gives 50.
            int altStep = 10;
            if (dH > 100) {
                altStep = 20;
            }

            if (dH > 200) {
                altStep = 50;
            }

            if (dH > 500) {
                altStep = 100;
            }

            if (dH > 1000) {
                altStep = 200;
            }

            if (this.maxAltitude - this.minAltitude > 10) {
                // altitude grid positions are computed but no lines are drawn
                int alt = (int)this.minAltitude - (int)this.minAltitude % altStep;
                while (alt < this.minAltitude + dH) {
                    Math.round(h * (alt - this.minAltitude) / dH);
                    alt += altStep;
                }
            }

            // The marker appears only when loadTrack matched a point near the touch, placed with
            // the same x mapping and clamped y mapping as the profile.
            if (!(this.targetValue == -1.0) && !(this.targetDistance == -1.0)) {
                this.paint.setColor(Color.RED);
                this.paint.setStyle(Paint.Style.FILL);
                int x = (int)Math.round((double)w * this.targetDistance / this.distanceSum);
                int y = h - (int)Math.round((double)h * (this.targetValue - this.minAltitude) / dH);
                if (y >= h - 2) {
                    y = h - 2;
                }

                canvas.drawCircle((float)x, (float)y, converter.dpToPx(4.0F, context), this.paint);
            }

            this.paint.setTextAlign(Paint.Align.LEFT);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(Color.BLACK);
            this.paint.setTextSize(converter.dpToPx(12.0F, context));
            // The min label goes at the left in the reserved bottom strip, 5 dp above the view's
            // full height.
            canvas.drawText(Intrinsics.stringPlus("", Math.round(this.minAltitude)), 0.0F, (float)this.getHeight() - converter.dpToPx(5.0F, context), this.paint);
            // The max label sits at the profile's peak height but no lower than 18 dp above the
            // plot bottom, which keeps it clear of the min label.
            int maxY = h - (int)Math.round((double)h * (this.maxAltitude - this.minAltitude) / dH);
            int limitY = (int)(bottom - converter.dpToPx(18.0F, context));
            if (maxY > limitY) {
                maxY = limitY;
            }

            canvas.drawText(Intrinsics.stringPlus("", Math.round(this.maxAltitude)), 0.0F, (float)maxY, this.paint);
            this.paint.setTextAlign(Paint.Align.RIGHT);
            // Below 1000 the total shows as whole metres, otherwise as kilometres from the rounded
            // value, e.g. 1234.4 gives "1.234 km" and 850.2 gives "850 m".
            String text = this.distanceSum < 1000 ? Math.round(this.distanceSum) + " m" : (float)Math.round(this.distanceSum) / 1000.0F + " km";
            canvas.drawText(text, (float)w, (float)this.getHeight() - converter.dpToPx(5.0F, context), this.paint);
        }

    }

    @Override
    public String toString() {
        // loadTrack logs this summary after each visible load.
        return "TrackGraphView{distanceSum=" + this.distanceSum + ", minAltitude=" + this.minAltitude + ", maxAltitude=" + this.maxAltitude + "}";
    }

    public final double[] getValues() {
        double[] values = this.values;
        if (values == null) {
            Intrinsics.throwUninitializedPropertyAccessException("values");
        }

        return values;
    }

    public final void setValues(double[] values) {
        Intrinsics.checkNotNullParameter(values, "<set-?>");
        this.values = values;
    }

    public final double[] getDistances() {
        double[] distances = this.distances;
        if (distances == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
        }

        return distances;
    }

    public final void setDistances(double[] distances) {
        Intrinsics.checkNotNullParameter(distances, "<set-?>");
        this.distances = distances;
    }

    /**
     * Static accessor through which RedrawAction reads the private, unprojected touch point.
     */
    public static final PointF getTouchPoint(TrackGraphView view) {
        return view.touchPoint;
    }

    public final double getDistanceSum() {
        return this.distanceSum;
    }

    /**
     * onDraw scales x positions by this total, and the next visible loadTrack overwrites any value
     * set here.
     */
    public final void setDistanceSum(double value) {
        this.distanceSum = value;
    }

    public final double getMaxAltitude() {
        return this.maxAltitude;
    }

    public final void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public final double getMinAltitude() {
        return this.minAltitude;
    }

    public final void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    public final double getTargetValue() {
        return this.targetValue;
    }

    public final void setTargetValue(double targetValue) {
        this.targetValue = targetValue;
    }

    public final double getTargetDistance() {
        return this.targetDistance;
    }

    public final void setTargetDistance(double targetDistance) {
        this.targetDistance = targetDistance;
    }

    public final DhmTileCache getMapDHM() {
        return this.mapDHM;
    }

    /**
     * Swapping the cache doesn't move the listener; the next visible loadTrack registers it on the
     * new cache, while detaching still resets DhmTileCache.INSTANCE rather than this field.
     */
    public final void setMapDHM(DhmTileCache mapDHM) {
        Intrinsics.checkNotNullParameter(mapDHM, "<set-?>");
        this.mapDHM = mapDHM;
    }

    public final Function0<Unit> getListener() {
        return this.listener;
    }

    /**
     * A new listener takes effect at the next visible loadTrack, which compares it with the
     * cache's current callback.
     */
    public final void setListener(Function0<Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "<set-?>");
        this.listener = listener;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    /**
     * onDraw sets colour and style before each use, so those settings on a supplied paint are
     * overwritten while drawing.
     */
    public final void setPaint(Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "<set-?>");
        this.paint = paint;
    }
}
