/*
 * Shows a route-planning menu through `FinishMenuAdapter`. A chosen row is turned into a result
 * code for the calling activity, which then closes this screen.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;

public class RoutePlanningActivity extends ListActivity {
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(resultCode>=10){
			// call the parent activity
			setResult(resultCode);
			finish();
		}
		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(AssetController.initialize(this).getString("RoutePlanningTitle"));
		setListAdapter(new FinishMenuAdapter(this));

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		int responseCode=0;
		
		// Rows 0 to 3 map to result codes 17 to 20. Any other position is ignored, and the screen
		// stays open.
		switch(position){
		case 0: responseCode = 17; break;
		case 1: responseCode = 18; break;
		case 2: responseCode = 19; break;
		case 3: responseCode = 20; break;
		
		default:
			return;
		}
		
		
		// issue return code that triggers the appropriate top level action
		setResult(responseCode);
		finish();

	}	
}
