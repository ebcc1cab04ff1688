/*
 * Lets the user pick one of two charts for a track, then opens ChartActivity with the track id and
 * chart type 0 or 1. Results of 10 or more are forwarded to the caller before finishing.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;

import com.ralsaria.smma.gui.plot.ChartActivity;

public class TrackChartChooserActivity extends ListActivity {
	
	private int trackId;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if( resultCode >= 10 ) {
			setResult( resultCode, intent);
			finish();
		}
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AssetController assets = AssetController.initialize(this);

		this.setTitle( assets.getString("app_name") );

		// Becomes -99 when the extra is missing, and is passed on unchanged to ChartActivity.
		this.trackId = this.getIntent().getIntExtra("track_id", -99);

		this.setListAdapter( new ProfileChartAdapter( this ) );
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = null;

        // The row position equals the chartType value. Taps beyond row 1 are ignored.
        switch( position ) {
            case 0:
            	intent = new Intent(this, ChartActivity.class);
            	intent.putExtra("track_id", this.trackId );
            	intent.putExtra("chartType", 0 );
            	this.startActivityForResult(intent, 1);

            	break;
            case 1:
            	intent = new Intent(this, ChartActivity.class);
            	intent.putExtra("track_id", this.trackId );
            	intent.putExtra("chartType", 1 );
            	this.startActivityForResult(intent, 1);

            	break;
           
        }
        
		
		
	}

}
