/*
 * Unlike achartengine's GraphicalView, which is given a chart object and lets it draw, this stub
 * keeps the dataset and renderer and draws the whole line chart in onDraw itself: axes, tick
 * labels, titles and each track as a path, filled below when asked; a series' point style is never
 * drawn.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import app.chart.math.AxisTicks;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import track.model.Track;
import track.model.TrackCollection;

/**
 * Stand-in for the achartengine charting library (org.achartengine), which no package registry
 * serves: the view drawing a line chart of a dataset (one track.model.Track per series) with the
 * renderer's titles, colours and y range; axis labels from app.chart.math.AxisTicks.
 */
public class GraphicalView extends View {
	private final TrackCollection dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, TrackCollection dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public TrackCollection getDataset() { return dataset; }

	public XYMultipleSeriesRenderer getRenderer() { return renderer; }

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density, text = 12 * density;
		float left = 56 * density, top = 36 * density, right = getWidth() - 12 * density, bottom = getHeight() - 40 * density;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = renderer.yAxisMin, maxY = renderer.yAxisMax;
		for (Track t : dataset.toArray()) {
			minX = Math.min(minX, t.getMinX()); maxX = Math.max(maxX, t.getMaxX());
			if (Double.isNaN(renderer.yAxisMin)) minY = Double.isNaN(minY) ? t.getMinY() : Math.min(minY, t.getMinY());
			if (Double.isNaN(renderer.yAxisMax)) maxY = Double.isNaN(maxY) ? t.getMaxY() : Math.max(maxY, t.getMaxY());
		}
		if (minX >= maxX) maxX = minX + 1;
		if (!(minY < maxY)) maxY = minY + 1;
		double sx = (right - left) / (maxX - minX), sy = (bottom - top) / (maxY - minY);
		paint.setTextSize(text);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.labelsColor);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.chartTitle, getWidth() / 2f, top - text, paint);
		canvas.drawText(renderer.xTitle, (left + right) / 2, bottom + 2.6f * text, paint);
		for (double x : AxisTicks.generateTicks(minX, maxX, 5))
			canvas.drawText(String.valueOf(x), (float) (left + (x - minX) * sx), bottom + 1.3f * text, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(renderer.yTitle, left - 4, top - 4, paint);
		for (double y : AxisTicks.generateTicks(minY, maxY, 5))
			canvas.drawText(String.valueOf(Math.round(y)), left - 4, (float) (bottom - (y - minY) * sy), paint);
		paint.setColor(renderer.axesColor);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < dataset.size() && i < renderer.getSeriesRendererCount(); i++) {
			Track t = dataset.getTrack(i);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(i);
			Path line = new Path();
			for (int p = 0; p < t.pointCount(); p++) {
				float px = (float) (left + (t.getX(p) - minX) * sx), py = (float) (bottom - (t.getY(p) - minY) * sy);
				if (p == 0) line.moveTo(px, py); else line.lineTo(px, py);
			}
			if (r.fillBelowLine && t.pointCount() > 0) {
				Path fill = new Path(line);
				fill.lineTo((float) (left + (t.getX(t.pointCount() - 1) - minX) * sx), bottom);
				fill.lineTo((float) (left + (t.getX(0) - minX) * sx), bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(r.fillBelowLineColor);
				canvas.drawPath(fill, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(r.lineWidth * density);
			paint.setColor(r.color);
			canvas.drawPath(line, paint);
		}
		canvas.restore();
	}
}
