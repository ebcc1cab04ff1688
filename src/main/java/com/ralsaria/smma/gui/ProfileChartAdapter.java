/*
 * Supplies a two-row list offering the altitude and the speed profile; each row pairs a localized
 * label with the same chart icon and a right arrow, all fetched by position through
 * AssetController.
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

import app.ui3.IconTextIconRow;
import app.resources.AssetController;

class ProfileChartAdapter extends BaseAdapter {

	public static class ProfileRowHolder {
		public TextView label;
		public ImageView icon;
		public ImageView arrow;
	}

	/**
	 * labels and iconNames share row positions, and getCount follows labels, so an added row needs
	 * an icon at the same index.
	 */
	private String[] labels = new String[] { "altitudeProfile", "speedProfile" };
	
	private String[] iconNames = new String[] { "IconChart", "IconChart" };

	private Context context;
	private AssetController resources;

	public ProfileChartAdapter(Activity activity) {
		this.context = activity;
		this.resources = AssetController.initialize(activity);
	}
	
	public Bitmap getIcon(int pos) {
		return resources.loadIcon(iconNames[pos]);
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
	
	public String getLabel(int pos) {
		return resources.getString(labels[pos]);
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		ProfileRowHolder holder;
		
		// Every row uses the same layout, so any recycled view is an IconTextIconRow whose tag
		// already holds a ProfileRowHolder.
		if (convertView==null) 
		{
			IconTextIconRow row = new IconTextIconRow(context);
			convertView = row;
			holder = new ProfileRowHolder();
			holder.label = row.getTextView0();
			holder.icon = row.getImageView0();
			holder.arrow = row.getImageView1();
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ProfileRowHolder) convertView.getTag();
		}			
		holder.label.setText(getLabel(pos));
		holder.icon.setImageBitmap(getIcon(pos));
		holder.arrow.setImageBitmap(getArrow(pos));
		
		return convertView;
	}

}
