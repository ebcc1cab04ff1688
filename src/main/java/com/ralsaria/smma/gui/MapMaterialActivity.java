/*
 * Shows a list of map-material actions and turns a tap on a row into either a confirmation dialog,
 * a child screen, a purchase flow or an immediate result for the calling screen. Most actions end
 * by setting result code 11 with an integer "resultIdentifier" extra and finishing, so the caller
 * decides what to do. The screen registers itself with the purchase controller in onCreate and
 * onResume and unregisters in onDestroy, and each purchase update refreshes the list. Results of
 * 10 or more from child screens are passed up unchanged.
 */
package com.ralsaria.smma.gui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.mapslibrary.MapView;

import app.map3d.MapController;
import app.map2.SwisstopoUtils;
import app.resources.AssetController;
import app.util.AppUtil;
import app.util.LicenseManager;
import app.util.MapDataListener;
import app.util.PurchaseController;
import app.util.ScheduleUpdateTask;

public class MapMaterialActivity extends ListActivity implements MapDataListener {

	/**
	 * Key of the row tapped last; the dialog OK listeners read it when OK is pressed, not when the
	 * dialog was built.
	 */
	public static String selectedAction;
	
	MapMaterialAdapter adapter;
	
	final Handler handler = new Handler();
	
	@Override
	public void onPurchasesUpdated() {
		adapter.notifyDataSetChanged();
		// A second refresh runs 5000 ms after the first; any exception it throws is ignored.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {	
					adapter.notifyDataSetChanged();
				} catch (Exception x) { }
			}
		}, 5000L);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Codes of 10 and above, such as 11 from this screen's own actions, are handed to this
		// screen's caller together with their data, and this screen closes; RESULT_OK (-1) and
		// RESULT_CANCELED (0) leave it open.
		if(resultCode>=10) {
			setResult(resultCode, data);
			finish();
		}
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Static reference to the current screen, set before billing is set up below.
        PurchaseController.currentActivity = this;
        
        setTitle(AssetController.initialize(this).getString("MapMaterialTitle"));
        
        adapter = new MapMaterialAdapter(this);
		setListAdapter(adapter);
		
		// The listener is registered before the billing client is set up, and onPurchasesUpdated
		// is then called directly so the list shows the current state at once.
		PurchaseController.getInstance().addListener(this);
		
		AssetController.initialize(this);
		
		PurchaseController.getInstance().setupBillingClient(this);
		
		onPurchasesUpdated();
    }

    @Override
    protected void onDestroy() {	
    	PurchaseController.getInstance().removeListener(this);
    	super.onDestroy();
    }
    
    @Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
	    	 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
	    	 // Defaults to false; when true, the load and update actions only show the
	    	 // not-possible notice.
	    	 boolean openMapEnabled = sharedPrefs.getBoolean("com.ralsaria.bwma.openMap", false);
	    	 
			selectedAction = adapter.getKey(position);
	
			// Any key containing "load" (case-sensitive) reaches this branch, including "loadall".
			if(selectedAction.contains("load")) {
	
				if(openMapEnabled) {
					ShowMenuActivity.showNotPossibleWithOpenData(this);
				} else if(isFinishing()) {
					// Nothing is shown on a finishing screen; only a stack trace is printed.
					new Exception("Wanted to show AlertDialog but activity isFinishing").printStackTrace();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(AssetController.getInstance().getString("warning"));
					
					String warningText = AssetController.getInstance().getString("massloadwarningsection");
					
					// For size keys the digits after "load" are parsed, so "load2000" gives 2000,
					// which is passed through roundToEvenTileCount and formatted into the message.
					if(!selectedAction.equalsIgnoreCase("loadall")) {
						int sizeMax = SwisstopoUtils.roundToEvenTileCount(Integer.parseInt(selectedAction.replace("load", "")));
						
						warningText = AssetController.getInstance().getFormattedString("massloadwarning", sizeMax);
					}
					
					MapController.getInstance(null);
					// Strips every "(@) " sequence from the message text.
					warningText = warningText.replace("(@) ", "");
	
					builder.setMessage(warningText);
					builder.setCancelable(false);
					builder.setPositiveButton(AssetController.getInstance().getString("ok"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if(selectedAction.equalsIgnoreCase("loadall")) {
										// load all
										Intent intentResult = new Intent();
										 intentResult.putExtra("resultIdentifier", 52);
										setResult(11, intentResult);
									} else {
										int tileCountX = 0;
										int tileCountY = 0;
										// The suffix picks a square tile count. "load10000" does
										// not end with "1000", because its last four characters
										// are "0000", so the checks do not overlap; an unmatched
										// suffix sends 0 by 0.
										if(selectedAction.endsWith("1000")) {
											tileCountX = 1000;
											tileCountY = 1000;
										}
										else if(selectedAction.endsWith("2000")) {
											tileCountX = 2000;
											tileCountY = 2000;
										}
										else if(selectedAction.endsWith("5000")) {
											tileCountX = 5000;
											tileCountY = 5000;
										}
										else if(selectedAction.endsWith("10000")) {
											tileCountX = 10000;
											tileCountY = 10000;
										}
										else if(selectedAction.endsWith("20000")) {
											tileCountX = 20000;
											tileCountY = 20000;
										}
										
										// load section
										Intent intentResult = new Intent();
										 // Identifier 51 loads a section, 52 loads everything, 53
										 // updates and 55 reports a bug; all of them use result
										 // code 11.
										 intentResult.putExtra("resultIdentifier", 51);
										 intentResult.putExtra("com.ralsaria.smma.loadTiles.x", tileCountX);
										 intentResult.putExtra("com.ralsaria.smma.loadTiles.y", tileCountY);
										setResult(11, intentResult);
									}
									finish();
								}
						});
					
					builder.setNegativeButton(AssetController.getInstance().getString("cancel"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					builder.create().show();
				}
			} else if(selectedAction.equalsIgnoreCase("changePath")) {
				// Request code 1; whatever the path screen returns goes through onActivityResult.
				startActivityForResult(new Intent(this, PathChangeActivity.class), 1);
	
			} else if(selectedAction.equalsIgnoreCase("com.ralsaria.swisstopo.swisstopoaboa")) {
				
				// With a valid license the tap does nothing; otherwise the purchase flow for the
				// product id starts.
				if(LicenseManager.getInstance().hasValidLicense()) {
					return;
				}
				
				PurchaseController.getInstance().purchase("com.ralsaria.lgl.bwm.full_a", this);
		
			} else if(selectedAction.equalsIgnoreCase("updateMaps")) {
				
				if(openMapEnabled) {
					ShowMenuActivity.showNotPossibleWithOpenData(this);
				} else if(isFinishing()) {
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(AssetController.getInstance().getString("warning"));
					
					
					builder.setMessage(AssetController.getInstance().getString("updatewarning"));
					builder.setCancelable(false);
					builder.setPositiveButton(AssetController.getInstance().getString("ok"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Intent intentResult = new Intent();
									intentResult.putExtra("resultIdentifier", 53);
									setResult(11, intentResult);
									finish();
								}
					});
					
					builder.setNegativeButton(AssetController.getInstance().getString("cancel"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					builder.create().show();
				}
		} else if(selectedAction.equalsIgnoreCase("reportMapBug")) {
		
	
		    // A bug report needs no confirmation and returns at once.
		    Intent intentResult = new Intent();
		    intentResult.putExtra("resultIdentifier", 55);
		    setResult(11, intentResult);
		    finish();
	
		} else if(selectedAction.equalsIgnoreCase("deleteAllMaps")) {
			  
			// Unlike load and update, deletion checks neither the open-map setting nor
			// isFinishing.
			Log.v("bwma", "Delete all maps");
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AssetController.getInstance().getString("confirmMapsDeletion"));
			builder.setCancelable(false);
			builder.setPositiveButton(AssetController.getInstance().getString("ok"),
			    new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			             dialog.cancel();
	
					// The tile cache of the map view is cleared only if the controller, its map
					// activity and its view all exist; the update task is scheduled in every case.
					MapController controller = MapController.getInstance(null);
					if(controller != null) {
						Map3DActivity mapActivity = controller.activity;
						if(mapActivity != null) {
							MapView mapView = mapActivity.mapView;
							if(mapView != null)
								mapView.getTileHandler().clearTiles();												
						}
					}
	
			            new ScheduleUpdateTask(MapMaterialActivity.this).execute();							

			        }
				});

			builder.setNegativeButton(AssetController.getInstance().getString("cancel"),
			    new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			             dialog.cancel();
			        }
			   });
	
			builder.create().show();
					
	}
    }

    @Override
	protected void onResume() {
    	PurchaseController.getInstance().addListener(this);
		// The list refreshes each time the screen comes back to the front; the null check covers
		// an adapter that has not been created.
		if(adapter!=null) adapter.notifyDataSetChanged();
		
		
		super.onResume();
	}
}
