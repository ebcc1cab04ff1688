/*
 * Shows details of one geology POI in one of two modes, chosen by the "partMode" intent extra. In
 * POI mode it loads the POI given by "id" through GeologyController and lists its groups and parts
 * with PoiAdapter. Tapping a part stores it in the controller's selectedPart and starts this
 * activity again in part mode, where TrackAdapter lists that part's references and a tap on a link
 * row opens the URL in a browser. Results of 10 or more from a child are passed up and close this
 * screen. downloadTrack locks the orientation and shows a spinner until the controller's callback
 * dismisses it.
 */
package com.ralsaria.smma.geology;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class GeologyPoiActivity extends ListActivity
{
	// vars ===============================================================
	
	private GeologyController dataStore = null;
	/**
	 * Filled from dataStore.getPoiDetails right after loadPoi in onCreate.
	 */
	private GeologyController.PoiDetails poi = null;
	/**
	 * True when this instance shows a single part taken from dataStore.selectedPart instead of a
	 * whole POI.
	 */
	private Boolean partMode = false;
	/**
	 * Created in downloadTrack and dismissed only from the download callback.
	 */
	private ProgressDialog progressDialog;

	
	// private ====================================
	
	
	/**
	 * Lock the orientation to the one currently shown.
	 */
	@SuppressLint("NewApi")
	private void lockOrientation()
	{
	    // Pins the requested orientation to the one currently in use by combining the rotation
	    // with the screen's shape. For example, ROTATION_90 on a 1920x1080 screen (wider than
	    // tall) gives LANDSCAPE, but on a screen taller than wide it gives REVERSE_PORTRAIT.
	    Display display = getWindowManager().getDefaultDisplay(); 

	    int rotation = display.getRotation();
	    int height;
	    int width;
	    
	    // Display.getSize exists only from API 13, so older devices read width and height
	    // separately.
	    if (Build.VERSION.SDK_INT < 13)
	    {
	       height = display.getHeight();
	       width = display.getWidth();			   
	    }
	    else
	    {
	       Point size = new Point();
	       display.getSize(size);
	       height = size.y;
	       width = size.x;	       
	    }

	    switch (rotation)
	    {
	    case Surface.ROTATION_90:
	        if (width > height)
	    	{
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
	        break;
	    case Surface.ROTATION_180:
	        if (height > width)
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	        }
	        else
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        }
	        break;
	    case Surface.ROTATION_270:
	        if (width > height)
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	        }
	        else
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        break;
	    default : 
	        // Natural orientation
	        if (height > width)
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        else
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	    }           
	}
	
	
	// public =====================================
	
	public void downloadTrack()
	{
		lockOrientation();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Downloading track...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The URL is lowercased before it is passed to the controller.
		String trackUrl = poi.trackUrl.toLowerCase();
		String trackName = poi.name;
		GeologyController.getInstance().downloadTrack(trackUrl, trackName, new GeologyController.DownloadCallback(){

			public void didDownload(final byte[] data, final String trackUrl)
			{
				// The dismissal is posted to the UI thread because Android views and dialogs must
				// be handled there.
				GeologyPoiActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						View rootView = getCurrentFocus();
						// getCurrentFocus may return null when no view has focus.
						if (rootView != null)
							rootView.setKeepScreenOn(false);
						progressDialog.dismiss();
					}					
				});
			}
		});
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// GeologySearchActivity, for example, finishes with result 11, which passes this test, so
		// the whole chain of detail screens closes and hands the code back.
		if (resultCode >= 10)
		{
			setResult(resultCode);
			finish();
		}
	}

	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
    	super.onConfigurationChanged(newConfig);
	}

	
	
	/**
	 * The activity is either built from the current POI data,
	 * or  - if a particular part of the POI has been selected - 
	 * all its properties are looked up and shown.
	 * 
	 * Note that the poi/part content is exchanged via the data store.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Load the POI information
		dataStore	= GeologyController.getInstance();
		Intent intent = getIntent();
		// Part-mode intents started from this class carry no "id", so poiId is -1 then and the
		// shown part comes from selectedPart.
		int poiId = intent.getIntExtra("id", -1);
		partMode = intent.getBooleanExtra("partMode", false);
		dataStore.loadPoi(poiId, this);
		poi = dataStore.getPoiDetails();
		
		// Populate the list
		BaseAdapter adapter;
		if (partMode)
		{
			setTitle(poi.name);
			// selectedPart was set by the POI-mode instance before it started this one.
			adapter = new TrackAdapter(this, dataStore.selectedPart);
		}
		else
		{
			setTitle(poi.category);
			adapter = new PoiAdapter(this, poi);
		}
		setListAdapter(adapter);
	}

	
	
	/**
	 * Listener for the list.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{	
		// The selected row may have to be opened with a suitable app
		if (partMode)
		{
			GeologyController.ObjectPart selectedPart = dataStore.selectedPart;

			// After row 0, rows come in pairs per reference: a caption, then a link. For example,
			// position 4 gives referenceNumber 3, indx 1 and refs.get(1), which is a link row.
			// Position 3 gives indx 0, the caption of the same reference, so nothing opens.
			int referenceNumber = position - 1;
			ArrayList<GeologyController.ObjectReference> refs = selectedPart.references;
			int indx = referenceNumber % 2;
			GeologyController.ObjectReference reference = refs.get((referenceNumber - indx) / 2);
			
			if (indx != 0 && reference.hasUrl()) // Link is selected and not caption
			{
				String url = reference.url;
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				{
					url = "http://" + url;
				}
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				startActivity(browserIntent);
			}
		}
		
		// Here the full list of selected attributes must be shown
		else
		{
			// Each group takes one row and each part takes one row, in list order. For groups A
			// (two parts) and B (one part), A's parts sit at positions 2 and 3, B's header at 4
			// and B's part at 5. Group rows never match because the check is made only inside the
			// part loop.
			int count = 0;
			Boolean found = false;
			int referenceNumber = position - 1;
			for (GeologyController.ObjectGroup group : poi.groups)
			{
				count += 1;
				for (GeologyController.ObjectPart part : group.parts)
				{
					if (count == referenceNumber)
					{
						found = true;
						dataStore.selectedPart = part;
					}
					count += 1;
				}
			}
			
			if (found)
			{
				// The chosen part travels through dataStore.selectedPart, not the intent.
				Intent poiActivityIntent = new Intent(this, GeologyPoiActivity.class);
				poiActivityIntent.putExtra("partMode", true);
				startActivityForResult(poiActivityIntent, 1);
			}
		}
	}

	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{	
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
}
