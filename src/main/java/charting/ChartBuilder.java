package charting;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import track.model.Track;
import track.model.TrackCollection;

/**
 * Builds the renderer and the dataset of ChartActivity's line chart: one series per title, each a
 * track.model.Track of x/y values, drawn in the colour and point style of the same index.
 */
public class ChartBuilder {

	public static XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer series = new XYSeriesRenderer();
			series.setColor(colors[i]);
			series.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(series);
		}
		return renderer;
	}

	public static TrackCollection buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
		TrackCollection dataset = new TrackCollection();
		for (int i = 0; i < titles.length; i++) {
			Track series = new Track(titles[i], i);
			double[] x = xValues.get(i), y = yValues.get(i);
			for (int p = 0; p < x.length; p++) {
				series.addPoint(x[p], y[p]);
			}
			dataset.addTrack(series);
		}
		return dataset;
	}
}
