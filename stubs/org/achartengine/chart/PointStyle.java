package org.achartengine.chart;

/**
 * Stand-in for the achartengine charting library (org.achartengine), which no package registry
 * serves: the point style of a series. Only the style ChartActivity names.
 */
public enum PointStyle {
	POINT
}
