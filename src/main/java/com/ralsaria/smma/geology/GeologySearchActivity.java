/*
 * Searches geology POIs as the user types and shows matches in a GeologyListView below a
 * SearchBox. Each text change runs a search with the flag false, while submitting or a trailing
 * newline runs it with true and hides the keyboard. A tap turns on the layer bit for the hit's
 * category in GeologyController and returns the hit's position as result 11 with longitude and
 * latitude extras. A long tap opens PanoramaActivity or GeologyPoiActivity instead. The last query
 * is kept in a static field and rerun in onCreate and onResume, while the list's resources are
 * closed in onPause and onDestroy.
 */
package com.ralsaria.smma.geology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.geology.ui.GeologyListView;
import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.ui3.SearchBox;
import app.ui3.SearchListener;

public class GeologySearchActivity extends Activity implements SearchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	// vars ===============================================================
	
	private static String lastQuery = null;
	private GeologyListView resultsList;
	
	
	
	// public =====================================
	
	
	@Override
	public void onSubmit(EditText searchTxt, String query)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTxt.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		resultsList.search(query, true);
		lastQuery = query;
	}

	
	
	/**
	 * A trailing newline submits the query.
	 */
	@Override
	public void onTextChange(EditText searchTxt, String query)
	{
		if (query.length() > 0 && query.endsWith("\n"))
		{
			// Removes every line break and trims the result. For example, "granite\n" becomes
			// "granite", which is written back with the caret at its end before the search is
			// submitted.
			String cleanQuery = query.replace("\n", "").replace("\r", "").trim();
			searchTxt.setText(cleanQuery);
			searchTxt.setSelection(searchTxt.getText().length());
			onSubmit(searchTxt, cleanQuery);
		}
		else
		{
			resultsList.search(query, false);
			lastQuery = query;
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AssetController assets = AssetController.initialize(this);
		setTitle(assets.getString("MenuSearchGeology"));
		
		// Views and listeners
		LinearLayout vLayout = new LinearLayout(this);
		vLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(vLayout);

		SearchBox searchBox = new SearchBox(this, this);
		vLayout.addView(searchBox);
		
		resultsList = new GeologyListView(this);
		resultsList.setOnItemClickListener(this);
		resultsList.setOnItemLongClickListener(this);
		vLayout.addView(resultsList);
		
		// Check again if we had a previous search pending...
		if (lastQuery != null)
		{
			searchBox.setText(lastQuery);
			resultsList.search(lastQuery, false);
		}
	}
	
	
	
	/**
	 * Release any used resources.
	 */
	@Override
	protected void onDestroy()
	{
		// The list is also closed in onPause, so this call runs after an earlier close.
		resultsList.closeResources();
		super.onDestroy();
	}
	
	
	
	/**
	 * click on POI row => move cursor to map and close search
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemID)
	{
		// First set search param flags
		int type = resultsList.getTypeAt(position) / 100;
		GeologyController geology = GeologyController.getInstance();
		switch (type)
		{
			case 30:
				geology.addGeologyBits(2);
				break;
				
			case 40:
				geology.addGeologyBits(4);
				break;
				
			case 51:
				geology.addGeologyBits(8);
				break;
				
			case 52:
				geology.addGeologyBits(16);
				break;
				
			case 53:
				geology.addGeologyBits(32);
				break;
				
			case 54:
				geology.addGeologyBits(64);
				break;
				
			case 70:
				geology.addGeologyBits(128);
				break;
		}
		
		// Then pan and zoom map to matching POI center
		TrackPoint loc = resultsList.getLocationAt(position);
		Intent data = new Intent();
		data.putExtra("resultIdentifier", 50);
		// Must run before longitude and latitude are read.
		loc.calculateLatLon();
		data.putExtra("com.ralsaria.smma.centerpos.x", (float) loc.longitude);
		data.putExtra("com.ralsaria.smma.centerpos.y", (float) loc.latitude);
		// Result 11 is at least 10, so any GeologyPoiActivity opened from here passes it up the
		// chain.
		setResult(11, data);
		finish();
	}


	
	/**
	 * Long click => show the panorama images or the POI details
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long itemID)
	{
		int originalId = resultsList.getOriginalIdAt(position);
		int resultType = resultsList.getTypeAt(position);
		String[] geoLinks = resultsList.getLinksAt(position);
		
		Intent detailsIntent;
		// Type 7000 results need at least two links. The second link goes into "url0", which
		// PanoramaActivity shows first.
		if (resultType == 7000)
		{
			String geoImage0 = geoLinks[0];
			String geoImage1 = geoLinks[1];
			detailsIntent = new Intent(this, PanoramaActivity.class);
			detailsIntent.putExtra("url0", "http://content.example/iPhone/2012/geology/panoramen/" + geoImage1);
			detailsIntent.putExtra("url1", "http://content.example/iPhone/2012/geology/panoramen/" + geoImage0);
		} else {
			detailsIntent = new Intent(this, GeologyPoiActivity.class);
		}
		
		detailsIntent.putExtra("id",  originalId);
		startActivityForResult(detailsIntent, 1);
		return true;
	}


	
	/**
	 * Pause this activity and release the list's resources.
	 */
	@Override
	protected void onPause()
	{
		resultsList.closeResources();
		super.onPause();
	}

	
	
	/**
	 * Resume this activity, repeating the last search.
	 */
	@Override
	protected void onResume()
	{
		if (lastQuery != null)
		{
			resultsList.search(lastQuery, false);
		}
		super.onResume();
	}
	
	
	
	/**
	 * When this activity gets the focus, reset the result code
	 * to CANCELED.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			// Each time this screen regains focus, for example after a child closes, the result is
			// reset to canceled, so leaving without a tap reports no position.
			setResult(Activity.RESULT_CANCELED);
		}
		
		super.onWindowFocusChanged(hasFocus);
	}

	
}
