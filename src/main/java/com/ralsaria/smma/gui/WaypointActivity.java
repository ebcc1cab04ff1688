/*
 * Shows and edits one waypoint as a list of detail rows from WaypointDetailAdapter. onCreate
 * either creates and stores a new waypoint from x and y extras or loads an existing one by _id.
 * Row clicks then rename the waypoint through TextFieldActivity, send its coordinates back to the
 * caller, export and share it as GPX, or delete it after confirmation. Result codes below 10 are
 * handled here, while codes of 10 or more make this activity finish with the same code, so a
 * result can travel back through stacked activities.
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

import app.map.CoordinateConverter;
import app.db.TrackDatabase;
import app.db.Waypoint;
import app.resources.AssetController;
import app.util.AppUtil;
import app.util.FileSharer;
import app.util.FileUtils;

import java.io.File;
import java.util.Date;

public class WaypointActivity extends ListActivity {

    private WaypointDetailAdapter waypointAdapter;
    /**
     * Shared database instance through which every insert, update, load and delete in this
     * activity goes.
     */
    private TrackDatabase waypointStore = TrackDatabase.instance;
    private Waypoint waypoint = null;
    /**
     * Must be set to true before a context menu is requested; onCreateContextMenu clears it, so
     * each setting allows one menu.
     */
    public boolean exportMenuPending = false;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
        case 0:
            // Request code 1; onActivityResult applies the answer when the result code is 2 and
            // the identifier is "waypointName".
            Intent nameIntent = new Intent(this, TextFieldActivity.class);
            nameIntent.putExtra("resultIdentifier", "waypointName");
            nameIntent.putExtra("text", waypoint.getName());
            nameIntent.putExtra("title", AssetController.getInstance().getString("WayPointNameLabel"));
            startActivityForResult(nameIntent, 1);
            break;
        case 1:
            break;
        case 2:
            break;
        case 3:
            // Turns waypoint display on in the map controller before the caller receives this
            // waypoint's coordinates as the new center.
            Map3DActivity.getController().setWaypointsEnabled(true);
            CoordinateConverter proj = CoordinateConverter.instance;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("resultIdentifier", 50);
            returnIntent.putExtra("com.ralsaria.smma.centerpos.x", this.waypoint.getCoor().x);
            returnIntent.putExtra("com.ralsaria.smma.centerpos.y", this.waypoint.getCoor().y);
            // Result code 11 is at least 10, so WaypointListActivity forwards it, together with
            // this intent and its center position extras, to its own caller.
            this.setResult(11, returnIntent);
            this.finish();
            break;
        case 4:
            // The path joins the export directory with the waypoint name after sanitizeFileName
            // and adds a .gpx suffix.
            File exportDirectory = new File(FileUtils.getExportDir() + "/" + FileUtils.sanitizeFileName(this.waypoint.getName()) + ".gpx");
            File file = this.waypoint.exportGpx(exportDirectory, this);
            // A null result is treated as a failed export and leads to the error dialog; otherwise
            // the file is shared and the break skips the dialog.
            if (file != null) {
                FileSharer.shareFile(this, file, AssetController.getInstance().getString("waypointEmailSubject"));
                break;
            }
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
            errorBuilder.setTitle(AssetController.getInstance().getString("error"));
            errorBuilder.setMessage(AssetController.getInstance().getString("exportFailed"));
            errorBuilder.setCancelable(false);
            errorBuilder.setPositiveButton(AssetController.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            errorBuilder.create().show();
            break;
        case 5:
            // A dialog cannot be shown on an activity whose window is going away, so only a stack
            // trace is printed here.
            if (this.isFinishing()) {
                new Exception("Wanted to show AlertDialog but activity isFinishing").printStackTrace();
                break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AssetController.getInstance().getString("delete"));
            builder.setMessage(AssetController.getInstance().getString("confirmdelete"));
            builder.setCancelable(false);
            
            builder.setPositiveButton(AssetController.getInstance().getString("delete"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion and finishing happen only on the positive button; the negative
                    // button just closes the dialog and keeps the waypoint.
                    WaypointActivity.this.waypointStore.deleteWaypoint(WaypointActivity.this.waypoint);
                    WaypointActivity.this.finish();
                }
            });
            
            builder.setNegativeButton(AssetController.getInstance().getString("cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes below 10 are answers from child activities handled here; codes of 10 or more are
        // passed on unchanged, without a data intent, by finishing.
        if (resultCode < 10) {
            if (resultCode == 2) {
                // data must be non-null for result code 2, since its extras are read directly.
                String resultIdentifier = data.getStringExtra("resultIdentifier");
                if (resultIdentifier == null) {
                    Log.v("smma", "PoiActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!");
                } else {
                    if (resultIdentifier.equals("waypointName")) {
                        String name = data.getStringExtra("text");
                        this.waypoint.setName(name);
                        this.waypointStore.updateWaypoint(this.waypoint);
                    }
                    else if (!resultIdentifier.equals("waypointImageName")) {
                        return;
                    }
                    this.waypointAdapter.notifyDataSetChanged();
                }
            }
        } else {
            this.setResult(resultCode);
            this.finish();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Activity title
        AssetController assets = AssetController.initialize(this);
        this.setTitle(assets.getString("newPoiTitle"));
        
        ActionBar actionBar = this.getActionBar();
        actionBar.setIcon(new BitmapDrawable(getResources(), AssetController.getInstance().loadIcon("IconPoi")));
        actionBar.setDisplayShowHomeEnabled(true);
        
        registerForContextMenu(this.getListView());
        
        Intent callingIntent = getIntent();
        // -1 marks a missing extra, so a coordinate of exactly -1 on either axis counts as absent
        // and the _id branch is tried instead.
        int _id = callingIntent.getIntExtra("_id", -1);
        float x = callingIntent.getFloatExtra("x", -1);
        float y = callingIntent.getFloatExtra("y", -1);
        // Coordinates take precedence over _id: a new waypoint is created, named "POI " plus its
        // formatted creation time, and stored at once.
        if ((x != -1) && (y != -1)) {
            waypoint = new Waypoint();
            waypoint.setCoor(new PointF(x, y));
            
            long currentTime = System.currentTimeMillis();
            waypoint.setTimestamp(currentTime);
            String preliminaryWaypointName = "POI " + AppUtil.formatTimestamp(new Date(currentTime));
            waypoint.setName(preliminaryWaypointName);
            
            this.waypointStore.insertWaypoint(waypoint);
            // Result 12 is set right away, so the caller receives it even if the user leaves
            // without editing.
            setResult(12);
        } else if (_id != -1) {
            // A failed load is only logged; waypoint then stays null and the check below finishes
            // the activity.
            try {
                waypoint = this.waypointStore.getWaypoint(_id);
            } catch (Exception e) {
                Log.v("smma", "WaypointActivity Error:" + e.getMessage());
            }
        }
        
        if (this.waypoint == null) {
            Log.v("smma", "WaypointActivity: waypoint is null, finish! _id==" + _id + "  x==" + x + "  y==" + y);
            this.finish();
        }
        
        this.waypointAdapter = new WaypointDetailAdapter(this, this.waypoint);
        setListAdapter(this.waypointAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        if (!this.exportMenuPending) {
            return;
        }
        this.exportMenuPending = false;
        
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items 0 and 1 are the GPX and second format choices, matched by id in
        // onContextItemSelected.
        menu.setHeaderTitle(AssetController.getInstance().getString("format"));
        menu.add(0, 0, 0, AssetController.getInstance().getString("formatGpx"));
        menu.add(0, 1, 1, AssetController.getInstance().getString("formatXol"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        
        // Both ids leave the switch and reach the same error dialog, and false is returned, so the
        // selection is not reported as consumed.
        switch (item.getItemId()) {
        case 0:
            break;
        case 1:
            break;
        }
        builder = new AlertDialog.Builder(this);
        builder.setTitle(AssetController.getInstance().getString("error"));
        builder.setMessage(AssetController.getInstance().getString("exportFailed"));
        builder.setCancelable(false);
        builder.setPositiveButton(AssetController.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert = builder.create();
        alert.show();
        return false;
    }

}
