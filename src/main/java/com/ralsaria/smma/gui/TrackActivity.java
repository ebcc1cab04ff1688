/*
 * Shows the details of one stored track, loaded from TrackDatabase by the "_id" extra, and acts on
 * the tapped row: rename, charts, show on map, GPX export and share, or delete. Rename goes
 * through TextFieldActivity and comes back as result code 2 with resultIdentifier "trackName". The
 * map actions set the controller's active track id and return a result code of 10 or more, which
 * each parent menu forwards up its chain. If the track cannot be loaded, the activity finishes
 * before any list is built.
 */
package com.ralsaria.smma.gui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.gui.elements.TextFieldActivity;

import java.io.File;

import app.db.Track;
import app.db.TrackDatabase;
import app.db.TrackPoint;
import app.resources.AssetController;
import app.util.FileSharer;
import app.util.FileUtils;

public class TrackActivity extends ListActivity {

	private TrackDatabase trackManager;

	private Track track;
	private TrackDetailAdapter adapter;

	/**
	 * Takes the shared TrackDatabase instance at construction time; track stays null until
	 * onCreate loads it.
	 */
	public TrackActivity() {
		
		this.track = null;
        this.trackManager = TrackDatabase.instance;
        this.contextMenuPending = false;
	}
	
	private void reloadState() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Codes of 10 or more from children are forwarded and this screen closes. Of the lower
		// codes, only code 2 is handled here.
		if( resultCode >= 10 ) {
			setResult(resultCode, intent);
			finish();
		}else
		if( resultCode == 2 ) {
			// Code 2 comes from TextFieldActivity. Without a resultIdentifier the result is only
			// logged.
			String resultIdentifier = intent.getStringExtra("resultIdentifier");
	        if( resultIdentifier == null ) {
	        	Log.v("smma", "TrackActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!");
	        }else{
	            if(resultIdentifier.equals("trackName")) {
	                this.track.setName( intent.getStringExtra("text") );
	                int id = this.track.getId();
	                // updateTrack returns the track's id after saving, and the active track id is
	                // moved to it when it pointed to this track. For example, with active id 7 on
	                // this track 7, a returned 12 makes the active id 12.
	                int updatedId = this.trackManager.updateTrack(this.track);
	                if( Map3DActivity.getController().getActiveTrackId() == id )  Map3DActivity.getController().setActiveTrackId(updatedId);
	                this.adapter.notifyDataSetChanged();
	                
	            }
	        }
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Case 0, default and case 1 share one body, so every item id shows the export-failed
		// alert. Returning false lets normal menu processing continue.
		switch(id) {
			case 0:
			default:
			case 1:
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(AssetController.getInstance().getString("error"));
	        builder.setMessage(	AssetController.getInstance().getString("exportFailed") );
	        builder.setCancelable( false );
	        builder.setPositiveButton(AssetController.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        final AlertDialog alert = builder.create();
	        alert.show();

		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AssetController assets = AssetController.initialize(this);

		this.setTitle( assets.getString("trackTitle") );

		
	    ActionBar actionBar=getActionBar();
	    actionBar.setIcon(new BitmapDrawable( getResources(), AssetController.getInstance().loadIcon("IconTrack")));
	    actionBar.setDisplayShowHomeEnabled(true);
        
        
		// The context menu opens only when contextMenuPending is set; see onCreateContextMenu.
		this.registerForContextMenu(this.getListView());

		Intent intent = getIntent();
		// -1 is both the default and the "no id" marker, so a missing extra skips the lookup and
		// ends in finish.
		int _id = intent.getIntExtra("_id", -1);
		boolean setDefaultName = intent.getBooleanExtra("setDefaultName", false);

		if (_id != -1) {

			try {
				// A failed lookup is logged and leaves track null, which the check below handles.
				this.track = this.trackManager.getTrack(_id);

			} catch (Exception ex) {
				Log.v("smma", String.valueOf(ex.getMessage()));
			}
		}

		if (this.track == null) {
			Log.v("smma", "TrackActivity: track is null, finish! _id==" + _id);
			finish();
			// Returns so the adapter is never built without a track.
			return;
		}

		// Applied before the adapter is built, so the list shows the default name.
		if (setDefaultName)
			this.track.setDefaultName();

		this.reloadState();

		this.adapter = new TrackDetailAdapter(this, this.track, this.trackManager);
		setListAdapter(this.adapter);

	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The format menu is built only when contextMenuPending is set. The flag is reset so one
		// request yields one menu.
		if( ! this.contextMenuPending ) return;
		this.contextMenuPending = false;
		super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle( AssetController.getInstance().getString("format") );
        // Item ids 0 and 1 are the values onContextItemSelected receives.
        menu.add(0, 0, 0, AssetController.getInstance().getString("formatGpx") );
        menu.add(0, 1, 1, AssetController.getInstance().getString("formatXol") );
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent;

		switch (position) {

		// Row 0 edits the name. The reply arrives in onActivityResult as code 2 with "trackName".
		case 0: {
			intent = new Intent(this, TextFieldActivity.class);
			intent.putExtra("resultIdentifier", "trackName");
			intent.putExtra("text", this.track.getName());
			intent.putExtra("title", AssetController.getInstance().getString("TrackNameLabel"));
			this.startActivityForResult(intent, 1);
			break;
		}
		case 4:
			// The track id is handed on as "track_id" for the chart chooser.
			intent = new Intent(this, TrackChartChooserActivity.class);
			intent.putExtra("track_id", this.track.getId());
			this.startActivityForResult(intent, 1);
			break;
		case 5:
			// Needs at least one trackpoint. The first point's coordinates are returned as the map
			// centre, with resultIdentifier 50 under result code 11.
			if( this.track.getTrackpoints().size() > 0 ) {
				
				
				Map3DActivity.getController().setActiveTrackId( this.track.getId() );
				TrackPoint point = this.track.getTrackpoints().get(0);

				
	        	PointF loc = point.getCoor();

	        	intent = new Intent();
 	        	intent.putExtra("resultIdentifier", 50);
 	        	intent.putExtra("com.ralsaria.smma.centerpos.x", loc.x);
 	        	intent.putExtra("com.ralsaria.smma.centerpos.y", loc.y);
 	        	this.setResult(11,intent);
 	        	this.finish();
			}
        	break;
		case 6:
			{
				// With at least one trackpoint, the track becomes active and code 22 is returned
				// without data. An empty track leaves the tap ignored.
				if( this.track.getTrackpoints().size() > 0 ) {
					Map3DActivity.getController().setActiveTrackId(this.track.getId());
					this.setResult(22);
					this.finish();
				}
				break;
			}
		case 7: 
		{
			// The target path is the export directory plus the sanitized track name with ".gpx".
			// exportGpx returns null on failure, and that shows the error alert instead of
			// sharing.
			File exportFile = new File(FileUtils.getExportDir() + "/" + FileUtils.sanitizeFileName(this.track.getName()) + ".gpx");
			File exportedFile = this.track.exportGpx( exportFile, this);
			if( exportedFile != null ) {
		        FileSharer.shareFile(this, exportedFile, AssetController.getInstance().getString("waypointEmailSubject"));
			}else{
		        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(AssetController.getInstance().getString("error"));
		        builder.setMessage(	AssetController.getInstance().getString("exportFailed") );
		        builder.setCancelable( false );
		        builder.setPositiveButton(AssetController.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });
		        final AlertDialog alert = builder.create();
		        alert.show();
			}
        	      
        	break;
		}
		case 8:
		{
			// Showing a dialog on a finishing activity fails, so in that case only a stack trace
			// is printed.
			if (!this.isFinishing() ) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(AssetController.getInstance().getString("delete"));
				builder.setMessage(AssetController.getInstance().getString("confirmdelete"));
			    builder.setCancelable( false );
			    builder.setPositiveButton(AssetController.getInstance().getString("delete"), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		                // Deletes the track, clears the map track if it was the active one, then
		                // closes this screen.
		                trackManager.deleteTrack( track );
		            	if (Map3DActivity.getController().getActiveTrackId() == track.getId()) Map3DActivity.getController().clearTrack();
		                finish();
		            }
		        });
		        builder.setNegativeButton(AssetController.getInstance().getString("cancel"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });

				final AlertDialog alert = builder.create();
			    alert.show();
			} else {
			    new Exception("Wanted to show AlertDialog but activity isFinishing").printStackTrace();
			}
			break;
		}
		case 9:

			// Has no trackpoint check, unlike rows 5 and 6: the track becomes active and code 11
			// is returned with resultIdentifier 54.
			Map3DActivity.getController().setActiveTrackId( this.track.getId() );
        	intent = new Intent();
 	        intent.putExtra("resultIdentifier", 54);
 	        this.setResult(11,intent);
 	        this.finish();
        	break;
		}

	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}
	@Override
	protected void onResume() {
		
		this.reloadState();
		super.onResume();
	}
	
	
	/**
	 * Read and cleared in onCreateContextMenu; the constructor starts it false.
	 */
	public boolean contextMenuPending;
}
