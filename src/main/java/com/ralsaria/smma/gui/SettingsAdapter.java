/*
 * Backs a settings list of nine rows. Rows 0, 3 and 7 are headers with an icon and text. Rows 1
 * and 2 are radio rows for the map mode and rows 4 to 6 for the coordinate format, and row 8 is a
 * volume slider. isChecked reads the radio state from the default shared preferences, and
 * toggleSetting writes it for a given row, then invalidates the list so every radio is redrawn.
 * The slider reads and stores its volume through AudioPlayer.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui3.IconTextIconRow;
import app.ui3.RadioRowLayout;
import app.ui3.SeekBarRow;
import app.util.AppUtil;
import app.resources.AssetController;
import app.resources.AudioPlayer;

class SettingsAdapter extends BaseAdapter {
	
	private String[] labels = new String[] { "SettingsOnlineMode", "Maps4BW", "OfflineMaps", "SettingsCoordinateFormatExplanation", "9°55.980", "9.933000°", "9°55'59\"", "SettingsVolumeExplanation", "" };
	
	private String[] iconNames = new String[] { "IconMapmaterial", "", "", "ButtonIconCoordinatesWhite", "", "", "", "IconSpeaker", "" };

	public static class SettingsHolder {
		public TextView label;
		public ImageView icon;
		public ImageView arrow;
		public SeekBar volumeBar;
		public RadioButton radioButton;
	}

	private Context context;
	private AssetController resources;

	public SettingsAdapter(Activity activity) {
		this.context = activity;
		this.resources = AssetController.initialize(activity);
	}
	
	public Bitmap getIcon(int pos) {
		return resources.loadIcon(iconNames[pos]);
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
	 * Rows above 3 compare pos-4 with the stored format index, so with nothing stored (default 2)
	 * row 6 is checked. Rows 1 and 2 read openMap, which defaults to false, so row 2 starts
	 * checked, and rows 0 and 3 give false.
	 */
	public boolean isChecked(int pos) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
		if (pos > 3) {
			// positions 4..6 are the coordinate formats 0..2
			int coordinateFormat = settings.getInt("com.ralsaria.smma.latLonSecondsStringFormat", 2);
			return pos-4 == coordinateFormat;
		}
		else {
			boolean offlineMode = settings.getBoolean("com.ralsaria.bwma.openMap", false);
			if (pos == 1) {
				return offlineMode;
			}
			else if (pos == 2) {
				return !offlineMode; 
			}
		}
		return false;
	}

	public String getLabel(int pos) {
		return resources.getString(labels[pos]);
	}

	/**
	 * getItemViewType is not overridden, so every row reports type 0 and all rows share one
	 * recycling pool. That is why each branch of getView checks the class or holder of the view it
	 * is handed.
	 */
	public int getViewTypeCount() {
		return 3; 
	}
	
	public void toggleSetting(int pos) {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppUtil.activity);
		SharedPreferences.Editor editor;
		// Rows above 3 store pos-4 as the format index, so row 5 stores 1; other rows store
		// openMap as pos == 1, so row 2 stores false.
		if (pos > 3) {
			int coordinateFormat = pos-4;
			editor = settings.edit().putInt("com.ralsaria.smma.latLonSecondsStringFormat", coordinateFormat);
		}
		else {
			boolean forceOffline = pos==1;
			editor = settings.edit().putBoolean("com.ralsaria.bwma.openMap", forceOffline);
		}
		// commit() writes before returning, and the invalidate then binds every radio again from
		// the new value.
		editor.commit();
		
		this.notifyDataSetInvalidated();
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		SettingsHolder holder;
		switch(pos) {
		case 0:
		case 3:
		case 7:
			if (convertView==null || !(convertView instanceof IconTextIconRow)) {
				IconTextIconRow row = new IconTextIconRow(context);
				convertView = row;
				holder = new SettingsHolder();
				holder.label = row.getTextView0();
				holder.icon = row.getImageView0();
				holder.arrow = row.getImageView1();
				convertView.setTag(holder);
			}
			else {
				holder = (SettingsHolder) convertView.getTag();
			}
			holder.label.setText(getLabel(pos));
			holder.icon.setImageBitmap(getIcon(pos));
			holder.arrow.setVisibility(View.GONE);
			
			// Header rows are drawn disabled so they do not look like choices.
			convertView.setEnabled(false);
			return convertView;
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
			// A recycled row is kept only if its holder has a radio button; headers and the slider
			// leave that field null, so they are replaced by a fresh RadioRowLayout.
			if (convertView==null || ((SettingsHolder) convertView.getTag()).radioButton == null) {
				RadioRowLayout row = new RadioRowLayout(context);
				convertView = row;
				holder = new SettingsHolder();
				holder.label = row.getTextView0();
				holder.icon = row.getImageView0();
				holder.radioButton = row.getRadioButton0();
				convertView.setTag(holder);
			}
			else {
				holder = (SettingsHolder) convertView.getTag();
			}
			holder.label.setText(getLabel(pos));
			holder.icon.setImageBitmap(getIcon(pos));
			holder.radioButton.setChecked(isChecked(pos));
			// The button takes neither focus nor clicks, so taps go to the list row instead.
			holder.radioButton.setFocusable(false);
			holder.radioButton.setClickable(false);
			convertView.setEnabled(true);
			
			return convertView;
			
		case 8:
			if (convertView==null || !(convertView instanceof SeekBarRow)) {
				SeekBarRow row = new SeekBarRow(context);
				convertView = row;
				holder = new SettingsHolder();
				holder.volumeBar = row.getSeekBar();
				convertView.setTag(holder);
			}
			else {
				holder = (SettingsHolder) convertView.getTag();
			}
			// The slider spans 0 to 100 and starts at AudioPlayer's refreshed volume; a new volume
			// is stored only when the user releases the thumb, not while dragging.
			holder.volumeBar.setMax(100);
			holder.volumeBar.setProgress(AudioPlayer.getInstance(context, "com.ralsaria.smma.volume").refreshVolume());
			holder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					int volume = seekBar.getProgress();
					AudioPlayer.getInstance(context, "com.ralsaria.smma.volume").setVolume(volume);
				}
			});
			return convertView;
		}
		// Positions outside 0 to 8 yield null.
		return null;
	}

}
