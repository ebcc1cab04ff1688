/*
 * Lists the stored waypoints from a TrackDatabase cursor below a fixed "current target" header
 * row. Tapping the header returns result 21 when the map has a target; tapping a waypoint opens
 * WaypointActivity for it. Results below 10 requery the cursor so edits and deletions show up,
 * while results of 10 or more are forwarded with their data and end this activity too. An import
 * is started on creation and again on every resume.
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
import app.map2.WaypointController;
import app.resources.AssetController;
import app.ui3.IconTextIconRow;

public class WaypointListActivity extends ListActivity {

    /* A cursor adapter to list the stored waypoints */
    private PlaceCursorAdapter cursorAdapter;

    private int getWaypointId(int position) {
        Cursor cursor = (Cursor) cursorAdapter.getItem(position);
        // getItem on a cursor adapter moves the shared cursor to that row, so _id is read from the
        // current row; the query behind getWaypointsCursor must supply that column.
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode < 10) {
            // refresh data with a new cursor because the old one might not
            // reflect changes in the db
            cursorAdapter.changeCursor(WaypointController.getWaypointsCursor(TrackDatabase.instance));
            cursorAdapter.notifyDataSetChanged();
        } else {
            // finish
            this.setResult(resultCode, data);
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(AssetController.initialize(this).getString("MenuSearchPOI"));
        ActionBar actionBar = this.getActionBar();
        actionBar.setIcon(new BitmapDrawable(getResources(), AssetController.getInstance().loadIcon("IconPoi")));
        actionBar.setDisplayShowHomeEnabled(true);

        this.cursorAdapter = new PlaceCursorAdapter(this, WaypointController.getWaypointsCursor(TrackDatabase.instance));
        setListAdapter(cursorAdapter);

        IconTextIconRow headerView = new IconTextIconRow(this);
        headerView.getImageView0().setImageBitmap(AssetController.getInstance().loadIcon("ButtonIconCrossWiresRed"));
        headerView.getTextView0().setText(AssetController.getInstance().getString("CurrentTarget"));

        // The header takes list position 0, so every waypoint row sits one position after its
        // cursor row.
        getListView().addHeaderView(headerView);

        ImportController.getInstance(this).startImport();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // This position counts the header, unlike adapter positions; without a current target,
        // tapping the header does nothing and the list stays open.
        if (position == 0) {

            // current target header row
            if (Map3DActivity.getController().getTargetPos() != null) {
                setResult(21);
                finish();
            }
        } else {
            // standard waypoint

            Intent wpIntent = new Intent(this, WaypointActivity.class);
            // Subtracting one turns a list position into a cursor row: tapping position 3 opens
            // the waypoint in cursor row 2.
            wpIntent.putExtra("_id", getWaypointId(position - 1));
            startActivityForResult(wpIntent, 1);
        }

    }

    @Override
    protected void onResume() {
        // The import is started each time the activity comes back to the foreground, not only when
        // it is created.
        ImportController.getInstance(this).startImport();
        super.onResume();
    }

}
