/*
 * Lists settings through SettingsAdapter and lets the adapter flip a setting when its row is
 * tapped. Result codes of 10 or more are passed up to the caller before finishing.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;

public class SettingsMenuActivity extends ListActivity {

	/**
	 * Kept in a field so row clicks can reach toggleSetting.
	 */
	private SettingsAdapter adapter;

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

		this.setTitle( assets.getString("MenuSettings") );
		

		adapter = new SettingsAdapter( this);
		setListAdapter( adapter );

	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch(position) {


			// Only these rows toggle; taps on positions 0, 3 and above 6 are ignored.
			case 1: case 2: case 4: case 5: case 6: 
				adapter.toggleSetting(position);
				break;
		}
	}
}
