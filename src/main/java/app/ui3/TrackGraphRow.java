/*
 * Places a TrackGraphView2 in a table row at a fixed scaled height with scaled margins, and
 * forwards setTrack to it so the graph is recomputed and redrawn.
 */
package app.ui3;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableRow;

import app.db.Track;
import app.util.AppUtil;

/**
 * Graph that shows Track altitude over distance.
 */
public class TrackGraphRow extends TableRow {

    private TrackGraphView2 graphView;
    private LinearLayout container;

    public TrackGraphRow(Context context) {
        super(context);

        // Layout settings
        container = new LinearLayout(context);
        addView(container);
        setOrientation(HORIZONTAL);

        // Graph
        graphView = new TrackGraphView2(context);
        // A MATCH_PARENT width with weight 0 makes the graph fill the container's width, and the
        // fixed height is the space onDraw scales altitudes into.
        LinearLayout.LayoutParams graphParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.scaleToPixels(100));
        graphParams.weight = 0.0f;
        graphParams.rightMargin = AppUtil.scaleToPixels(21);
        graphParams.leftMargin = AppUtil.scaleToPixels(21);
        graphParams.topMargin = AppUtil.scaleToPixels(7);
        graphParams.bottomMargin = AppUtil.scaleToPixels(7);
        graphParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        graphView.setLayoutParams(graphParams);
        container.addView(graphView);
    }

    /**
     * The selected position is in WGS coordinates, and null means no point is highlighted.
     */
    public void setTrack(Track track, PointF selectedPositionWgs) {
        graphView.setTrack(track, selectedPositionWgs);
    }
}
