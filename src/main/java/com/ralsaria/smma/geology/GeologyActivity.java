/*
 * Shows the geology menu as a list and, when a content row is tapped, opens a legend screen with
 * that row's title, image document and keyword text. onCreate sets the title, opens the POI
 * database through the shared GeologyController and installs a GeologyMenuAdapter. onListItemClick
 * then maps list positions to entries, so its case numbers must follow the row order of the
 * adapter's key array.
 */
package com.ralsaria.smma.geology;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;
import com.ralsaria.smma.gui.LegendActivity;

public class GeologyActivity extends ListActivity
{
	// vars ===============================================================

	GeologyMenuAdapter menuAdapter;
	
	
	// public =====================================
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The string lookups in onListItemClick use AssetController.getInstance, which comes after
		// this initialize call has run.
		AssetController assets = AssetController.initialize(this);
		setTitle(assets.getString("MenuShowGeology"));
		
		GeologyController geology = GeologyController.getInstance();
		// Opened once per activity creation, before the adapter exists, since the adapter reads
		// controller state while it builds rows.
		geology.openPoiDatabase(this);
		
		menuAdapter = new GeologyMenuAdapter(this);
		setListAdapter(menuAdapter);
	}
	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		GeologyController dataStore = GeologyController.getInstance();
		AssetController assets = AssetController.getInstance();
		String title = null;
		String page = null;
		String keywords = null;
		
		// Positions 0, 3, 5, 12 and 14 are section headers in GeologyMenuAdapter, so they fall to
		// default and leave title null. For example, position 8 gives the quarry title, the image
		// "5-2-Steinbrueche.JPG" and the keywords looked up for code 5100 in group 8.
		switch (position)
		{
			case 1:
				title = assets.getString("MenuGeologischeKarte500000");
				page = "1-GeologischeKarte.jpg";
				keywords = dataStore.lookupCode(8, 1000);
				break;
				
			case 2:
				title = assets.getString("MenuLetzteiszeitlichesMaximum");
				page = "6-LetzteiszeitlichesMaximum.jpg";
				keywords = dataStore.lookupCode(8, 6000);
				break;
				
			case 4:
				title = assets.getString("MenuGeologischeWanderwege");
				page = "2-GeologischeWanderwege.jpg";
				keywords = dataStore.lookupCode(8, 2000);
				break;
				
			case 6:
				title = assets.getString("MenuGeoSites");
				page = "3-Geosites.jpg";
				keywords = dataStore.lookupCode(8, 3000);
				break;

			case 7:
				title = assets.getString("MenuSteineAnHistBauwerken");
				page = "4-SteineHistBauwerkeInfobild.jpg";
				keywords = dataStore.lookupCode(8, 4000);
				break;
				
			case 8:
				title = assets.getString("MenuRohstoffeSteinbruch");
				page = "5-2-Steinbrueche.JPG";
				keywords = dataStore.lookupCode(8, 5100);
				break;
				
			case 9:
				title = assets.getString("MenuRohstoffeKiesgrube");
				page = "5-2-GroessereKiesgruben.JPG";
				keywords = dataStore.lookupCode(8, 5200);
				break;
			
			case 10:
				title = assets.getString("MenuRohstoffeBergbau");
				page = "5-3-HistorischerBergbau.jpg";
				keywords = dataStore.lookupCode(8, 5300);
				break;

			case 11:
				title = assets.getString("MenuRohstoffeIndustrie");
				page = "5-4-Industriestandorte.jpg";
				keywords = dataStore.lookupCode(8, 5400);
				break;

			case 13:
				title = assets.getString("MenuGeologischePanoramen");
				page = "7-GeologischePanoramen.jpg";
				keywords = dataStore.lookupCode(8, 7000);
				break;
				
			case 15:
				title = assets.getString("MenuGeologischeProfile");
				page = "8-GeologischeProfile.jpg";
				keywords = dataStore.lookupCode(8, 8000);
				break;
				
			default:
				break;
		}
		
		// Only positions matched by the switch set a title, so header taps and unknown positions
		// open nothing.
		if (title != null)
		{
			Intent detailsIntent = new Intent(this, LegendActivity.class);
			detailsIntent.putExtra("title", title);
			detailsIntent.putExtra("document", page);
			detailsIntent.putExtra("content", keywords);
			startActivityForResult(detailsIntent, 1);
		}
	}
	
}
