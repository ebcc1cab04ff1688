/*
 * Overlay view drawn on top of a MapView. It always draws a translucent crosshair at its centre.
 * After showScale it also draws a scale bar with distance, zoom-percent and level labels for about
 * three seconds. The bar's length comes from converting the centre tile position, shifted one tile
 * right, to WGS coordinates and measuring that distance. A main-looper Handler runs redrawRunnable
 * to clear drawScale and redraw, and each draw that shows the scale restarts that timer.
 */
package app.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralsaria.mapslibrary.MapView;

public final class ScaleBarView extends View {
    private MapView mapView;
    /**
     * Delay in milliseconds between the latest scale draw and the redraw that hides it.
     */
    private final long lengthInMilisScaleIsShown = 3000;
    /**
     * Set by showScale and cleared only by redrawRunnable; onDraw draws the scale bar only while
     * it is true.
     */
    private boolean drawScale;
    /**
     * Created on the main looper so that redrawRunnable, which calls invalidate, runs on the UI
     * thread.
     */
    private final Handler scaleHandler;

    /**
     * Clears the flag before invalidating, so the following onDraw skips the scale block and does
     * not schedule another hide.
     */
    private final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            setDrawScale(false);
            invalidate();
        }
    };

    private final Paint paint;
    private final float strokeWidth;
    private final float circleRadius;
    private final boolean drawCenterCrossPath;
    private float tickLength;

    public ScaleBarView(MapView mapViewArg, Context context) {
        super(context);
        // mapView must be assigned before the dipToPx calls below, because dipToPx converts
        // through mapView.
        mapView = mapViewArg;
        paint = new Paint();
        strokeWidth = dipToPx(2f);
        circleRadius = dipToPx(8f);
        // Length of each crosshair arm drawn outward from the circle's edge in the four
        // directions.
        tickLength = dipToPx(4f);
        drawCenterCrossPath = true;
        scaleHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only sets the flag and requests a redraw; the timer that hides the scale starts inside
     * onDraw.
     */
    public final void showScale() {
        this.drawScale = true;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The shared Paint is reconfigured at the start of each drawing block, since the previous
        // block may have left a different style, width or colour on it. Alpha 153 is 60% opacity.
        if (this.drawCenterCrossPath) {
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.argb(153, 0, 0, 0));

            // The centre of the view is the crosshair centre, independent of the map's own centre
            // coordinates.
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;

            if (canvas != null) {
                canvas.drawCircle(cx, cy, circleRadius, paint);
            }

            if (canvas != null) {
                canvas.drawLine(cx + circleRadius, cy, cx + circleRadius + tickLength, cy, paint);
            }

            if (canvas != null) {
                canvas.drawLine(cx - circleRadius, cy, cx - circleRadius - tickLength, cy, paint);
            }

            if (canvas != null) {
                canvas.drawLine(cx, cy + circleRadius, cx, cy + circleRadius + tickLength, paint);
            }

            if (canvas != null) {
                canvas.drawLine(cx, cy - circleRadius, cx, cy - circleRadius - tickLength, paint);
            }
        }

        if (this.drawScale) {
            // Removing every pending callback before posting means repeated redraws keep pushing
            // the hide back, so the scale disappears 3000 ms after the last draw rather than the
            // first.
            scaleHandler.removeCallbacksAndMessages(null);
            // after x seconds, hide the scale
            scaleHandler.postDelayed(redrawRunnable, lengthInMilisScaleIsShown);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.argb(153, 0, 0, 0));
            // Builds the tile-space point one whole tile to the right of the map centre, so its
            // distance from the centre is the ground length of one tile at this level.
            PointF tileRightOfCenter = CoordinateConverter.instance.tileToWgs(
                new PointF(
                    mapView.getTileX() + mapView.getInTileX() + 1f,
                    mapView.getTileY() + mapView.getInTileY()
                ),
                mapView.getProjection(),
                mapView.getLevel()
            );
            PointF center = mapView.getCenter();
            // The value computed next is the ground distance covered by the view's width: view
            // width divided by the tile pixel width gives the number of tiles across, which is
            // corrected for the current zoom scale and the level's scale correction. For example,
            // width 1080, distance 1000 m, pixelsx 256, zoom scale 1 and correction 1 give about
            // 4218.75 m.
            float distanceInMeters = CoordinateConverter.instance.distanceBetween(
                tileRightOfCenter,
                center
            );
            // meters covered by the view's width
            float scale = getWidth() * distanceInMeters / mapView.getLevel().getPixelsx()
                / this.mapView.getZoomScale() * this.mapView.getLevel().getScaleCorr();
            float scaleInMeters;
            // Picks the largest round length whose threshold is 1.1 times that length, so the bar
            // stays under about 91% of the view width. 4218.75 m fails the 5500 test and passes
            // the 2200 one, so 2000 m is chosen. When the width covers 55 m or less, 20 m is used,
            // and the bar can then be as wide as the view or wider.
            if (scale > 550000) {
                scaleInMeters = 500000;
            } else if (scale > 110000) {
                scaleInMeters = 100000;
            } else if (scale > 55000) {
                scaleInMeters = 50000;
            } else if (scale > 22000) {
                scaleInMeters = 20000;
            } else if (scale > 11000) {
                scaleInMeters = 10000;
            } else if (scale > 5500) {
                scaleInMeters = 5000;
            } else if (scale > 2200) {
                scaleInMeters = 2000;
            } else if (scale > 1100) {
                scaleInMeters = 1000;
            } else if (scale > 550) {
                scaleInMeters = 500;
            } else if (scale > 220) {
                scaleInMeters = 200;
            } else if (scale > 110) {
                scaleInMeters = 100;
            } else if (scale > 55) {
                scaleInMeters = 50;
            } else {
                scaleInMeters = 20;
            }

            String scaleText;
            // Lengths of 1000 m and above are shown in whole kilometres: 2000 becomes "2 km" and
            // 500 becomes "500 m".
            if (scaleInMeters >= 1000) {
                scaleText = (int) (scaleInMeters / 1000) + " km";
            } else {
                scaleText = (int) scaleInMeters + " m";
            }

            float xOffset = dipToPx(15f);
            float yOffset = dipToPx(20f);
            // Bar length in pixels is the chosen length's share of the view width. In the example,
            // 1080 * 2000 / 4218.75 gives 512 px.
            float scaleLineWidth = getWidth() * scaleInMeters / scale;
            // A 32 dp thick, translucent grey line extending 3 dp past both ends of the bar serves
            // as the backdrop behind the bracket and labels, so it is drawn first.
            paint.setStrokeWidth(dipToPx(32f));
            paint.setColor(Color.argb(153, 178, 178, 178));
            if (canvas != null) {
                canvas.drawLine(xOffset - dipToPx(3f), yOffset + dipToPx(16f),
                    xOffset + scaleLineWidth + dipToPx(3f), yOffset + dipToPx(16f), paint);
            }
            paint.setColor(Color.argb(153, 0, 0, 0));
            paint.setStrokeWidth(dipToPx(2f));

            if (canvas != null) {
                // The bracket is drawn as a left tick, a baseline and a right tick, all in 2 dp
                // black, between 18 dp and 29 dp below the offset.
                canvas.drawLine(xOffset, yOffset + dipToPx(18f), xOffset, yOffset + dipToPx(29f), paint);
            }

            if (canvas != null) {
                canvas.drawLine(xOffset, yOffset + dipToPx(29f), xOffset + scaleLineWidth,
                    yOffset + dipToPx(29f), paint);
            }

            if (canvas != null) {
                canvas.drawLine(xOffset + scaleLineWidth, yOffset + dipToPx(29f),
                    xOffset + scaleLineWidth, yOffset + dipToPx(18f), paint);
            }

            // All three labels share a baseline 14 dp below the offset. Only the alignment changes
            // between them: left at the bar start, centred over the bar middle, and right at the
            // bar end.
            paint.setTextSize(dipToPx(16f));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(dipToPx(1f));

            if (canvas != null) {
                canvas.drawText(scaleText, xOffset, yOffset + dipToPx(14f), paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);

            if (canvas != null) {
                // The zoom scale is shown as a truncated percentage, so 1.255 prints as "125%".
                canvas.drawText((int) (mapView.getZoomScale() * 100) + "%",
                    xOffset + scaleLineWidth / 2f, yOffset + dipToPx(14f), paint);
            }
            paint.setTextAlign(Paint.Align.RIGHT);

            if (canvas != null) {
                canvas.drawText(mapView.getLevel().getLevelString(), xOffset + scaleLineWidth,
                    yOffset + dipToPx(14f), paint);
            }
        }
    }

    // Draw functions
    public final float dipToPx(float dip) {
        // Delegates to the current mapView, so conversions follow whatever view setMapView last
        // assigned.
        return this.mapView.getDensityIndependentPixels(dip);
    }

    public final float getCircleRadius() {
        return this.circleRadius;
    }

    public final boolean getDrawCenterCrossPath() {
        return this.drawCenterCrossPath;
    }

    public final boolean getDrawScale() {
        return this.drawScale;
    }

    public final void setDrawScale(boolean drawScale) {
        this.drawScale = drawScale;
    }

    public final long getLengthInMilisScaleIsShown() {
        return this.lengthInMilisScaleIsShown;
    }

    public final MapView getMapView() {
        return this.mapView;
    }

    public final void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public final Paint getPaint() {
        return this.paint;
    }

    public final Runnable getRedrawRunnable() {
        return this.redrawRunnable;
    }

    public final Handler getScaleHandler() {
        return this.scaleHandler;
    }

    public final float getStrokeWidth() {
        return this.strokeWidth;
    }

    public final float getTickLength() {
        return this.tickLength;
    }

    public final void setTickLength(float tickLength) {
        this.tickLength = tickLength;
    }
}
