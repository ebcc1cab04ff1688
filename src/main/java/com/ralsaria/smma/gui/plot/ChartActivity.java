package com.ralsaria.smma.gui.plot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import charting.ChartBuilder;

import app.map3d.TrackPoint;

import app.resources.AssetController;

import app.map2.ElevationModel;
import app.db.Track;
import app.db.TrackDatabase;
import app.map2.TrackListener;

import app.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

/**
 * Charts elevation (chartType 0) or speed (chartType 1) of the track named by "track_id" against
 * cumulative distance in km. The chart is rebuilt whenever the elevation model notifies.
 */
public class ChartActivity extends Activity implements TrackListener
{	
	// 0 = elevation chart, 1 = speed chart.
	
	private int chartType;

	private Track track = null;
	private DatabaseHelper database;
	
	// This reference is used to refresh the chart from an anonymous inner Runnable.
	
	private ChartActivity activity = null;
	
	/**
	 * Returns null when no track is loaded. Throws NullPointerException when its points cannot be
	 * read.
	 */
	public GraphicalView buildChartView(Context aContext)
	{
		List<double[]> ySeries = new ArrayList<double[]>();
		List<double[]> xSeries = new ArrayList<double[]>();
		
		Cursor c;

		double lastElapsedDistance = 0; // Distance traveled from start, in m.
		int index = 0;
		double maxElevation; // max value on y-axis

		if (track==null)
		{
			Log.v("smma", "ChartActivity: track must not be null!");
			return null;
		}
		
		String[] titles = new String[] { track.getName() };
		
		// Get the number of points.
		
		int n = track.getTrackpoints().size();
			
		// Load the track points for the selected track.
		
		try
		{
			c = TrackDatabase.instance.getDatabase().rawQuery("SELECT lat, lon, elevation AS z, timestamp FROM Trackpoint WHERE trackid=? ORDER BY _id", new String[] { String.valueOf(track.getId()) });
			c.moveToFirst();
		}
		catch (Exception e)
		{
			Log.v("smma", "ChartActivity.gGV:" + e.getMessage());
			throw new NullPointerException();
		}
		
		// Load the values to plot on the x and y axes.
		
		double[] x = new double[n]; // Distance
		// Both arrays are sized by countPoints(). If the cursor has fewer rows, the remaining
		// entries stay 0. If it has more, the extra rows are ignored.
		double[] y = new double[n]; // Elevation or speed
		
		// Fill the arrays from the cursor points.
		
 		TrackPoint lastTrackPoint = null;
		TrackPoint tp = null;
		
		double minElevation = 10000f;	// Minimum height in m (above sea level).
								// Initialized to an unrealistically high value so that
								// the first positive elevation replaces it.
		
		maxElevation = 0;
		
		// The current row is read before moveToNext(), so the loop relies on the cursor already
		// sitting on its first row. A track without points skips it and charts nothing.
		while (index < n)
		{
			double d; // Distance between track points.
			double dt = 0; // Seconds between track points.
			
			// Get the next point from the cursor
			
			tp = new TrackPoint
			(
				c.getDouble(c.getColumnIndex("lat")), 
				c.getDouble(c.getColumnIndex("lon"))
			);
			tp.z = c.getFloat(c.getColumnIndex("z"));
			
			// The column holds milliseconds, read as a long.
			tp.timestamp = new Date(c.getLong(c.getColumnIndex("timestamp")));
			
			// Add its distance to lastElapsedDistance
			
			if (lastTrackPoint == null)
			{
				// The first point adds no distance, so x starts at 0 km.
				d = 0;
			}
			else
			{
				d = lastTrackPoint.distanceTo(tp);
				lastElapsedDistance += d;
				dt = (tp.timestamp.getTime() - lastTrackPoint.timestamp.getTime()) / 1000.0;
			}
			
			lastTrackPoint = tp;
			
			// Convert meters to kilometers.
			
			x[index] = lastElapsedDistance / 1000f;
			
			if (chartType == 0)
			{
				double z = tp.z;
				
				// If there is no data in the database, get it from the elevation model.
				
				if (z < 1)
				{
					z = ElevationModel.getInstance().getElevation(tp.x, tp.y);
				}
				
				y[index] = z;
				
				// Track the lowest positive elevation.
				
				if (z > 0 && z < minElevation)
				{
					minElevation = z;
				}
				
				// Track the highest elevation.
				
				if (z > maxElevation)
				{
					maxElevation = z;
				}
			}
			else
			{
				if (chartType == 1)
				{
					// Speed is d over dt in m/s; multiply by 3.6 for km/h. The first point, and a
					// point with no time since the one before, show 0.
					
					y[index] = dt > 0 ? 3.6 * d / dt : 0; 
				}
			}
			
			index ++;
			
			if (!c.moveToNext())
			{
				break;
			}
		}
		
		c.close();
		
		xSeries.add(x);
		ySeries.add(y);
		
		XYMultipleSeriesRenderer chartRenderer = null;
		int [] colors=null;
		PointStyle[] pointStyles=null;
		
		if (chartType == 0)
		{
			colors = new int[] { Color.GREEN };
			pointStyles = new PointStyle[] { PointStyle.POINT };
		}
		else 
		{
			if (chartType == 1)
			{
				colors = new int[] { Color.BLUE }; 
				pointStyles = new PointStyle[] { PointStyle.POINT }; 
			}
		}
		
		chartRenderer = ChartBuilder.buildRenderer(colors, pointStyles);
		
		chartRenderer.setChartTitle(track.getName());
		chartRenderer.setXTitle(AssetController.getInstance().getString("km"));
		
		if (chartType==0)
		{
			chartRenderer.setYTitle(AssetController.getInstance().getString("mum"));
		}
		else
		{
			if (chartType==1)
			{
				chartRenderer.setYTitle(AssetController.getInstance().getString("kmh")); 
			}
		}	
		
		chartRenderer.setAxesColor(Color.GRAY);
		chartRenderer.setLabelsColor(Color.WHITE);
		
		// The elevation chart's y range: from the lowest elevation to that plus 1/30 of the
		// distance traveled, or to the highest elevation if that is higher. The speed chart
		// sets none, so its range follows its values.
		
		double yAxisMax = lastElapsedDistance / 30;
		
		if (maxElevation > (yAxisMax + minElevation))
		{
			// The highest elevation exceeds it; use that instead.
			
			yAxisMax = maxElevation; 
		}
		else
		{
			// Add the minimum y value.
			
			yAxisMax += minElevation; 
		}
		
		if (chartType == 0)
		{
			chartRenderer.setYAxisMin(minElevation);
			chartRenderer.setYAxisMax(yAxisMax);
		}
		
		// Style the series renderers.

		XYSeriesRenderer seriesRenderer;
		
		for (int j=0; j < chartRenderer.getSeriesRendererCount(); j++)
		{
			seriesRenderer = chartRenderer.getSeriesRendererAt(j);
			
			if (chartType == 0)
			{
				seriesRenderer.setFillBelowLine(true);
				seriesRenderer.setFillBelowLineColor(colors[j]); 	
			}
			
			seriesRenderer.setLineWidth(2.5f);
		}
		
		return(ChartFactory.getLineChartView(aContext, ChartBuilder.buildDataset(titles, xSeries, ySeries), chartRenderer));
	}
	
	@Override
	public void onTrackMessage(String aTrackUuid)
	{
		refreshChart();
	}
	
	public void refreshChart()
	{
		runOnUiThread
		(
 	        new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	// Skips the refresh until onCreate has set the reference.
	            	if (activity != null)
	            	{
		        		// setContentView must run on the UI thread, whatever thread delivers
		        		// onTrackUpdated. Each refresh rebuilds the whole view and re-reads the
		        		// points.
		        		activity.setContentView(activity.buildChartView(activity));
	            	}
	            }
	        }
		);
	}
		
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);     
                
        activity = this;
        
		// Get the database reference.
		
        database = DatabaseHelper.getDefaultInstance(this);

        // Get the intent parameters.
        
        Intent i = getIntent();
     
        // Subscribe to elevation model updates. When the elevation model gets updated, refresh the chart.
        
        ElevationModel.getInstance().addListener(this);
        
        // Load the track.
        
        try
        {
           	// Without the extra, -99 is used. On failure track stays null.
           	track = TrackDatabase.instance.getTrack(i.getIntExtra("track_id", -99));
        }
        catch (Exception e)
        {
        	Log.v("smma", "ChartActivity: error while getting track: " + e.getMessage());
        }
       	
        chartType = i.getIntExtra("chartType", -1);
        
        if (chartType==-1)
        {
        	Log.v("smma", "ChartActivity: aChartType was not set. Abort.");
        	finish();
        	return;
        }
        
        if (track == null)
        {
        	finish();
        	return;
        }
        
        setTitle(track.getName());
        setContentView(buildChartView(this));
    }
	
	@Override
	protected void onPause()
	{
		// Unsubscribe from elevation model updates.
		
		ElevationModel.getInstance().removeListener(this);
		
		super.onPause();
	}
	
	  /**
	   * Re-subscribes whenever the activity returns to the foreground, pairing with removeListener
	   * in onPause.
	   */
	  @Override
	  protected void onResume() 
	  {
		  ElevationModel.getInstance().addListener(this);
		  super.onResume();
	  }
}
