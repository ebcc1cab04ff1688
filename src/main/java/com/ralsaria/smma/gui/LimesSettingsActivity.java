/*
 * Lists the Limes layers through LimesLayerAdapter and opens a description page for the tapped
 * row. Row 0 does nothing. Rows 1 to 3 each name an HTML file that LegendActivity loads from the
 * limes asset folder.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;

public class LimesSettingsActivity extends ListActivity
{

	LimesLayerAdapter adapter;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		AssetController resources = AssetController.initialize(this);

		setTitle(resources.getString("MenuShowCHMobile"));

		@SuppressWarnings("unused")
		Intent intent = getIntent();

		adapter = new LimesLayerAdapter(this);
		this.setListAdapter(adapter);
	}

    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
    	String html = "";
    	
    	if(position == 0)
    		return;
    	
    	Intent intent = new Intent(this, LegendActivity.class);
    	// The position selects the asset file name that is passed as the filename extra.
    	switch(position)
    	{
    	case 1:
        	html = "Limesverlauf.html";
    		break;

       	case 2:
        	html = "Kastelle.html";
    		break;

       	case 3:
        	html = "Wachtuerme.html";
    		break;

    	}
    	
        // LegendActivity reads the title and filename extras and ignores content when filename is
        // set.
        intent.putExtra("title", "Limes");
        intent.putExtra("filename", html);
        
        this.startActivityForResult(intent, 1);
    	
        super.onListItemClick(listView, view, position, id);
    }


}
