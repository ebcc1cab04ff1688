package org.achartengine;

import android.content.Context;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

import track.model.TrackCollection;

/**
 * Stand-in for the achartengine charting library (org.achartengine), which no package registry
 * serves: makes the line chart view of a dataset (the app's track.model.TrackCollection, one
 * track.model.Track per series). Only the member ChartActivity calls.
 */
public class ChartFactory {

	public static GraphicalView getLineChartView(Context context, TrackCollection dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
