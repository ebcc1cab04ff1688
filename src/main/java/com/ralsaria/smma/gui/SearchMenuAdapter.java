/*
 * Feeds a search menu list whose first two rows are coordinate entry rows and whose remaining rows
 * are icon, label and arrow rows. Rows 0 and 1 use a SearchInputView with two text fields
 * prefilled from the map controller's centre position. Tapping the action image turns the fields
 * into a TrackPoint, puts its longitude and latitude into a result Intent and finishes the
 * activity. The other rows use IconTextIconRow, with labels and icons resolved by position from
 * parallel arrays. getViewTypeCount and getItemViewType keep the two row classes in separate
 * recycling pools, so the tag cast in getView matches the view it receives.
 */
package com.ralsaria.smma.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.map.MapObjects;
import app.map2.TileCounter;
import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.ui3.IconTextIconRow;
import app.ui3.SearchInputView;
import app.util.LicenseManager;

class SearchMenuAdapter extends BaseAdapter {

	public static class SearchItemHolder {

		public TextView labelView;
		public ImageView iconView;
		public ImageView arrowView;
	}

	public static class SearchInputHolder {

		public EditText firstField;
		public EditText secondField;
		public ImageView iconView;
		public ImageView actionView;
	}

	private SearchMenuActivity activity;
	/**
	 * Indexed like iconNames; the first two positions belong to the input rows, which show no
	 * label, and getCount lists at most six of the seven positions.
	 */
	private String[] labels = { "", "", "MenuSearchLocation", "MenuSearchPOI", "MenuSearchTracks", "MenuSearchCHMobile", "MenuSearchGoal" };

	private String[] iconNames = { "IconCoordinatesCH1903", "IconCoordinatesWGS84", "IconLocation", "IconPoi", "IconTrack", "IconCHMobile",
			"IconFinish" };

	private AssetController resources;
	/**
	 * Static and overwritten each time rows 0 and 1 are bound; the click listeners read these
	 * instead of the holder, so they see the fields of the most recently bound input row.
	 */
	private static EditText chX1903Field;
	private static EditText chY1903Field;
	private static EditText wgsLatField;
	private static EditText wgsLonField;

	public SearchMenuAdapter(SearchMenuActivity activity) {
		this.activity = activity;
		this.resources = AssetController.initialize(activity);
	}

	@Override
	public int getCount() {
		// Five rows without a valid license or without a loaded "bw_freizeit.db" map object;
		// otherwise a sixth row, index 5, is added.
		if (!LicenseManager.getInstance().hasValidLicense() || MapObjects.Companion.getInstances().get("bw_freizeit.db") == null) {
			return 5;
		}
		return 6;
	}

	@Override
	public String getItem(int index) {
		return null;
	}

	public Bitmap getIcon(int index) {
		return resources.loadIcon(iconNames[index]);
	}

	public Bitmap getArrow(int index) {
		// The input rows use the cross-wires image as their action button, and list rows get the
		// right arrow.
		if (index == 0 || index == 1) {
			return resources.loadIcon("IconcrossWires");
		} else {
			return resources.loadIcon("rightarrow");
		}
	}

	public String getLabel(int index) {
		String label = resources.getString(labels[index]);
		// Index 5 gets the localized "nurMitAbo" note in parentheses appended while TileCounter
		// reports no access.
		if (index == 5 && !TileCounter.getInstance().hasAccess()) {
			label += " (" + resources.getString("nurMitAbo") + ")";
		}

		return label;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with the index test in getView: positions 0 and 1 get type 1, and all others
		// get type 0, within the two types declared by getViewTypeCount.
		if (position == 0 || position == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int index, View holderView, ViewGroup parent) {

		SearchItemHolder itemHolder = null;
		SearchInputHolder inputHolder = null;
		if (index == 0 || index == 1) {

			if (holderView == null) {
				SearchInputView row = new SearchInputView(activity);
				holderView = row;
				inputHolder = new SearchInputHolder();
				inputHolder.firstField = row.getEditText0();
				inputHolder.secondField = row.getEditText1();
				inputHolder.iconView = row.getImageView0();
				inputHolder.actionView = row.getImageView1();
				holderView.setTag(inputHolder);
			} else {
				inputHolder = (SearchInputHolder) holderView.getTag();
			}
			// Row 0 shows grid coordinates and row 1 shows latitude and longitude; each installs
			// its own listener, replacing any listener left on a recycled view.
			if (index == 0) {
				inputHolder.firstField.setBackgroundColor(Color.WHITE);
				inputHolder.secondField.setBackgroundColor(Color.WHITE);

				inputHolder.firstField.setText("" + Map3DActivity.getController().centerPos.gridX);
				inputHolder.secondField.setText("" + Map3DActivity.getController().centerPos.gridY);

				chX1903Field = inputHolder.firstField;
				chY1903Field = inputHolder.secondField;

				inputHolder.actionView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int coordX;
						int coordY;

						// Empty or non-numeric input falls back to 600000 and 200000 before
						// clamping.
						try {
							coordX = Integer.parseInt(chX1903Field.getText().toString());
							coordY = Integer.parseInt(chY1903Field.getText().toString());
						} catch (Exception nfe) {
							coordX = 600000;
							coordY = 200000;
						}

						// Clamps X to 360000..640000 and Y to 5190000..5550000; for example, the
						// fallback pair (600000, 200000) keeps X and raises Y to 5190000.
						if (coordX > 640000) {
							coordX = 640000;
						}

						if (coordX < 360000) {
							coordX = 360000;
						}

						if (coordY > 5550000) {
							coordY = 5550000;
						}

						if (coordY < 5190000) {
							coordY = 5190000;
						}

						Intent i = new Intent();
						TrackPoint point = new TrackPoint(coordX, coordY);
						// The clamped grid pair is converted to latitude and longitude; the extras
						// carry longitude as x and latitude as y, both narrowed to float.
						point.calculateLatLon();
						i.putExtra("resultIdentifier", 50);
						i.putExtra("com.ralsaria.smma.centerpos.x", (float) point.longitude);
						i.putExtra("com.ralsaria.smma.centerpos.y", (float) point.latitude);

						activity.setResult(11, i);
						activity.finish();
					}
				});
			} else {
				inputHolder.firstField.setText("" + Map3DActivity.getController().centerPos.lat);
				inputHolder.secondField.setText("" + Map3DActivity.getController().centerPos.lon);
				inputHolder.firstField.setBackgroundColor(Color.WHITE);
				inputHolder.secondField.setBackgroundColor(Color.WHITE);

				wgsLatField = inputHolder.firstField;
				wgsLonField = inputHolder.secondField;

				inputHolder.actionView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// An empty field leaves the activity open and sends no result.
						if (wgsLatField.getText().length() <= 0) {
							return;
						}

						if (wgsLonField.getText().length() <= 0) {
							return;
						}

						TrackPoint point = new TrackPoint(wgsLatField.getText().toString(), wgsLonField.getText().toString());

						Intent i = new Intent();
						i.putExtra("resultIdentifier", 50);
						i.putExtra("com.ralsaria.smma.centerpos.x", (float) point.longitude);
						i.putExtra("com.ralsaria.smma.centerpos.y", (float) point.latitude);

						activity.setResult(11, i);
						activity.finish();
					}
				});
			}

			// Set for both input rows after the branch; getArrow supplies the cross-wires image
			// here.
			inputHolder.iconView.setImageBitmap(getIcon(index));
			inputHolder.actionView.setImageBitmap(getArrow(index));
			return holderView;
		}

		// List rows take the same create-or-reuse path as the input rows, with their own holder
		// class.
		if (holderView == null) {
			IconTextIconRow row = new IconTextIconRow(activity);
			holderView = row;
			itemHolder = new SearchItemHolder();
			itemHolder.labelView = row.getTextView0();
			itemHolder.iconView = row.getImageView0();
			itemHolder.arrowView = row.getImageView1();
			holderView.setTag(itemHolder);
		} else {
			itemHolder = (SearchItemHolder) holderView.getTag();
		}

		itemHolder.labelView.setText(getLabel(index));
		itemHolder.iconView.setImageBitmap(getIcon(index));
		itemHolder.arrowView.setImageBitmap(getArrow(index));
		return holderView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
