package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for the achartengine charting library (org.achartengine), which no package registry
 * serves: how one series of a line chart is drawn. Only the members ChartActivity and ChartBuilder
 * call, and those GraphicalView reads.
 */
public class XYSeriesRenderer {
	public int color;
	public PointStyle pointStyle;
	public boolean fillBelowLine;
	public int fillBelowLineColor;
	public float lineWidth = 1f;

	public void setColor(int color) { this.color = color; }
	public void setPointStyle(PointStyle style) { this.pointStyle = style; }
	public void setFillBelowLine(boolean fill) { this.fillBelowLine = fill; }
	public void setFillBelowLineColor(int color) { this.fillBelowLineColor = color; }
	public void setLineWidth(float width) { this.lineWidth = width; }
}
