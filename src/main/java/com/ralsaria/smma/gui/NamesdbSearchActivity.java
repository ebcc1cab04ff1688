/*
 * Runs a name search: the search box reports typed text and submits, and the list view searches
 * live or on submit. Tapping a result returns result code 11 with identifier 50 and the point's
 * longitude and latitude. Text that starts with "#" or "@" is read as a support or debug command.
 * Such a command may delete files, change licenses or tile counters, or set result code 12 or 98
 * and finish, and its case never reaches the search. Gaining window focus resets the result to
 * RESULT_CANCELED, so leaving without choosing a result reports a cancel.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralsaria.smma.Main;

import java.io.File;
import java.io.IOException;

import app.map2.TileCounter;
import app.map2.TrailController;
import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.ui2.NamesListView;
import app.ui3.SearchBox;
import app.ui3.SearchListener;
import app.util.AppUtil;
import app.util.FileUtils;
import app.util.LicenseManager;
import app.util.PreferencesReset;
import app.util.PurchaseController;

public class NamesdbSearchActivity extends Activity implements SearchListener,
		AdapterView.OnItemClickListener {
	
	private NamesListView searchList;

	// = Type text callbacks    
	
    @Override
    public void onSubmit(EditText sender, String text) {
		// Hides the keyboard, then searches with the submit flag set; live typing passes false
		// instead.
		InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow(sender.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchList.search(text, true);
	}
    
    @Override
    public void onTextChange(EditText sender, String query) {
    	// A trailing newline counts as a submit: "Bern\n" is cut to "Bern", written back with the
    	// cursor at the end, and submitted.
    	if(query.length() > 0 && query.endsWith("\n")) {
    		query = query.replace("\n", "").replace("\r", "").trim();
    		sender.setText(query);
    		sender.setSelection(sender.getText().length()); // cursor to end of the string
    		onSubmit(sender, query);
    		return;
    	}
    	
    	// Needs both "reset" and "Settings" (case-sensitive); afterwards the text still goes on to
    	// a normal search.
    	if(query.length() > 0 && query.startsWith("#")) {
    		if(query.contains("reset") && query.contains("Settings")) {
    			PreferencesReset.clearPreferences();
    		}
    	}
    	
    	// Hidden support and debug commands start with @
    	if(query.length() > 0 && query.startsWith("@")) {
    		if(query.contains(":delete")) {
    			// For example, "@maps/x.db:delete" names "maps/x.db" under the storage path. The
    			// file is deleted only if its canonical path stays inside that folder and it
    			// exists, and the screen finishes either way.
    			String fileName = query.split("@")[1].split(":delete")[0];
    			File smmaStorage = new File(FileUtils.getStoragePath() + "/" + fileName);
    			if(isInsideFolder(new File(FileUtils.getStoragePath()), smmaStorage) && smmaStorage.exists()) {
    				smmaStorage.delete();
    				AppUtil.showToast("File deleted!");
    			} else {
    				AppUtil.showToast("File not found!");
    			}
    			finish();
    			return;
    		}
    		else if(query.startsWith("@F") || query.startsWith("@f")) {
    			String UDID = PurchaseController.getInstance().getUdid(this);
    			// Needs a device id of at least seven characters, or charAt throws. A text that
    			// does not match returns without finishing; a match creates a support license and
    			// then finishes below.
    			String imeiToken = "F" + UDID.charAt(6) + UDID.charAt(5) + UDID.charAt(4) + UDID.charAt(3) + UDID.charAt(2) + UDID.charAt(1) + "A";
    			
    			if(!query.replace("@F", "F").replace("@f", "f").equalsIgnoreCase(imeiToken))		
    				return;
    			else {
    				LicenseManager.getInstance().createLicense("activatedThroughSupport", true);
    			}
    		}
    		else if(query.contains("consume")) {
    			PurchaseController.getInstance().consumeFullPurchases();
    		}
    		else if(query.contains("deleteDHM")) {
    			File dhm = FileUtils.getDhmDir();
    			FileUtils.deleteTree(dhm);
    		}
    		else if(query.contains("deleteTiles")) {
    			File tiles = FileUtils.getTilesDir();
    			FileUtils.deleteTree(tiles);
    		}
    		else if(query.contains("deleteAll")) {
    			try {
    				// On success or on any throwable the screen finishes and the process is
    				// killed; a throwable is then rethrown.
    				FileUtils.clearCache();
    				File all = new File(FileUtils.getStoragePath());
    				FileUtils.deleteTree(all);
    			} catch(Throwable t) {
    				finish();
    				android.os.Process.killProcess(android.os.Process.myPid());
    				throw t;
    			}
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    			return;
    		}
    		else if(query.contains("deleteSMA")) {
    			try {
    				LicenseManager.getInstance().getLicenseStore().clear();
    				// commit() writes synchronously, so the removal is stored before the process
    				// is killed.
    				PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).edit().remove("com.ralsaria.bwma.changeDeviceKey").commit();
    			} catch(Throwable t) {
    				finish();
    				android.os.Process.killProcess(android.os.Process.myPid());
    				throw t;
    			}
    			finish();
    			android.os.Process.killProcess(android.os.Process.myPid());
    			return;
    		}
    		else if(Main.DEBUG) {
				if(query.contains("enableAll")) {
					TileCounter.getInstance().setAdditionalTiles(5000);
					TrailController.getSharedInstance().saveFirstRunFlag();
					TileCounter.getInstance().unlockSectors("3"); 
					Intent myIntent = new Intent();
		        	// Result code 12 tells the caller that debug unlocks were applied.
		        	setResult(12, myIntent);
				}
				else if(query.contains("moreTiles")) {
					int tiles = 5000;
					try {
						// "@2000moreTiles" gives 2000; text that does not parse keeps 5000, and a
						// value of zero or less returns without finishing.
						tiles = Integer.parseInt(query.split("@")[1].split("moreTiles")[0]);
					} catch(Exception x) {
					
					}
					if(tiles<=0) return;
					TileCounter.getInstance().setAdditionalTiles(tiles);
					Intent myIntent = new Intent();
		        	setResult(12, myIntent);
				}
				else if(query.contains("enableSM")) {
					Intent myIntent = new Intent();
		        	setResult(12, myIntent);
				}
				else if(query.contains("enableWW")) {
					TrailController.getSharedInstance().saveFirstRunFlag();
					Intent myIntent = new Intent();
		        	setResult(12, myIntent);
				}
				else if(query.contains("enableViewing")) {
					TileCounter.getInstance().markMapViewed();
					Intent myIntent = new Intent();
		        	setResult(12, myIntent);
				}
				else if(query.contains("disableViewing")) {
					TileCounter.getInstance().clearMapViewed();
					Intent myIntent = new Intent();
		        	setResult(12, myIntent);
				}
				else if(query.contains("buySec") && query.length() == 8) {
					String sectorsToBuy = "";		
					try {
						sectorsToBuy = query.replaceAll("[\\D]", "");
					} catch(Exception x) { } 
					
					if(sectorsToBuy.length()<=0) {
						Log.v("smma", "NdbSA nT:" + query + " sectorsToBuy:" + sectorsToBuy);
						return;						
					} else {
						TileCounter.getInstance().unlockSectors(sectorsToBuy);
				    	Intent myIntent = new Intent();
				    	setResult(12, myIntent);
			    	}
					
				}
				else if(query.contains("threeD")) {
					Intent myIntent = new Intent();
					setResult(98, myIntent);
				} else {
					return;
				}
			} else {
				return;
			}
    		// Reached by the support license, consume, deleteDHM and deleteTiles commands and by
    		// the debug commands that did not return.
    		finish();
    		return;
    	}
    	searchList.search(query, false);
	}    
    
    /**
     * Canonical paths resolve ".." and links. The added separator keeps a sibling such as "/data2"
     * from matching a base of "/data", and the base itself does not count as inside; an
     * IOException gives false.
     */
    private static boolean isInsideFolder(File base, File file) {
    	try {
    		String basePath = base.getCanonicalPath();
    		String filePath = file.getCanonicalPath();
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		return filePath.startsWith(prefix);
    	} catch(IOException x) {
    		return false;
    	}
    }

    // = Search result activity item onClick handling

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    	TrackPoint p = searchList.getPointAt(pos);
    	// Latitude and longitude must be calculated before they are read; they are sent as floats,
    	// with x holding longitude and y holding latitude.
    	p.calculateLatLon();
    	Intent intentResult = new Intent();
		 intentResult.putExtra("resultIdentifier", 50); 
	    intentResult.putExtra("com.ralsaria.smma.centerpos.x", (float)p.longitude);
	    intentResult.putExtra("com.ralsaria.smma.centerpos.y", (float)p.latitude);
	    setResult(11, intentResult);
        
        finish();
    }

    // = Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(AssetController.initialize(this).getString("MenuSearch"));
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(layout);
        
        // search box
        SearchBox searchBox = new SearchBox(this, this);
        layout.addView(searchBox);
        
        // list view
		this.searchList = new NamesListView(this);
        this.searchList.setOnItemClickListener(this);
        layout.addView(searchList);

    }
    
    @Override
    protected void onDestroy() {
    	// Resources are closed on both pause and destroy, so a finishing screen closes them twice.
    	searchList.closeResources();
    	super.onDestroy();
    }
    
	@Override
	protected void onPause() {
		searchList.closeResources();
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){   	
	    if(hasFocus){	    	
	    	// Overwrites any result set earlier whenever focus returns, for example after a dialog
	    	// closes.
	    	setResult(Activity.RESULT_CANCELED);
	    }
	    super.onWindowFocusChanged(hasFocus);
	}
}
