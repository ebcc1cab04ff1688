/*
 * Feeds a menu list of nine rows whose labels and icons come from the parallel labels and
 * iconNames arrays, fetched by row position through AssetController. getView builds or reuses a
 * row, fills in its text and images, then sets up the row's check box. Rows 0 and 2 follow the
 * Map3DActivity controller, and rows 3 to 7 flip boolean flags in shared preferences. Most box
 * clicks store the flag and then invalidate the adapter, so every visible row is bound again from
 * the stored values. Rows 5 to 7 hide their box and arrow while no valid license exists.
 */
package com.ralsaria.smma.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui3.CheckRowLayout;
import app.ui3.IconTextIconRow;
import app.util.LicenseManager;
import com.ralsaria.smma.Main;
import app.resources.AssetController;

class MenuAdapter2 extends BaseAdapter 
{
	/**
	 * Holds this adapter so the anonymous click listeners below, where this names the listener,
	 * can notify it.
	 */
	private MenuAdapter2 adapter;

	/**
	 * Cached in the row's tag so a reused row is refilled without looking its children up again;
	 * checkBox stays null for the row built at position 1.
	 */
	public static class MenuHolder {
		public TextView label;
		public ImageView icon;
		public ImageView arrow;
		public CheckBox checkBox;
	}

	private ShowMenuActivity activity;
	
	/**
	 * labels and iconNames are indexed by the same row position, so an added entry needs its
	 * partner at the same index, and the position checks in getView and getItemViewType must move
	 * with it.
	 */
	private String[] labels = new String[] { "MenuShowRoute", "MenuSearchTracks", "MenuSearchPOI", "Haltestelle", "limes", "MenuShowCHMobile", "hikeroute", "bikeroute", "threeD" };

	private String[] iconNames = new String[] { "IconRoute1", "IconTrack", "IconPoi", "IconHaltestelle", "Limes", "IconCHMobile", "Fernwanderwege", "Fernradwege", "IconHDWhite" };

	/**
	 * Normally labels.length - 1, which is 8, so the entry at index 8 stays hidden; it becomes 9
	 * once unlocked.
	 */
	int count = 0;

	private AssetController resources;
	
	private SharedPreferences prefs;
	
	public MenuAdapter2(ShowMenuActivity activity)
	{
		this.activity = activity;
		this.resources = AssetController.initialize(activity);
  	this.adapter = this;
  	count = labels.length - 1;
  	
	  // The package name plus "_preferences" is the file that PreferenceManager's default
	  // preferences use, so these flags share a file with the unlock flag read below.
	  prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

	  // the last entry is only shown when it has been unlocked
	  if (Main.DEBUG && 
	      PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("com.ralsaria.bwma.threeDUnlocked",false))
	  	count = labels.length;
	}

	public Bitmap getIcon(int pos) {
		return resources.loadIcon(iconNames[pos]);
	}
	public Bitmap getArrow(int pos) {
		if (pos==3) {
			return null;
		}
		return resources.loadIcon("rightarrow");
	}
	
	public int getCount() {
		return count;
	}

	public String getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * Positions 1, 3 and 8 are type 1, positions 5 to 7 are type 3, and all others are type 0;
	 * each value stays below getViewTypeCount().
	 */
	@Override
	public int getItemViewType(int position) 
	{
		if (position == 1 || position == 3 || position == 8)
			return 1;
		else if (position == 5)
			return 3;
		else if (position == 6 || position == 7)
			return 3;
		else
			return 0;			
	}

	public String getLabel(int pos) 
	{
		String labelKey = labels[pos];
		String label = resources.getString(labelKey);
		// Without a valid license, rows 5 to 7 get a second line holding the "nurMitAbo" string in
		// parentheses.
		if ((pos==5 || pos==6 || pos==7) && !LicenseManager.getInstance().hasValidLicense())
		{
			label += "\n(" + resources.getString("nurMitAbo") + ")";
		}
		
		return label;
	}

	public int getViewTypeCount()
	{
		return 20; 
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		MenuHolder holder;
		// A recycled view is kept only if its class fits the position, IconTextIconRow for row 1
		// and CheckRowLayout for all others; otherwise a new row is built and its holder stored as
		// the tag.
		if (convertView == null || (pos == 1 && !(convertView instanceof IconTextIconRow)) || (pos != 1 && !(convertView instanceof CheckRowLayout)))
		{
			if (pos==1)
			{
				IconTextIconRow row = new IconTextIconRow(activity);
				convertView = row;
				holder = new MenuHolder();
				holder.label = row.getTextView0();
				holder.icon = row.getImageView0();
				holder.arrow = row.getImageView1();
			}
			else
			{
				CheckRowLayout row = new CheckRowLayout(activity);
				convertView = row;
				holder = new MenuHolder();
				holder.label = row.getTextView0();
				holder.icon = row.getImageView0();
				holder.arrow = row.getImageView1();
				holder.checkBox = row.getCheckBox0();
			}
			convertView.setTag(holder);
		}
		else
			holder = (MenuHolder) convertView.getTag();
		holder.label.setText(getLabel(pos));
		holder.icon.setImageBitmap(getIcon(pos));
		// getArrow returns null for row 3, which clears the arrow image there.
		holder.arrow.setImageBitmap(getArrow(pos));
		
		if(pos==0)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			// The box is enabled and checked only while a controller exists and reports its route
			// as current; otherwise the box and the whole row are disabled.
			if (Map3DActivity.getController() == null || !Map3DActivity.getController().isRouteCurrent())
			{
				holder.checkBox.setEnabled(false);
				holder.checkBox.setChecked(false);
				convertView.setEnabled(false);
			}
			else
			{
				holder.checkBox.setEnabled(true);
				holder.checkBox.setChecked(true);	
				// Clearing the track and then notifying makes row 0 be bound again from the
				// controller's new state.
				holder.checkBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						Map3DActivity.getController().clearTrack();
						adapter.notifyDataSetChanged();
					}});
				convertView.setEnabled(true);
			}
		}
		else if (pos==2)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			// A row recycled from position 0 may come disabled. Like there, the box works only while
			// a controller exists.
			holder.checkBox.setEnabled(Map3DActivity.getController() != null);
			convertView.setEnabled(true);
			// Here the click toggles waypoints on the controller without refreshing the list, so
			// the box's own toggled state shows the change.
			holder.checkBox.setChecked(Map3DActivity.getController() != null && Map3DActivity.getController().isWaypointsEnabled());
			
			holder.checkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					Map3DActivity.getController().toggleWaypoints();
				}});
		}
		else if (pos==3)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.INVISIBLE);
			// The show.bw_haltestellen.db flag counts as true when never stored, so row 3 starts
			// checked.
			holder.checkBox.setChecked(prefs.getBoolean("show.bw_haltestellen.db", true));
			holder.checkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
			  	// The click reads the stored value, writes its negation, then invalidates so
			  	// getView sets the box from preferences again.
			  	prefs.edit().putBoolean("show.bw_haltestellen.db",!prefs.getBoolean("show.bw_haltestellen.db",true)).apply();
			  	adapter.notifyDataSetInvalidated();
				}});
		}
		else if (pos==4)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.checkBox.setEnabled(true);
			convertView.setEnabled(true);
			holder.checkBox.setChecked(prefs.getBoolean("show.bw_limes.db", false));
			holder.checkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
			  	prefs.edit().putBoolean("show.bw_limes.db",!prefs.getBoolean("show.bw_limes.db",false)).apply();
					adapter.notifyDataSetInvalidated();
				}});
		}
		else if (pos==5)
		{
			if (!LicenseManager.getInstance().hasValidLicense())
			{
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.arrow.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.VISIBLE);
				// While licensed, the box mirrors show.bw_freizeit.db, and a click flips that flag
				// without refreshing the list.
				holder.checkBox.setChecked(prefs.getBoolean("show.bw_freizeit.db", false));
				holder.checkBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
				  	prefs.edit().putBoolean("show.bw_freizeit.db",!prefs.getBoolean("show.bw_freizeit.db",false)).apply();
					}});
			}	
		}
		else if (pos==6)
		{
			if (!LicenseManager.getInstance().hasValidLicense())
			{
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.arrow.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(prefs.getBoolean("show.bw_trails.db", false));
				holder.checkBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
				  	// Trace: with both flags false, a click checks the box and stores
				  	// show.bw_trails.db as true; the box now reads checked, so
				  	// show.bw_biketrails.db is stored false, and invalidation redraws row 7 from
				  	// it.
				  	prefs.edit().putBoolean("show.bw_trails.db",!prefs.getBoolean("show.bw_trails.db",false)).apply();
			    	// hiking and bike trails are mutually exclusive
			    	if (((CheckBox)v).isChecked())
			    			prefs.edit().putBoolean("show.bw_biketrails.db",false).apply();
					adapter.notifyDataSetInvalidated();
				}});
			}
		}
		else if (pos==7)
		{
			if (!LicenseManager.getInstance().hasValidLicense())
			{
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.arrow.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(prefs.getBoolean("show.bw_biketrails.db", false));
				holder.checkBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
				  	prefs.edit().putBoolean("show.bw_biketrails.db",!prefs.getBoolean("show.bw_biketrails.db",false)).apply();
				  	// This is the same rule from the other side: checking row 7 clears
				  	// show.bw_trails.db, and the invalidate makes row 6 show that.
				  	if (((CheckBox)v).isChecked())
				  			prefs.edit().putBoolean("show.bw_trails.db",false).apply();
				  	adapter.notifyDataSetInvalidated();
				
				}});
			}
		}
		
		return convertView;
	}
}
