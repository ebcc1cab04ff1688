/*
 * Lists stored tracks from a TrackDatabase cursor and opens TrackActivity for the tapped one. When
 * a child returns a code below 10, the tracks are queried again so renames and deletions show up;
 * codes of 10 or more are forwarded to the caller. An import is started on create and again on
 * each resume.
 */
package com.ralsaria.smma.gui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.db.TrackDatabase;
import app.importer.ImportController;
import app.resources.AssetController;

public class TrackListActivity extends ListActivity {

	private TrackDatabase trackStore;
	private TrackListAdapter adapter;


	/**
	 * Reads the "_id" column of the cursor row at the list position. That id is what TrackActivity
	 * expects as its "_id" extra.
	 */
	private int getTrackId( int index ) {
		int result = -1;

		Cursor cursor = (Cursor) this.adapter.getItem(index);
		result = cursor.getInt( cursor.getColumnIndex( "_id" ) );
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if( resultCode >= 10 ) {
			setResult( resultCode, intent);
			finish();
		}else{
			// changeCursor swaps in the fresh query result before the list is redrawn.
			this.adapter.changeCursor(this.trackStore.queryTracks());
			this.adapter.notifyDataSetChanged();
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.trackStore = TrackDatabase.instance;

        AssetController assets = AssetController.initialize(this);

		this.setTitle( assets.getString("TracksTitle") );
        ActionBar actionBar=getActionBar();
        actionBar.setIcon(new BitmapDrawable( getResources(), AssetController.getInstance().loadIcon("IconTrack")));
        actionBar.setDisplayShowHomeEnabled(true);

		this.adapter = new TrackListAdapter( this , this.trackStore.queryTracks() );

		this.setListAdapter(this.adapter);
		
        ImportController.getInstance(this).startImport();
	}
	
    @Override
    protected void onResume() {
        // Runs each time this screen comes back to the foreground, not only on creation.
        ImportController.getInstance(this).startImport();
        super.onResume();
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = new Intent( this, TrackActivity.class);
		int trackId = this.getTrackId( position );
        intent.putExtra("_id", trackId);
		this.startActivityForResult(intent, 1);

	}
	
	
	
}
