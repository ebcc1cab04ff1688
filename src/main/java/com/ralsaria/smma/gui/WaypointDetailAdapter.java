/*
 * Shows one waypoint as six rows. Rows 0 to 2 are title/content rows for the name, coordinates and
 * date, and rows 3 to 5 are action rows with an icon. getValue supplies the content text by
 * position and getIcon the action icons. getItemViewType separates the two layouts, so the list
 * reuses each layout only within its own group.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import app.db.Waypoint;
import app.map3d.TrackPoint;
import app.ui3.IconTextIconRow;
import app.ui3.TitleContentRow;
import app.util.AppUtil;
import app.resources.AssetController;

class WaypointDetailAdapter extends BaseAdapter {

	public static class WaypointRowHolder {
		public TextView label;
		public ImageView icon;
		public ImageView arrow;
	}
	
	public static class WaypointTextHolder {
		public TextView title;
		public TextView content;
		public ImageView icon;
	}
	
	// !!! if you make changes here, update the position checks in getView()
	private String[] labels = new String[] { "WayPointNameLabel", "CoordinatesLabel", "date", "backtomap", "EmailWaypoint", "DeleteWaypoint"};

	private Context context;
	private Waypoint waypoint;

	private AssetController resources;

	public WaypointDetailAdapter(Activity activity, Waypoint waypoint) {
		this.context = activity;
		this.waypoint = waypoint;
		this.resources = AssetController.initialize(activity);
	}
 		
	/**
	 * Builds a TrackPoint from the coordinate's y and then x, and shows "E <x>  N <y>" followed on
	 * a new line by the point's own coordinate string. A null waypoint gives an empty string.
	 */
	private String formatCoordinates()
	{
		if (waypoint == null)
			return "";
		
		TrackPoint tp = new TrackPoint(waypoint.getCoor().y,waypoint.getCoor().x);
		return "E " +tp.x+"  N "+tp.y+ "\n"+tp.getCoordinateString();
	}
	
	/**
	 * Only action rows have icons; rows 0 to 2 return null.
	 */
	public Bitmap getIcon(int pos) {
		switch (pos) {
			case 3:
				return AssetController.getInstance().loadIcon("IconMapmaterial");
			case 4:
				return AssetController.getInstance().loadIcon("IconEmail");
			case 5:
				return AssetController.getInstance().loadIcon("IconDeletePoi");
		}
		return null;
	}
	
	public Bitmap getArrow(int pos) {
		return resources.loadIcon("rightarrow");
	}
	
	public int getCount() {
		return labels.length;
	}

	public String getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * Rows 3 to 5 are type 0 and rows 0 to 2 are type 1, both below getViewTypeCount() of 2. This
	 * lets getView cast a recycled tag to the holder class of its group.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		if (position >= 3) 
		{
			return 0;
		}
		else if (position==0 || position==1) 
		{
			return 1;
		}
		else 
		{
			return 1;		
		}
	}

	public String getLabel(int pos) {
		
		return resources.getString(labels[pos]);
	}

	public String getValue(int pos) {
		
		switch (pos) {
			case 0:
				return waypoint.getName();				
			case 1:
				return formatCoordinates();
			case 2:
				// The stored timestamp goes to java.util.Date, which reads it as milliseconds
				// since the epoch.
				return AppUtil.formatTimestamp(new Date(waypoint.getTimestamp()));
		}
		return null;
	}

	public int getViewTypeCount() {
		return 2;
	}
	
	public boolean hasStableIds() {
		return false;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		
		WaypointTextHolder holder;
		if (pos >= 3) 
		{
			WaypointRowHolder rowHolder;
			if (convertView==null) 
			{
				IconTextIconRow row = new IconTextIconRow(context);
				convertView = row;
				rowHolder = new WaypointRowHolder();
				rowHolder.label = row.getTextView0();
				rowHolder.icon = row.getImageView0();
				rowHolder.arrow = row.getImageView1();
				convertView.setTag(rowHolder);
			} 
			else 
			{
				rowHolder = (WaypointRowHolder) convertView.getTag();
			}			
			rowHolder.label.setText(getLabel(pos));
			rowHolder.icon.setImageBitmap(getIcon(pos));
			rowHolder.arrow.setImageBitmap(getArrow(pos));
			
			// Only the last action row (5) shows the arrow. Visibility is set every time because
			// type 0 views move between rows 3 to 5.
			if (pos==4 || pos==3)
				rowHolder.arrow.setVisibility(View.INVISIBLE);
			else 
				rowHolder.arrow.setVisibility(View.VISIBLE);
			
			return convertView;
		}
		else 
		{
			if (convertView==null) 
			{
				TitleContentRow row = new TitleContentRow(context);
				convertView = row;
				holder = new WaypointTextHolder();
				holder.title = row.getTitleText();
				holder.content = row.getContentText();
				holder.icon = row.getImageView();
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (WaypointTextHolder) convertView.getTag();
			}		
			holder.title.setText(getLabel(pos));
			holder.content.setText(getValue(pos));
			holder.icon.setImageBitmap(getArrow(pos));
			
			// Among the text rows only row 0 shows the arrow; the else branch restores it on a
			// view recycled from row 1 or 2.
			if (pos==1 || pos==2)				
				holder.icon.setVisibility(View.INVISIBLE);
			else 
				holder.icon.setVisibility(View.VISIBLE);
			return convertView;
		}
	}
}
