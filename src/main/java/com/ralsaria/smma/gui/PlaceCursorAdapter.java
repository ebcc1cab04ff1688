/*
 * Fills list rows from a cursor of places, each row showing the place's name followed by its
 * distance from the map controller's last known location. newView creates a LargeTextRow and fills
 * it at once. bindView reads the lat, lon and name columns of the cursor's current row.
 */
package com.ralsaria.smma.gui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.map3d.MapController;
import app.map3d.TrackPoint;
import app.ui3.LargeTextRow;

class PlaceCursorAdapter extends CursorAdapter
{
	public PlaceCursorAdapter(Context aContext, Cursor aCursor)
	{
		super(aContext, aCursor);
	}

	@Override
	public void bindView(View aView, Context aContext, Cursor aCursor)
	{
		String label;
		
		float lat; 
		float lon;
		
		lat = aCursor.getFloat(aCursor.getColumnIndex("lat"));
		lon = aCursor.getFloat(aCursor.getColumnIndex("lon"));
	
		// Build the distance from here suffix.
		
		TrackPoint place = new TrackPoint(lat, lon);
		
		TrackPoint hereLocation = MapController.getInstance(null).getLastLocation();
		
		String distanceFromHereSuffix;
		
		// With no last location the row shows only the name.
		if (hereLocation == null)
		{
			distanceFromHereSuffix = ""; // Suffix is unknown if there is no fix.
		}
		else
		{
			// The leading space keeps the distance apart from the name.
			distanceFromHereSuffix = " " + place.formatDistance(hereLocation, 1);
		}
		
		// Build the row text from the name and the suffix.
		
		label = aCursor.getString(aCursor.getColumnIndex("name")) + distanceFromHereSuffix;
		
		((LargeTextRow)aView).getTextView().setText(label);
	}

	@Override
	public View newView(Context aContext, Cursor aCursor, ViewGroup aParent)
	{
		View v;
		
		v = new LargeTextRow(aContext);

		// Binding here means a new row already shows the current cursor row's text before it is
		// returned.
		bindView(v, aContext, aCursor);
		
		return v;		
	}
}
