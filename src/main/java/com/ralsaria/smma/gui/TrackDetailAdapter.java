/*
 * Shows one track as ten rows. Rows 0 to 3 are title/content rows for the name, point count with
 * distance, start time and end time. Row 4 is a profile graph, and rows 5 to 9 are action rows
 * with an icon and an arrow. getLabel and getValue supply the texts by position, and getValue
 * computes the point count and distance once and keeps them in fields. getItemViewType gives each
 * group of rows its own type, so the list only hands back a view of the layout that group built.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import app.db.Track;
import app.db.TrackDatabase;
import app.map3d.TrackPoint;
import app.ui3.IconTextIconRow;
import app.ui3.TitleContentRow;
import app.ui3.TrackGraphRow;
import app.util.AppUtil;
import app.resources.AssetController;

class TrackDetailAdapter extends BaseAdapter {

	public static class TrackRowHolder {
		public TextView label;
		public ImageView icon;
		public ImageView arrow;
	}

	public static class TrackTextHolder {
		public TextView title;
		public TextView content;
		public ImageView icon;
	}

	// !!! if you make changes here, update the position checks in getView()
	private String[] labels = new String[] { "TrackNameLabel", "NumPointsLabel", "FromLabel", "UntilLabel", "altitudeProfile", "backtomap", "edittrack", "EmailTrack", "DeleteTrack", "DownloadTilesForTrack" };

	private Context context;
	private Track track;
	
	/**
	 * The values -1 and null mean "not yet computed"; nothing here resets them once set.
	 */
	int trackCount = -1;
	String distanceText;

	private AssetController resources;

	public TrackDetailAdapter(Activity activity, Track track, TrackDatabase trackDatabase) {
		this.context = activity;
		this.track = track;
		this.resources = AssetController.initialize(activity);
	}
	
	/**
	 * Only action rows 4 to 9 have icons; rows 0 to 3 get null.
	 */
	public Bitmap getIcon(int pos) {
		switch (pos) {
			case 4:
				return AssetController.getInstance().loadIcon("IconChart");
			case 5:
				return AssetController.getInstance().loadIcon("IconMapmaterial");
			case 6:
				return AssetController.getInstance().loadIcon("IconEditTrack");
			case 7:
				return AssetController.getInstance().loadIcon("IconEmail");
			case 8:
				return AssetController.getInstance().loadIcon("IconDeleteTrack");
			case 9:
				return AssetController.getInstance().loadIcon("IconDownload");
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
	 * Row 0 is type 0, rows 1 to 3 are type 1, row 4 is type 3 and the actions are type 2, all
	 * below getViewTypeCount() of 4. Because the type decides recycling, getView can cast a
	 * recycled view's tag without checking its class.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		if (position == 0) 
		{
			return 0;
		}
		else if (position==1 || position==2 || position==3) 
		{
			return 1;
		}
		else if (position==4) 
		{
			return 3;
		}		
		else 
		{
			return 2;		
		}
	}

	public String getLabel(int pos) {
		
		return resources.getString(labels[pos]);
	}

	public String getValue(int pos) {
		switch (pos) {
			case 0:
				return track.getName();
			case 1:
				// Row 1 reads "<points> (<km> km)"; for example, 250 points and 12.3456 km give
				// "250 (12.346 km)". The decimal separator follows DecimalFormat's default locale.
				DecimalFormat df = new DecimalFormat("0.000");
				// distance and point count are computed once and cached
				if (distanceText==null)
					distanceText = df.format(track.getDistanceKm(0));
				if (trackCount==-1)
					trackCount = track.getTrackpoints().size();
				return "" + trackCount + " (" + distanceText + " km)";
			case 2:
				return AppUtil.formatTimestamp(track.getStartTime());
			case 3:
				return AppUtil.formatTimestamp(track.getEndTime());
		}
		return null;
	}

	public int getViewTypeCount() 
	{
		return 4; 
	}
	
	public boolean hasStableIds() {
		return false;
	}

	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		TrackTextHolder holder;
		if (pos == 0)
		{
			if (convertView==null) 
			{
				TitleContentRow row = new TitleContentRow(context);
				convertView = row;
				holder = new TrackTextHolder();
				holder.title = row.getTitleText();
				holder.content = row.getContentText();
				holder.icon = row.getImageView();
				convertView.setTag(holder);
			} 
			else 
			{			
				holder = (TrackTextHolder) convertView.getTag();
			}		
			holder.title.setText(getLabel(pos));
			holder.content.setText(getValue(pos));
			// Row 0 shows the arrow in its icon slot without setting visibility. Rows 1 to 3,
			// which hide that icon, have another view type, so their views never reach row 0.
			holder.icon.setImageBitmap(getArrow(pos));
			return convertView;
		}
		else if (pos==1 || pos==2 || pos==3) 
		{
			if (convertView==null) 
			{
				TitleContentRow row = new TitleContentRow(context);
				convertView = row;
				holder = new TrackTextHolder();
				holder.title = row.getTitleText();
				holder.content = row.getContentText();
				holder.icon = row.getImageView();
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (TrackTextHolder) convertView.getTag();
			}		
			holder.title.setText(getLabel(pos));
			holder.content.setText(getValue(pos));
			holder.icon.setVisibility(View.INVISIBLE);
			
			return convertView;
		}

		else if (pos==4) 
		{
			// the profile graph is always created anew
			TrackGraphRow trackGraphRow = new TrackGraphRow(context); 
			// A focus point is set only when this track is the controller's active track and the
			// controller has a target position; the PointF carries longitude as x and latitude as
			// y.
			int activeTrackId = Map3DActivity.getController().getActiveTrackId();		
			int selectedTrackId = track.getId();
			
			PointF focusPoint = null;
			TrackPoint targetPosition = null;
			
			if (activeTrackId == selectedTrackId)
			{
				targetPosition = Map3DActivity.getController().getTargetPos();
			}
			
			if (targetPosition != null)
			{
				focusPoint = new PointF((float)targetPosition.longitude,(float)targetPosition.latitude);
			}
			
			trackGraphRow.setTrack(track, focusPoint);
			return trackGraphRow;
		}
		
		else 
		{
			TrackRowHolder rowHolder;
			if (convertView==null) 
			{
				IconTextIconRow row = new IconTextIconRow(context);
				convertView = row;
				rowHolder = new TrackRowHolder();
				rowHolder.label = row.getTextView0();
				rowHolder.icon = row.getImageView0();
				rowHolder.arrow = row.getImageView1();
				convertView.setTag(rowHolder);
			} 
			else 
			{
				rowHolder = (TrackRowHolder) convertView.getTag();
			}			
			rowHolder.label.setText(getLabel(pos));
			rowHolder.icon.setImageBitmap(getIcon(pos));
			rowHolder.arrow.setImageBitmap(getArrow(pos));
			
			// Rows 7 to 9 hide the arrow and rows 5 and 6 show it. Visibility is set each time
			// because views are reused across rows 5 to 9.
			if (pos==7 || pos==8 || pos==9)
				rowHolder.arrow.setVisibility(View.INVISIBLE);
			else 
				rowHolder.arrow.setVisibility(View.VISIBLE);
			
			return convertView;
		}
	}

}
