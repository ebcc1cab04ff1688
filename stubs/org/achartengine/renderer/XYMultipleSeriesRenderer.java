package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the achartengine charting library (org.achartengine), which no package registry
 * serves: titles, colours, y range and the series renderers of a line chart. Only the members
 * ChartActivity and ChartBuilder call, and those GraphicalView reads.
 */
public class XYMultipleSeriesRenderer {
	public String chartTitle = "", xTitle = "", yTitle = "";
	public int axesColor, labelsColor;
	public double yAxisMin = Double.NaN, yAxisMax = Double.NaN;
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

	public void setChartTitle(String title) { chartTitle = title; }
	public void setXTitle(String title) { xTitle = title; }
	public void setYTitle(String title) { yTitle = title; }
	public void setAxesColor(int color) { axesColor = color; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public void setYAxisMin(double min) { yAxisMin = min; }
	public void setYAxisMax(double max) { yAxisMax = max; }
	public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
	public int getSeriesRendererCount() { return renderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
}
