/*
 * Lists the available searches through SearchMenuAdapter and opens the one tapped with request
 * code 1. Positions 2 to 5 start the name, waypoint, track and track-search screens, and any other
 * position does nothing. Result codes of 10 or more from a child are passed to this activity's
 * caller before it finishes.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import app.map.MapObjects;
import app.resources.AssetController;
import app.util.AppUtil;
import app.util.LicenseManager;

import com.ralsaria.smma.gui.sm.SMTrackSearchActivity;

/**
 * Menu of the available searches.
 */
public class SearchMenuActivity extends ListActivity {


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwards the result and closes, so a result set in a child screen reaches this menu's
        // caller.
        if( resultCode >= 10 ) {
            setResult( resultCode, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssetController assets = AssetController.initialize(this);

        this.setTitle( assets.getString("SearchTitle") );

        setListAdapter( new SearchMenuAdapter(this));

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Intent intent;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
        boolean openUrl = prefs.getBoolean("com.ralsaria.bwma.openMap", false);

        switch( position ) {

            case 2:
                intent = new Intent(this, NamesdbSearchActivity.class);
                startActivityForResult(intent, 1);
                break;

            case 3:
                intent = new Intent(this, WaypointListActivity.class);
                startActivityForResult(intent, 1);
                break;

            case 4:
                intent = new Intent(this, TrackListActivity.class);
                startActivityForResult(intent, 1);
                break;

            case 5:

                // The track search opens only with a valid license and the "bw_freizeit.db" map
                // object loaded; otherwise the tap is silently ignored.
                if ( LicenseManager.getInstance().hasValidLicense() && MapObjects.Companion.getInstances().get("bw_freizeit.db") != null) {

                    intent = new Intent(this, SMTrackSearchActivity.class);
                    startActivityForResult(intent, 1);
                }
                break;

        }

    }
}
