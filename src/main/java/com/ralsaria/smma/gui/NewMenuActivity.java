/*
 * Shows a list menu whose row position picks a result code for the caller, then finishes; codes of
 * 10 or more from child screens are passed up without their data.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;
import app.util.AppUtil;

public class NewMenuActivity extends ListActivity {
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(resultCode>=10) {
			// Only the code is passed on; the data intent is dropped.
			setResult(resultCode);
			finish();
		}
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(AssetController.initialize(this).getString("NewTitle"));
        
        setListAdapter(new NewMenuAdapter(this));
    }
    
    
    @Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
    	
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
    	 boolean openMapEnabled = sharedPrefs.getBoolean("com.ralsaria.bwma.openMap", false);
        
    	int result = 0;
    	
		// Rows 0 to 5 map to 13, 15, 23, 14, 25 and 24, so row 2 returns 23; any other row is
		// ignored and the menu stays open.
		switch(position) {

			case 0: result = 13; 
				break;
			case 1: result = 15;
				break;
			case 2: result = 23;
				break;
			case 3: result = 14;
				break;
			case 4: result = 25;
				break;
			case 5: result = 24;
				break;
			default:
				return;
		}
		
		setResult(result);
		finish();
		
    }
}
