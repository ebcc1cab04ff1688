package com.ralsaria.smma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsaria.smma.gui.Map3DActivity;

import app.map.StorageHelper;
import app.map2.TileCounter;
import app.resources.AssetController;

/**
 * The launcher screen of the app. DEBUG switches on the support and test paths; it is off in
 * every build.
 */
public class Main extends Activity {

	public static boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The storage path from the preference, else the app's external files folder
		StorageHelper.getStoragePath(this);
		AssetController.initialize(this);
		TileCounter.getInstance().initializeTileCount(this);
		startActivityForResult(new Intent(this, Map3DActivity.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back on the map leaves the app
		if (resultCode == 99)
			finish();
	}
}
