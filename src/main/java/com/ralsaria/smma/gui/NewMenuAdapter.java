/*
 * Supplies a six-row menu list in which each row is an IconTextIconRow holding an icon, a label
 * and an arrow image. Label keys and icon names are kept in parallel arrays indexed by position.
 * They are resolved through AssetController when a row is bound. getView creates a row only when
 * no recycled view is given and keeps its child views in a MenuItemHolder set as the tag. It
 * rebinds the text and images on every call.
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

import app.resources.AssetController;
import app.ui3.IconTextIconRow;

class NewMenuAdapter extends BaseAdapter {

	public static class MenuItemHolder {

		public TextView labelView;
		public ImageView iconView;
		public ImageView arrowView;
	}

	/**
	 * Same length as iconNames; each position maps to one row, and labels.length gives the row
	 * count.
	 */
	private String[] labels = { "MenuNewPoi", "MenuNewSetTarget", "MenuNewTrackManual", "MenuNewTrack", "MenuNewMeasurement", 
			"MenuNewDrawMeasurement" };
	private String[] iconNames = { "IconPoi", "ButtonIconCrossWiresRed", "IconTrack", "IconTrack", "IconMeasure", "IconMeasure" };
	private Context context;
	private AssetController resources;

	public NewMenuAdapter(Activity context) {
		this.context = context;
		this.resources = AssetController.initialize(context);
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public String getItem(int index) {
		// No item object per row; callers go by position.
		return null;
	}

	public Bitmap getIcon(int index) {
		return resources.loadIcon(iconNames[index]);
	}

	public Bitmap getArrow(int index) {
		return resources.loadIcon("rightarrow");
	}

	public String getLabel(int index) {
		return resources.getString(labels[index]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View holderView, ViewGroup parent) {

		MenuItemHolder holder = null;
		// A recycled row is reused through its tagged holder, so child lookups happen once per
		// created row.
		if (holderView == null) {
			IconTextIconRow row = new IconTextIconRow(context);
			holderView = row;
			holder = new MenuItemHolder();
			holder.labelView = row.getTextView0();
			holder.iconView = row.getImageView0();
			holder.arrowView = row.getImageView1();
			holderView.setTag(holder);
		} else {
			holder = (MenuItemHolder) holderView.getTag();
		}

		holder.labelView.setText(getLabel(index));
		holder.iconView.setImageBitmap(getIcon(index));
		holder.arrowView.setImageBitmap(getArrow(index));
		// The arrow bitmap is still assigned but hidden in every row, so it keeps its layout space
		// without being drawn.
		holder.arrowView.setVisibility(View.INVISIBLE);
		return holderView;
	}
}
