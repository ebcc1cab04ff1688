/*
 * Runs the main map screen. It builds a layered layout holding a WebView, the MapView, two bars, a
 * background image and a waypoint panel, and it serves as the MapView's delegate for touches,
 * selections, tile downloads and tracks. Screens opened with startActivityForResult send back
 * result codes, and onActivityResult turns each code into a map, track, route or download action.
 * Lifecycle callbacks save state through AppUtil, reset the tile limit warning and bind the
 * location services. On each resume, the point and route databases switched on in preferences are
 * reloaded. The "openMap" preference chooses between drawing tiles in the MapView and showing the
 * map in the WebView underneath.
 */
package com.ralsaria.smma.gui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.smma.core.services.LocationManager;
import com.ralsaria.smma.gui.sm.SMPoiActivity;
import com.ralsaria.smma.gui.sm.SMTrackActivity;

import app.db.Track;
import app.db.TrackDatabase;
import app.db.TrackPoint;
import app.db.Waypoint;
import app.importer.ImportController;
import app.map.LocationController;
import map.MapDownloader;
import app.map.MapObjects;
import app.map.MassDownload;
import app.map.PointObjectFull;
import app.map.RouteFinder;
import app.map.RouteObject;
import app.map3d.MapPosition;
import app.map3d.MapController;
import app.map3d.MapController.LocationMode;
import app.resources.AssetController;
import app.map2.SectorController;
import app.map2.TileCounter;
import app.map2.TileMassDownloader;
import app.map2.TrailController;
import app.ui2.MapModeView;
import app.ui2.TopBarView;
import app.util.AppUtil;
import app.util.DatabaseHelper;
import app.util.LicenseManager;
import app.util.MapItem;
import app.util.PurchaseController;
import app.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The MapView calls back into this activity through MapViewDelegate. The static controller is
 * shared with other screens through getController.
 */
public class Map3DActivity extends Activity implements MapView.MapViewDelegate {
	public MapView mapView;
	
	// Controller and GUI part views
	private static MapController controller;
	/**
	 * Shown and hidden together with waypointPanel as a backdrop behind it.
	 */
	private ImageView backgroundImage;
	private MapModeView waypointPanel;
	private TopBarView bottomBar;
	private MessageBarView trackBar;
	private WebView webView;

    /**
     * Loaded lazily by updateMapObjects. onCreate reads position values through a local variable
     * of the same name instead.
     */
    SharedPreferences prefs;

	/**
	 * Set in onCreate from TrackDatabase.instance. It is the store for waypoints and tracks used
	 * throughout this class.
	 */
	TrackDatabase dataStore;
	
	/**
	 * Entries for the context menu currently shown; a menu item's id is its index in this list.
	 */
	ArrayList<MapItem> menuItems;
	/**
	 * Non-null only while recording, from startNewTrack until saveAndOpenTrack; loadActiveTrack
	 * returns it before any stored track.
	 */
	public Track currentTrack;
	/**
	 * Holds every waypoint from dataStore, loaded on first request and set to null on each resume
	 * so that edits made in other screens get reloaded.
	 */
	public List<Waypoint> cachedPois;
	
	// Set right before opening the context menu, so that
	// onCreateContextMenu() only builds menus that were requested here.
	public boolean contextMenuPending;
	
	public Map3DActivity() {
		new Handler(Looper.getMainLooper());
		cachedPois = null;
		editingTrack = null;
		contextMenuPending = false;
	}

	/**
	 * Static, so it stays null until onCreate has run its normal branch (storage mounted) at least
	 * once.
	 */
	public static MapController getController() {
		return controller;
	}	
	
	/**
	 * Captures the whole window's decor view, not only the map, into a bitmap. It writes the
	 * bitmap as report.png under the storage path and then opens ReportActivity with request code
	 * 1. If anything throws, the error is printed and the report screen is not opened.
	 */
	private void takeScreenshot() {
		// Take screenshot of the map 
		mapView.getWidth();
		mapView.getHeight();		
		View rootView = this.getWindow().getDecorView().getRootView();	
		rootView.setDrawingCacheEnabled(true);
		// The drawing cache is copied before caching is switched off, because disabling it
		// destroys the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
		rootView.setDrawingCacheEnabled(false);

		try {
	 		File f = new File(FileUtils.getStoragePath() + "report.png");
			FileOutputStream fos = new FileOutputStream(f);
	 		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	 		fos.flush();
	 		fos.close();	 		
	 		Intent i = new Intent(this, ReportActivity.class);
	 		startActivityForResult(i, 1);
		} catch (Throwable e) {
			e.printStackTrace();			
		}
	}
	
    /**
     * Brings one overlay database in line with the boolean preference "show.<dbFilename>", which
     * defaults to newInstallDefault when unset. If the database is shown but not yet loaded, a
     * MapObjects is created. When initialize returns true, the user is asked to download first. If
     * the database is hidden, any loaded instance is removed and its database closed.
     */
    private void updateMapObjects(final String dbFilename, String title, boolean newInstallDefault) {
        // This file name matches the one behind getDefaultSharedPreferences, so the
        // "com.ralsaria.bwma.openMap" flag read elsewhere lives in the same store.
        if (prefs == null) // Load preferences on first use
            prefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);

        Map<String, MapObjects> mapObjectsList = mapView.getMapObjectsList();
		// For example, onResume passes "bw_haltestellen.db" with true, so on a fresh install the
		// missing key counts as true and the stops layer is loaded.
		if (prefs.getBoolean("show." + dbFilename, newInstallDefault)) {
			if (!mapObjectsList.containsKey(dbFilename)) {
				// Create map objects for this database
				final MapObjects mapObjects = new MapObjects(this, dbFilename, title);
				// A true result leads to the prompt and the return below, so the object is
				// registered only when the user picks download now.
				if (mapObjects.initialize(mapView, MapView.Projection.MERCATOR, FileUtils.getStoragePath())) {
		        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		        	alert.setTitle(title);
		        	if (dbFilename.equals("bw_haltestellen.db"))
		        		alert.setMessage(AssetController.getInstance().getString("downloadpois"));
		        	else
		        		alert.setMessage(AssetController.getInstance().getString("downloadroutes"));
		        	alert.setCancelable(false);
		        	alert.setPositiveButton(AssetController.getInstance().getString("downloadnow"), new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface arg0, int arg1) {
		        			mapObjects.downloadDatabase();
		        			// Registering inside the listener means the refreshVisibility call
		        			// right after it finds the new instance in the list.
		        			mapObjectsList.put(dbFilename, mapObjects);	
		        			mapObjectsList.get(dbFilename).refreshVisibility();
		        		}
		        	});
		        	alert.setNegativeButton(AssetController.getInstance().getString("downloadlater"), new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface arg0, int arg1) {		        			
		        			// Storing false makes later resumes take the removal branch instead of
		        			// prompting again.
		        			prefs.edit().putBoolean("show." + dbFilename, false).apply();
		        			arg0.cancel();
		        		}
		        	});
		        	alert.create().show();
		        	// Returns early because the object is not in the list yet, so the lookup at
		        	// the end would find nothing to refresh.
		        	return;
				} else {
					mapObjectsList.put(dbFilename, mapObjects);
				}
			}

			mapObjectsList.get(dbFilename).refreshVisibility();
		} else {
			// remove returns null for a database that was never loaded, and nothing is closed in
			// that case.
			MapObjects removed = mapView.getMapObjectsList().remove(dbFilename);

			if (removed != null)
				removed.closeDatabase();
		}
	}
	
	public MessageBarView getTrackBar() {
		return trackBar;
	}
	
	public TopBarView getBottomBar() {
		return bottomBar;
	}
	
	/**
	 * In simulation mode, a touch is turned into a fake location fix, with pos.x as longitude and
	 * pos.y as latitude, and sent to the GPS listener. Returning true consumes the touch;
	 * otherwise MapView handles it.
	 */
	@Override
	public boolean onTouchConsumed(PointF pos) {
		if (controller.getLocationMode() == LocationMode.simulation) {
			final Location l = new Location("Simulation");			
			l.setLongitude(pos.x);
			l.setLatitude(pos.y);
			controller.gpsListener.onLocation(l); 
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onMeasuringStopped() {
	}
	
	@Override
	protected void finalize() throws Throwable {
		AppUtil.saveState(this, controller);

		// Reset flag that we've already warned about total limit exceeded
		TileCounter.getInstance().resetLimitWarning();
		
		super.finalize();
	}
	
	/**
	 * Saves map state before the activity is finished, matching onPause and onDestroy.
	 */
	@Override
	public void finish() {
		AppUtil.saveState(this, controller);

		// Reset flag that we've already warned about total limit exceeded
		TileCounter.getInstance().resetLimitWarning();

		super.finish();
	}
	
	@Override
	public void onDownloadComplete() {
		// Only unlicensed use adds to the tile counter, so licensed downloads are never counted.
		if (!LicenseManager.getInstance().hasValidLicense())
		 	TileCounter.getInstance().incrementTileCounter();		
	}

	/**
	 * Download permission uses the same licence and limit check as hasPendingWork.
	 */
	@Override
	public boolean canDownload() {
		return hasPendingWork();
	}

	@Override
	public void countDownload() {
		onDownloadComplete();
	}

	/**
	 * Scaling is passed to onCenterUpdated with the scale factor as the zoom factor, which also
	 * zooms the WebView.
	 */
	@Override
	public void onScaleChanged(PointF newCenter, float scaleFactor) {
		onCenterUpdated(newCenter, scaleFactor);
	}

	@Override
	public boolean hasPendingWork() {
		// A valid licence always allows work. Without one, the result is whatever
		// TileCounter.checkLimitExceeded returns.
		if (LicenseManager.getInstance().hasValidLicense())
			return true;
		else
			return TileCounter.getInstance().checkLimitExceeded();
	}
	
	/**
	 * Request code sent by showLocationPrivacyDialog; a grant starts a new track in
	 * onRequestPermissionsResult.
	 */
	private static final int LOCATION_REQ_REASON_TRACK = 42;
	/**
	 * When this request code is handled, a grant re-applies the current location mode and a denial
	 * switches location off.
	 */
	private static final int LOCATION_REQ_REASON_ON_RESUME = 43;

	public boolean hasLocationPermission() {
		// Below API 23, permissions are granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	 		
	/**
	 * Refreshes only when the panel is visible; toggleWaypointPanel refreshes it when it is shown.
	 */
	public void refreshWaypointPanel() {
		if (waypointPanel != null)
			if (waypointPanel.getVisibility() == View.VISIBLE)
				waypointPanel.refresh();
	}
	
	@Override
	public List<Waypoint> loadPoisInArea(PointF topLeft, PointF bottomRight) {
		if (!controller.isWaypointsEnabled())
			return null;
		
		if (cachedPois == null)
			cachedPois = dataStore.getAllWaypoints();

		return cachedPois;
	}

	@Override
	public void showTrackLength(String s) {
	}
	
    @TargetApi(Build.VERSION_CODES.M)
    public void showLocationPrivacyDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(AssetController.getInstance().getString("MenuNewTrack"));
    	alert.setMessage(AssetController.getInstance().getString("MenuLocationPrivacy"));
    	alert.setCancelable(false);
    	alert.setPositiveButton(AssetController.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface arg0, int arg1) {
    			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQ_REASON_TRACK);
    		}
    	});
    	alert.create().show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 13: hides POIs, stops following GPS and opens WaypointActivity at the map centre to
		// create a point.
		if (resultCode == 13) {
			mapView.setPois(null);
			controller.disableGpsOnManualMove();
		 	Intent intent = new Intent(this, WaypointActivity.class);			 		
		 	intent.putExtra("x", mapView.getCenter().x);
		 	intent.putExtra("y", mapView.getCenter().y);
		 	startActivityForResult(intent, 1);
		} else if (resultCode == 12) {
			controller.requestUpdate();
		} else if (resultCode == 11) {			
			// Back to the map with an action to perform
			if (data == null) {
				Log.v("smma", "Map3DActivity.onActivityResult: backToMapWithIntentResult but data is null!");
			} else {
				// resultIdentifier picks the action: 50 recentre, 51 mass download around the
				// centre, 52 and 53 start downloaders, 54 download along the active track, 55
				// screenshot.
				int resIdentifier = data.getExtras().getInt("resultIdentifier");
				if (resIdentifier == 50) {
					float x = data.getExtras().getFloat("com.ralsaria.smma.centerpos.x");
					float y = data.getExtras().getFloat("com.ralsaria.smma.centerpos.y");
					// getFloat returns 0 for a missing extra, so a 0 on either axis skips the
					// recentre. For example, x=9.1 with no y extra leaves the map unchanged.
					if (x != 0 && y != 0) {
						Log.v("smma", "Setting center pos according to backToMapWithIntentResult.  X:" + x + "  Y:" + y);
						controller.setCenterPosition(x, y, true);
						mapView.recompute(false);
						controller.requestUpdate();
					}
				} else if (resIdentifier == 51) {
					controller.disableGpsOnManualMove();
					// The x extra is passed as the tile limit for the download around the current
					// centre.
					int maxTiles = data.getExtras().getInt("com.ralsaria.smma.loadTiles.x");
					data.getExtras().getInt("com.ralsaria.smma.loadTiles.y");
					// Start mass-download around center
					new MassDownload(mapView).downloadArea(mapView.getCenter(), maxTiles, true);
				} else if (resIdentifier == 52) {
					TileMassDownloader.getInstance().start2(this, controller.getZoomLevel());					
				} else if (resIdentifier == 53) {
					new MapDownloader(mapView, FileUtils.getMapDir()).start();
				} else if (resIdentifier == 54) {
					// Download the tiles along the active track (TrackActivity)
					new MassDownload(mapView).downloadAreaAroundTrack(dataStore.getTrack(controller.getActiveTrackId()));
				} else if (resIdentifier == 55) {
					takeScreenshot();
				}
			}
			// Requests a redraw after every code 11 result, including when data was null.
			controller.requestUpdate();
		} else if (resultCode == 23) {
			// Start a new track
			editingTrack = null;
			// -1 means "no active track"; loadActiveTrack and onTrackTapped check for it.
			controller.setActiveTrackId(-1);
			mapView.startEditingNewTrack();
		}  else if (resultCode == 14) {
			// 14: recording needs fine location, so without it the privacy dialog asks first and
			// recording starts from onRequestPermissionsResult.
			if (hasLocationPermission())
				startNewTrack();
			else
				showLocationPrivacyDialog();
		}  else if (resultCode == 22) {			
			// 22: the active id must name a stored track with at least one point, since the track
			// and its first point are used without checks; the map centres on that first point.
			Track t = dataStore.getTrack(controller.getActiveTrackId());
			TrackPoint tp = t.getTrackpoints().get(0);
			mapView.editTrack(t);
			controller.setCenterPosition(tp.getCoor().x, tp.getCoor().y, true);
		} else if (resultCode == 24) {
			mapView.startMeasuring();
		} else if (resultCode == 25) {
			mapView.startMeasuringWithTrack();
		} else if (resultCode == 15) {
			controller.resetTargetToCenter();
			controller.requestUpdate();
		} else if (resultCode == 17) {
			// 17: the centre becomes another via point once via points exist; otherwise it becomes
			// the end goal.
			if (TrailController.getSharedInstance().hasViaPoints())
				TrailController.getSharedInstance().addViaPoint(controller.centerPos);
			else
				TrailController.getSharedInstance().setEndGoal(controller.centerPos);
		} else if (resultCode == 18) {
			TrailController.getSharedInstance().resetRoute(true);
		} else if (resultCode == 19) {
			controller.onBackground();
		} else if (resultCode == 20) {
			// 20: the target is given as a PointF of (longitude, latitude).
			controller.setTargetPosition(new PointF((float) controller.centerPos.lon, (float) controller.centerPos.lat));
		} else if (resultCode == 21) {
			MapPosition p = controller.getTargetPos();
			// 21: without a target this returns before any redraw.
			if (p==null)
				return;
			controller.setCenterPosition((float) p.longitude, (float) p.latitude, true);
			controller.requestUpdate();
		} else if (resultCode == 98) {
            // 98: the unlock flag is written with commit, so it is stored synchronously before the
            // mode changes that follow.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.ralsaria.bwma.threeDUnlocked", true).commit();
            controller.setLocationMode(LocationMode.compassOnly);
            controller.setRecordingActive(true);
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("smma", "Config changed");
		
		super.onConfigurationChanged(newConfig);
		
		((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		backgroundImage.setVisibility(View.INVISIBLE);
		waypointPanel.setVisibility(View.INVISIBLE);		
		AppUtil.updateDisplayMetrics(this);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the index that onCreateContextMenu assigned, so menuItems must still be
		// the list that menu was built from.
		final MapItem mapItem = menuItems.get(item.getItemId());
		if (mapItem.intent != null) {
			startActivityForResult(mapItem.intent, 1);
		} else {
			List<PointF> goals = null;
			
			// Pick an action
			switch (mapItem.type) {
			// Type 1 replaces all goals with this single point.
			case 1: // Set as new destination
				goals = new ArrayList<PointF>();
				goals.add(mapItem.position);
				mapView.setGoals(goals);
				break;
				
			// Type 2 chains one leg per goal, each starting where the previous leg ended. For
			// example, start S with goals [G1, G2] gives route(S,G1) followed by route(G1,G2). If
			// any leg is null, the whole route is dropped.
			case 2: // Find route AFTER this point
				PointF startPoint = mapItem.position;

				List<PointF> route = null; 
				for (final PointF endPoint : mapView.getGoals()) {
					final RouteFinder rf = new RouteFinder(mapView);
					// Walking trails are preferred and bike trails are the fallback. If neither is
					// loaded, the method returns without a message.
					MapObjects mapObjects = MapObjects.Companion.getInstances().get("bw_trails.db");
					if (mapObjects == null)
						mapObjects = MapObjects.Companion.getInstances().get("bw_biketrails.db");
					if (mapObjects == null) {
						Log.e("bwma", "No MapObjects but routing?!");
						return true;
					}
					final List<PointF> newRoute = rf.findRoute(startPoint, endPoint, 0, mapObjects);
					
					if (newRoute == null) {
						route = null;
						break;
					}
					
					if (route == null)
						route = newRoute;
					else
						route.addAll(newRoute);
						
					startPoint = endPoint;
				}
				
				if (route == null) {
					mapView.showMessageBarText("Keine Route gefunden", 2000L);
					return true;
				}
				
				// The found route is stored as a new timestamped track and made active, and the
				// recompute below draws it.
				final Track t = new Track();
				long timestamp = System.currentTimeMillis();
				t.setTimestamp(timestamp);				
				t.setName("Route " + AppUtil.formatTimestamp(new Date(timestamp)));

				for (int i=0; i<route.size(); i++) {
					final PointF p = route.get(i);												
					t.addTrackPoint(new TrackPoint(0, false, p, 0, timestamp));
				}	
				
				final long trackId = dataStore.insertTrack(t);
				controller.setActiveTrackId((int)trackId);
				break;
				
			// Type 3 inserts the point at the front of the goal list.
			case 3: // Add to list of goals				
				goals = mapView.getGoals();
				goals.add(0, mapItem.position);
				mapView.setGoals(goals);				
				break;
				
			case 4: // Clear goals
				mapView.setGoals(null);
				break;
				
			// Unknown types are consumed without a recompute.
			default:
				return true;
			}

			mapView.recompute(false);		
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Paired with unregisterComponentCallbacks in onDestroy.
		registerComponentCallbacks(this);
		super.onCreate(savedInstanceState);		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			if ((!isFinishing())) { 
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(AssetController.initialize(this).getString("error"));
				alert.setMessage(AssetController.initialize(this).getString("sdCardFailed"));
				alert.setCancelable(false);
				alert.setPositiveButton(AssetController.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						System.exit(1);						
					}
				});
				alert.create().show();
			} else {
				// When the activity is already finishing, no dialog is shown and only a stack
				// trace is printed.
				Exception e = new Exception("Wanted to show AlertDialog but activity isFinishing"); 
				e.printStackTrace();
			}
		} else {
			// Set early because the preference reads in onResume and the map callbacks go through
			// AppUtil.activity.
			AppUtil.activity = this;
			AppUtil.updateDisplayMetrics(this);
			PurchaseController.getInstance().initialize(this);
			
			// Initialize (restore) counter of currently downloaded tiles
			TileCounter.getInstance().initializeTileCount(this);

			SectorController.getInstance();
					
			final Intent intent = this.getIntent();		
			if (intent != null) {
				final Uri uri = intent.getData();
			    if (uri != null) {
			    	// The data URI's path is only logged here; the import runs through
			    	// ImportController.
			    	String path = uri.getEncodedPath();
			    	Log.v("smma", "Map3DActivity filePath: " + path);
			    }
		    }
			ImportController.getInstance(this).startImport();
			
			mapView = new MapView(this, FileUtils.getMapDir());

			PointF defaultLocation = new PointF(9.182932f, 48.775845f); 

			mapView.setup(this, "LGL.json", this, FileUtils.getMapDir());

			// Load location
			SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
			// Falls back to defaultLocation and a scale of 50000 when no position has been stored.
			mapView.setCenterAndScale(new PointF(prefs.getFloat("lat", defaultLocation.x), prefs.getFloat("lon", defaultLocation.y)), prefs.getInt("mapScale", 50000));
			
			dataStore = TrackDatabase.instance;
			dataStore.init(this);
			DatabaseHelper.getInstance(this, dataStore);
			
			// The controller must exist before the bars and panel, which all take it in their
			// constructors.
			controller = MapController.getInstance(this);
			bottomBar = new TopBarView(this, controller);
			controller.setBottomBar(bottomBar);
			controller.requestUpdate();
			
			trackBar = new MessageBarView(this, controller);
			controller.setMessageView(trackBar);
					
			waypointPanel = new MapModeView(this, controller);
			
			// Children are drawn in the order they are added, so the MapView lies over the
			// WebView, and the bottom bar and waypoint panel lie over the background image.
			RelativeLayout layout = new RelativeLayout(this);				
			layout.setBackgroundColor(Color.GRAY);
		    layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			setContentView(layout);
			
			webView = new WebView(this);    
		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);    
			webView.setLayoutParams(layoutParams);
			layout.addView(webView);
			webView.setVisibility(View.VISIBLE);	    
			controller.attachWebView(webView);
				    
			layout.setBackgroundColor(Color.GRAY);
			// The MapView reuses the WebView's full-size params object; a new params object is
			// created for each later view.
			mapView.setLayoutParams(layoutParams);
			layout.addView(mapView);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Both this bar and waypointPanel are placed above the view with id 100.
			layoutParams.addRule(RelativeLayout.ABOVE, 100);							
			trackBar.setLayoutParams(layoutParams);
			trackBar.setVisibility(View.INVISIBLE);
			layout.addView(trackBar);								

			backgroundImage = new ImageView(this);				
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			backgroundImage.setLayoutParams(layoutParams);
			backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			backgroundImage.setImageBitmap(AssetController.initialize(this).decodeBitmap("images/lochMitStrichA.png", null));
			layout.addView(backgroundImage);
			backgroundImage.setVisibility(View.INVISIBLE);				
			
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomBar.setLayoutParams(layoutParams);
			layout.addView(bottomBar);								

			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ABOVE, 100);
			waypointPanel.setLayoutParams(layoutParams);
			waypointPanel.setVisibility(View.INVISIBLE);
			layout.addView(waypointPanel);								
			
			// Needed so that openContextMenu(mapView) in onObjectsSelected produces a menu.
			registerForContextMenu(mapView);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!contextMenuPending)
			return;
		
		contextMenuPending = false;
				
		super.onCreateContextMenu(menu, v, menuInfo);
		int i = 0;

		if (menuItems != null) {
			for (MapItem mapItem : menuItems) {
				String label = mapItem.label.replace("<br>", " ");				
				menu.add(Menu.NONE, i++, Menu.NONE, label);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterComponentCallbacks(this);
		controller.startGpsIfNeeded();
		
		AppUtil.saveState(this, controller);

		// Reset flag that we've already warned about total limit exceeded
		TileCounter.getInstance().resetLimitWarning();
		mapView.closeMapObjects();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The main menu's result comes back through onActivityResult, since it is opened with
		// request code 1.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
		 	Intent intent = new Intent(this, MainMenuActivity.class);			 		
            startActivityForResult(intent, 1);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open waypoint panel first; only a second press finishes the activity
			// with result code 99.
			if (waypointPanel.getVisibility() == View.VISIBLE)
				toggleWaypointPanel();
			else {
				setResult(99);
				finish();
			}
			return true;
		}
		else 
			return super.onKeyDown(keyCode, event);
	} 

	@Override
	protected void onPause() {
		AppUtil.saveState(this, controller);
		
		// Reset flag that we've already warned about total limit exceeded
		TileCounter.getInstance().resetLimitWarning();

		controller.startGpsIfNeeded();
	    
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, because each request here asks for a single
		// permission. A denial for the track request does nothing.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == LOCATION_REQ_REASON_TRACK) {				
				startNewTrack();
			} else if (requestCode == LOCATION_REQ_REASON_ON_RESUME) {
				// Sets the current mode again so the controller applies it now that location
				// access is granted.
				controller.setLocationMode(controller.getLocationMode());
			}
		} else {
			if (requestCode == LOCATION_REQ_REASON_ON_RESUME) {
				controller.setLocationMode(LocationMode.allOff);
				
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		ImportController.getInstance(this).startImport();
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			if ((!isFinishing())) { 
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(AssetController.initialize(this).getString("error"));
				alert.setMessage(AssetController.initialize(this).getString("sdCardFailed"));
				alert.setCancelable(false);
				alert.setPositiveButton(AssetController.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						System.exit(1);						
					}
				});
				alert.create().show();
			} else {
				new Exception("Wanted to show AlertDialog but activity isFinishing");
			}
		} else {
			controller.onForeground();
			
			// With "openMap" set, the MapView gets a transparent background so the WebView behind
			// it shows through; otherwise it gets gray. Both branches clear the tile cache and use
			// ARGB_8888.
			if (PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean("com.ralsaria.bwma.openMap", false)) {
    			Log.v("bwma", "Resume...");
				mapView.setMaps4BWActive(true);
				mapView.tileHandler.releaseMemory(); // Release tiles cache
				mapView.getBitmapFactoryOptions().inPreferredConfig = Bitmap.Config.ARGB_8888; 
				mapView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				mapView.setMaps4BWActive(false);
				mapView.tileHandler.releaseMemory(); // Release tiles cache
				mapView.getBitmapFactoryOptions().inPreferredConfig = Bitmap.Config.ARGB_8888; 
				mapView.setBackgroundColor(Color.GRAY);
			}
			
			mapView.recompute(false);
 
			// Only the stops database is shown by default; the other four stay off until switched
			// on in preferences.
			updateMapObjects("bw_haltestellen.db", "Haltestellen-Daten", true);
			updateMapObjects("bw_freizeit.db", "Freizeit-Daten", false);
			updateMapObjects("bw_limes.db", "Limes-Daten", false);
			updateMapObjects("bw_trails.db", "Wanderrouten", false);
			updateMapObjects("bw_biketrails.db", "Radrouten", false);
			
			// Reset
			cachedPois = null;
		}

		super.onResume();
	}

	@Override
	protected void onStart() {
		// Binding here and unbinding in onStop keeps the location services attached only while the
		// activity is visible.
		LocationManager.getInstance(this).bindToService(this);			
		LocationController.companion.getInstance(this).bindService(this);
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		LocationManager.getInstance(this).unbindFromService(this);
		LocationController.companion.getInstance(this).unbindService(this);
		
		super.onStop();
	}
	
	@Override
	public void onTrimMemory(int level) {		
		// For any of the listed levels, the tile cache is released; other levels are ignored.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_MODERATE ||
				level == TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_BACKGROUND) {
			Log.e("bwma", "Memory event - releasing Cache");
			mapView.getTileHandler().releaseMemory();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The web map is refreshed only when "openMap" is set.
		if (PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean("com.ralsaria.bwma.openMap", false) == false)
			return;
		
		controller.showMapInWeb();		
	}

	@Override
	public void onMoveFinished() {
		// After a drag, the web map is rendered for the new centre and the translation that
		// onCenterChanged applied during the drag is cleared.
		if (PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean("com.ralsaria.bwma.openMap", false) == false)
			return;
		
		controller.showMapInWeb();
		
		webView.setTranslationX(0);
		webView.setTranslationY(0);
	}
	
	@Override
	public void onTrackTapped(Track t) {
		mapView.setTrackToEdit(null);
	
		if (t.getTrackpoints().size() <= 2)
			return;
		
		// Save track
		int trackId;
		if (controller.getActiveTrackId() == -1)
			trackId = (int)dataStore.insertTrack(t);
		else
			trackId = dataStore.updateTrack(t);
			
		controller.setActiveTrackId(trackId);
		this.editingTrack = null;
		
		mapView.recompute(false);

		// Show TrackActivity
		Intent intent = new Intent(this, TrackActivity.class);
		intent.putExtra("_id", controller.getActiveTrackId());
		startActivityForResult(intent, 1);
	}

	@Override
	public void onObjectsSelected(List<?> items, boolean isCrosshair) {
		ArrayList<MapItem> menuEntries = new ArrayList<>();
		
		if (isCrosshair) {
			Intent i = new Intent(this, WaypointActivity.class);
			i.putExtra("x", mapView.getCenter().x);
			i.putExtra("y", mapView.getCenter().y);
			menuEntries.add(new MapItem(null, AssetController.getInstance().getString("MenuNewPoi"), i));
		}

    	for (int i=0; i<items.size(); i++) {
			if (items.get(i) instanceof Waypoint) {
				final Intent intent = new Intent(this, WaypointActivity.class);
				final Waypoint w = (Waypoint) items.get(i);
				intent.putExtra("_id", w.getPointId());
				menuEntries.add(new MapItem(null, w.getName(), intent));
			} else if (items.get(i) instanceof PointObjectFull) {
				final PointObjectFull poi = (PointObjectFull) items.get(i);
				Intent it;
				// Stops from this database open their URL with ACTION_VIEW instead of the detail
				// screen.
				if (poi.getMapObjects().getDbName().equals("bw_haltestellen.db"))
					it = new Intent(Intent.ACTION_VIEW, Uri.parse(poi.getUrl()));
				else {
					it = new Intent(this, SMPoiActivity.class);
					it.putExtra("typ", poi.getPointType().getType());
					it.putExtra("name", poi.getName());
					it.putExtra("addresse", poi.getParm1());
					it.putExtra("desc", poi.getDescription());
					it.putExtra("url", poi.getUrl());
					it.putExtra("foto_url", poi.getFoto_url());
					it.putExtra("icon", poi.getPointType().getIcon());			
				}
				
				menuEntries.add(new MapItem(poi.getUrl(), poi.getName(), it));
			} else if (items.get(i) instanceof RouteObject) {
		 		final RouteObject route = (RouteObject) items.get(i);
		 		final Intent it = new Intent(this, SMTrackActivity.class);
		 		Bitmap icon = route.getIcon();
		 		if (route.getMapObjects().getDbName() == "bw_limes.db") {
					it.putExtra("dontShowToMapButton", true);
					if (icon == null)
						icon = route.getLineType().getIcon();					
				}
		 		it.putExtra("route_id", route.getId());
		 		it.putExtra("name", route.getName());
		 		it.putExtra("addresse", route.getLineType().getName());
		 		it.putExtra("length", route.getParm2());
		 		it.putExtra("foto_caption", route.getParm3());
		 		it.putExtra("desc", route.getDescription());		 		
		 		it.putExtra("url", route.getUrl());
		 		it.putExtra("foto_url", route.getUrl());
		 		it.putExtra("typ", route.getType());
				it.putExtra("icon", icon);
				menuEntries.add(new MapItem(route.getUrl(), route.getName(), it));
	 		} else if (items.get(i) instanceof PointF) {
	 			final PointF position = (PointF)items.get(i);
	 			menuEntries.add(new MapItem(null, "Ziel setzen", 1, position));
	 			// The route, via-point and clear actions are offered only when goals exist, which
	 			// case 2 in onContextItemSelected relies on.
	 			if (mapView.getGoals() != null) {
	 				menuEntries.add(new MapItem(null, "Route ab hier finden", 2, position));
	 				menuEntries.add(new MapItem(null, "Zwischenziel setzen", 3, position));
	 				menuEntries.add(new MapItem(null, "Ziel(e) löschen", 4, position));
	 			}
	 			// Forces the menu to show even when a position is the only entry, so a goal action
	 			// is never run without asking.
	 			isCrosshair = true;
	 		}		 		
    	}

    	if (menuEntries.size() > 0) {    		
    		// The direct path uses startActivity, so no result comes back, unlike items chosen
    		// from the context menu.
    		if (menuEntries.size() == 1 && !isCrosshair) // Directly open if single POI was clicked and not context menu item
    			startActivity(menuEntries.get(0).intent);
    		else {
    			// Both fields are set before openContextMenu because onCreateContextMenu reads
    			// them.
    			menuItems = menuEntries;
    			contextMenuPending = true;
    			this.openContextMenu(mapView);
    		}
    	}
	}

	@Override
	public void onCenterChanged() {
		// Deactivate GPS or Compass on every manual move
		LocationMode mode = controller.getLocationMode();
		if (mode == LocationMode.gps || mode == LocationMode.gpsAndCompass || mode == LocationMode.compassOnly)
			controller.setLocationMode(LocationMode.allOff);
		
		// Refresh buttons
		controller.updateButtons();
		
		if (PreferenceManager.getDefaultSharedPreferences(AppUtil.activity).getBoolean("com.ralsaria.bwma.openMap", false) == false)
			return;

		webView.setTranslationX(mapView.mapBuffer.getTranslationX());
		webView.setTranslationY(mapView.mapBuffer.getTranslationY());
	}

	/**
	 * Holds the active track as loaded from dataStore. It is reset wherever this class changes the
	 * active track id, so the next loadActiveTrack reads it again.
	 */
	public Track editingTrack = null;
	
	@Override
	public Track loadActiveTrack() {
		// While recording, the track being recorded is the active one
		if (currentTrack != null)
			return currentTrack;
		
		if (editingTrack == null) {
			if (controller.getActiveTrackId() != -1)
				editingTrack = dataStore.getTrack(controller.getActiveTrackId());
		}

        return editingTrack;
	}
	
	/**
	 * While recording, each fix moves the map centre and the last-location marker to it.
	 * MapPosition takes latitude first, while the PointF holds longitude as x.
	 */
	private LocationController.LocationDelegate trackListener = new LocationController.LocationDelegate() {
        @Override
        public void onLocationChanged(Location l) {
			MapPosition pos = new MapPosition(l.getLatitude(), l.getLongitude());
			controller.setCenterPosition((float) pos.longitude, (float) pos.latitude, false);
			mapView.setLastLocation(new PointF((float)l.getLongitude(), (float)l.getLatitude()));
        }			        
    };

	/**
	 * Creates a timestamped track and registers it with LocationController as the recording track
	 * and as a delegate, together with trackListener. Setting currentTrack makes loadActiveTrack
	 * return it; saveAndOpenTrack undoes all of this.
	 */
	public void startNewTrack() {
		Track t = new Track();
		long timestamp = System.currentTimeMillis(); 
		t.setTimestamp(timestamp); 
		t.setName("Track " + AppUtil.formatTimestamp(new Date(timestamp)));

		LocationController lc = LocationController.companion.getInstance(this);
		lc.setRecordingTrack(t);
		currentTrack = t;
		
		lc.addDelegate(t, true);
		lc.addExtraDelegate(trackListener);
		controller.updateButtons();		
	}

	@Override
	public void onCenterUpdated(PointF coords, Float zoomFactor) {
		if (coords != null) {
			controller.centerPos = new MapPosition(coords.y, coords.x);
			controller.centerPos.wgsToGrid();
		}
		
		if (zoomFactor != null)
			controller.zoomWebView(zoomFactor);
		
		controller.requestUpdate();		
	}

	public void saveAndOpenTrack() {
		// Reverses startNewTrack: it removes both delegates, clears the recording track, stores
		// the track, makes it active and opens it in TrackActivity.
		LocationController lc = LocationController.companion.getInstance(this);
		Track t = lc.getRecordingTrack();
		lc.removeDelegate(t);
		lc.removeExtraDelegate(trackListener);
		lc.setRecordingTrack(null);
        long trackId = dataStore.insertTrack(t);
        currentTrack = null;
        controller.setActiveTrackId((int)trackId);		
        controller.updateButtons();
	
		// Show TrackActivity
		Intent intent = new Intent(this, TrackActivity.class);
		intent.putExtra("_id", controller.getActiveTrackId());
		startActivityForResult(intent, 1);
	}

	@Override
	public void onLongPressAt(PointF point) {}

	/**
	 * The panel and background image always change visibility together, and the panel is refreshed
	 * just before it becomes visible.
	 */
	public void toggleWaypointPanel() {		
		if (waypointPanel.getVisibility() == View.INVISIBLE) {
			waypointPanel.refresh();
			waypointPanel.setVisibility(View.VISIBLE);
			backgroundImage.setVisibility(View.VISIBLE);
		} else {
			waypointPanel.setVisibility(View.INVISIBLE);
			backgroundImage.setVisibility(View.INVISIBLE);						
		}
	}
}
