/*
 * Shows the main display menu through MenuAdapter2 and turns row taps into screens or preference
 * changes. Most rows set an intent and break to the shared startActivityForResult at the end of
 * onListItemClick. Rows that start their own screen, toggle a setting or are blocked return early
 * instead. License state, loaded map objects and stored preferences decide whether a row acts.
 * Result codes of 10 or more from any child are forwarded to the caller and the menu closes.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.bwma.R;
import com.ralsaria.smma.gui.sm.SMActivity;

import app.map.MapObjects;
import app.resources.AssetController;
import app.util.LicenseManager;
import app.util.MapDataListener;
import app.util.PurchaseController;

/**
 * Main "show" menu. It registers with PurchaseController as a MapDataListener, so onPurchasesUpdated
 * redraws the rows.
 */
public class ShowMenuActivity extends ListActivity implements MapDataListener
{
    public MenuAdapter2 adapter;
    /**
     * Opens the same file that PreferenceManager.getDefaultSharedPreferences uses, and holds the
     * display toggles read here.
     */
    public SharedPreferences        prefs;

    /**
     * Static, so it can show this one-button notice over any activity passed in; the Ok button
     * only dismisses it.
     */
    static public void showNotPossibleWithOpenData( Activity activity ) {
        // Create the AlertDialog
        AlertDialog.Builder builder;
        final AlertDialog alertDialog;

        builder = new AlertDialog.Builder(activity);

        builder.setMessage( AssetController.initialize(activity).getString("notPossibleWithOpenData"));

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();

        alertDialog.show();
    }

    @Override
    public void onPurchasesUpdated() {
        // Redraws all rows so each is read again from the adapter.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if( resultCode >= 10 ) {
            setResult(resultCode, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the billing client is set up with this activity.
        PurchaseController.currentActivity = this;

        AssetController assets = AssetController.initialize(this);

        this.setTitle(assets.getString("ShowTitle"));

        prefs = getSharedPreferences( getPackageName()+"_preferences", Context.MODE_PRIVATE );

        adapter = new MenuAdapter2 (this);
        this.setListAdapter(adapter);

        PurchaseController.getInstance().addListener(this);
        PurchaseController.getInstance().setupBillingClient(this);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.v("bwma", "Clicked on position: "+position);
        Intent intent = null;

        switch( position) {
            case 0:
                // Opens the active track, passing its id as "_id". An id of -1 or less means there
                // is no active track, and the tap is ignored.
                if( Map3DActivity.getController().getActiveTrackId() > -1 ) {
                    intent = new Intent(this, TrackActivity.class);
                    intent.putExtra("_id", Map3DActivity.getController().getActiveTrackId());
                    break;
                }
                return;
            case 1:
                intent = new Intent(this, TrackListActivity.class);
                break;

            case 2:
                intent = new Intent(this, WaypointListActivity.class);
                break;
            case 3:
                // Defaults to true, so the first tap when the key is unset stores false. The
                // adapter is then redrawn to show the new state.
                String showStationsKey = "show.bw_haltestellen.db";
                boolean showStations = this.prefs.getBoolean(showStationsKey, true);
                this.prefs.edit().putBoolean(showStationsKey, !showStations).apply();
                adapter.notifyDataSetChanged();
                return;
            case 4:
                // The Limes settings need both the preference turned on and the "bw_limes.db" map
                // object loaded; otherwise the "ORL.html" legend page opens instead.
                boolean hasLimesDownloaded =this.prefs.getBoolean("show.bw_limes.db", false) &&
                        MapObjects.Companion.getInstances().get("bw_limes.db")!=null;
                if( hasLimesDownloaded )
                    intent = new Intent(this, LimesSettingsActivity.class);
                else {
                    intent = new Intent(this, LegendActivity.class);
                    intent.putExtra("title", getString(R.string.limes));
                    intent.putExtra("filename", "ORL.html");
                    startActivityForResult(intent,1);
                    return;
                }
                break;

            case 5:
                // Uses the same gate as the track search: a valid license plus loaded
                // "bw_freizeit.db" data.
                if ( LicenseManager.getInstance().hasValidLicense() && MapObjects.Companion.getInstances().get("bw_freizeit.db") != null) {
                    intent = new Intent(this, SMActivity.class);
                    break;
                }
                return;

            case 6:
                // Rows 6 and 7 show the hiking and cycling legends from string resources, and only
                // with a valid license.
                if( LicenseManager.getInstance().hasValidLicense()) {
                    intent = new Intent(this, LegendActivity.class);
                    intent.putExtra("title", getString(R.string.Fernwanderwege));
                    intent.putExtra("content", getString(R.string.hike_legend));
                    startActivityForResult(intent,1);
                }
                return;

            case 7:
                if( LicenseManager.getInstance().hasValidLicense()) {
                    intent = new Intent(this, LegendActivity.class);
                    intent.putExtra("title", getString(R.string.Fernradwege));
                    intent.putExtra("content", getString(R.string.bike_legend));
                    startActivityForResult(intent,1);
                }
                return;

            default:
                return;
        }
        // Reached only by the cases that break, and each of them has set a non-null intent.
        startActivityForResult(intent,1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
