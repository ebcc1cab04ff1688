/*
 * Supplies a four-row menu list in which each row is an IconTextIconRow showing an icon, a label
 * and a trailing arrow image. Label keys and icon names sit in two parallel arrays indexed by row
 * position. Each key or name is resolved through AssetController when a row is bound. getView
 * builds a row only when no recycled view is passed in. It caches the row's child views in a
 * FinishItemHolder stored as the view tag, then rebinds the text and both images on every call.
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

class FinishMenuAdapter extends BaseAdapter {

	public static class FinishItemHolder {

		public TextView labelView;
		public ImageView iconView;
		public ImageView arrowView;
	}

	/**
	 * Parallel to iconNames: entry n of each array belongs to row n, and labels.length sets the
	 * row count, so both arrays must keep the same length.
	 */
	private String[] labels = { "MenuNewFinish", "MenuNewDelGoals", "MenuNewCompute", "MenuNewStart" };
	private String[] iconNames = { "IconFinish", "IconDeleteGoalsWhite", "IconComputeRouteWhite", "IconStart" };
	private Context context;
	private AssetController resources;

	public FinishMenuAdapter(Activity context) {
		this.context = context;
		this.resources = AssetController.initialize(context);
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public String getItem(int index) {
		// Rows carry no item object; content is read by position through getLabel and getIcon.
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

		FinishItemHolder holder = null;
		// Only a fresh row needs its child views looked up; a recycled row already carries its
		// holder in the tag.
		if (holderView == null) {
			IconTextIconRow row = new IconTextIconRow(context);
			holderView = row;
			holder = new FinishItemHolder();
			holder.labelView = row.getTextView0();
			holder.iconView = row.getImageView0();
			holder.arrowView = row.getImageView1();
			holderView.setTag(holder);
		} else {
			holder = (FinishItemHolder) holderView.getTag();
		}

		holder.labelView.setText(getLabel(index));
		holder.iconView.setImageBitmap(getIcon(index));
		holder.arrowView.setImageBitmap(getArrow(index));
		// getCount reports four rows, so indices 0 to 3 hide the arrow; only an index of 4 or more
		// would show it.
		if (index < 4) {
			holder.arrowView.setVisibility(View.INVISIBLE);
		} else {
			holder.arrowView.setVisibility(View.VISIBLE);
		}
		return holderView;
	}
}
