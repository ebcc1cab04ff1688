/*
 * Supplies the fifty rows of the overlay menu that SMActivity shows. Rows 0 and 4 are plain
 * icon-and-text rows, rows 1 to 3 each pick one of three line types, and rows 5 to 49 each switch
 * one POI type on or off. Titles and icons come from AssetController through two key arrays filled
 * in the constructor. Checked states are read from and written to the package's preferences file
 * through MapOverlayPrefs, and every checkbox click calls notifyDataSetChanged, so each visible
 * row redraws from the stored values.
 */
package com.ralsaria.smma.gui.sm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.map2.MapOverlayPrefs;

import app.resources.AssetController;

import app.ui3.CheckRowLayout;
import app.ui3.IconTextIconRow;

/** The menu adapter */
class MenuAdapter extends BaseAdapter {
  private AssetController resources;
  /**
   * Lets the anonymous click listeners in getView call notifyDataSetChanged on this adapter.
   */
  private MenuAdapter adapter;
  private SMActivity activity;
  /**
   * Parallel key arrays indexed by list position. Their length of 50 is also the row count that
   * getCount reports.
   */
  private String[] titleKeys;
  private String[] iconKeys;

  /**
   * Opened under the same file name as in SMActivity, so a checkbox click here and a row click
   * there change the same stored values.
   */
  SharedPreferences preferences;

  /**
   * Holds the child views of one row and is stored as the row's tag, so a recycled row is rebound
   * without looking them up again. checkBox stays null for rows 0 and 4.
   */
  public static class RowHolder {
    public TextView title;
    public ImageView icon;
    public ImageView secondaryIcon;
    public CheckBox checkBox;
  }

  /** Initialize resources and icon filler */
  public MenuAdapter(SMActivity activity) {
    this.activity = activity;
    this.preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    this.resources = AssetController.initialize(activity);
    this.adapter = this;

    this.titleKeys = new String[50];
    iconKeys = new String[50];

    titleKeys[0] = "MenuShowCHMobile";
    titleKeys[1] = "Fernwanderwege";
    titleKeys[2] = "Fernradwege";
    titleKeys[3] = "Lehrpfade";
    titleKeys[4] = "";

    iconKeys[0] = "IconCHMobile";
    iconKeys[1] = "Fernwanderwege";
    iconKeys[2] = "Fernradwege";
    iconKeys[3] = "Lehrpfad";
    iconKeys[4] = "";
    // Positions 5 to 49 map to POI types 1 to 45 by subtracting 4. For example, position 5 gets
    // title key type1 and position 49 gets type45, and getView uses the same offset.
    for (int i = 5; i <= 49; i += 1){
        titleKeys[i] = "type" + (i-4);
        iconKeys[i] = MapOverlayPrefs.getPoiTypeCode(i-4);
    }
  }

  /** @return an icon for a certain row */
  public Bitmap getIcon(int index) {
    String key = iconKeys[index];
    return resources.loadIcon(key);
  }

  /** @return no secondary icon for any row */
  public Bitmap getSecondaryIcon(int index) {
    return null;
  }

  /** @return nothing */
  @Override
  public String getItem(int index) {
    // Rows carry no data object and are built from their position alone.
    return null;
  }

  /**
   * @return the text for a certain row
   */
  public String getTitle(int index) {
    return resources.getString(titleKeys[index]);
  }

  /**
   * @return how many rows there are
   */
  @Override
  public int getCount() {
    return titleKeys.length;
  }

  @Override
  public long getItemId(int index) {
    return index;
  }

  @Override
  public int getItemViewType(int position) {
    // Rows 0 and 4 use the checkbox-less IconTextIconRow and all others use CheckRowLayout.
    // Because getViewTypeCount matches this, a recycled view always has the layout its position
    // needs, which keeps checkBox non-null for the checkable rows.
    switch (position) {
      case 0:
      case 4:return 1;
      default: return 0;
    }
  }

  /** @return a view for a certain position and filled text */
  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    RowHolder rowHolder = null;

    if (convertView != null) rowHolder = (RowHolder) convertView.getTag();

    if ((convertView == null)) {

      switch (position) {
        case 0:
        case 4:{   // Menuname or Menu
          Log.v("bwma", "Create row IconTextIcon at position: " + position);

          IconTextIconRow iconTextIconView =null;
          CheckBox checkBox = null;
          iconTextIconView = new  IconTextIconRow(activity);
          convertView = iconTextIconView;

          rowHolder = new RowHolder();
          rowHolder.title = iconTextIconView.getTextView0();
          rowHolder.icon = iconTextIconView.getImageView0();
          rowHolder.secondaryIcon = iconTextIconView.getImageView1();
          rowHolder.checkBox = checkBox;
          break;
        }

        default:{   // checkable menu-rows
          Log.v("bwma", "Create IconTextCheckBoxRow at position: " + position);

          CheckRowLayout itcbView =null;
          CheckBox checkBox = null;
          itcbView = new  CheckRowLayout(activity);
          convertView = itcbView;

          rowHolder = new RowHolder();
          rowHolder.title = itcbView.getTextView0();
          rowHolder.icon = itcbView.getImageView0();
          rowHolder.secondaryIcon = itcbView.getImageView1();
          checkBox = itcbView.getCheckBox0();
          rowHolder.checkBox = checkBox;
          break;
        }
      }

      convertView.setTag(rowHolder);
    }

    // Everything is reset to visible because a recycled view may come from a hidden POI row that
    // set these views to GONE.
    rowHolder.title.setText(getTitle(position));
    rowHolder.icon.setImageBitmap(getIcon(position));
    rowHolder.secondaryIcon.setImageBitmap(getSecondaryIcon(position));
    if (rowHolder.checkBox != null) rowHolder.checkBox.setVisibility(View.VISIBLE);
    rowHolder.title.setVisibility(View.VISIBLE);
    rowHolder.icon.setVisibility(View.VISIBLE);
    rowHolder.secondaryIcon.setVisibility(View.VISIBLE);

    int selectedLineType = MapOverlayPrefs.getSelectedLineType(preferences);

    convertView.setVisibility(View.VISIBLE);
    switch (position) {
      case 0:     // Menuname
      case 4: {   // Menu
        convertView.setEnabled(false);
        break;
      }
      case 1:{
        // Acts like a radio group: a click stores type 1 and refreshes, so rows 2 and 3 show
        // unchecked on the next bind. The listener is set again on every bind because the view may
        // be recycled from another position.
        rowHolder.checkBox.setChecked(selectedLineType == 1);
        rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MapOverlayPrefs.setSelectedLineType(preferences, 1, true);
            adapter.notifyDataSetChanged();
          }
        });
        break;
      }
      case 2:{
        rowHolder.checkBox.setChecked(selectedLineType == 2);
        rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MapOverlayPrefs.setSelectedLineType(preferences, 2, true);
            adapter.notifyDataSetChanged();
          }
        });
        break;
      }
      case 3:{
        rowHolder.checkBox.setChecked(selectedLineType == 3);
        rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MapOverlayPrefs.setSelectedLineType(preferences, 3, true);
            adapter.notifyDataSetChanged();
          }
        });
        break;
      }
      default: {
          // For example, position 12 gives POI code 8.
          final int poiCode = position - 4;
        rowHolder.checkBox.setChecked(MapOverlayPrefs.isPoiVisible(preferences, poiCode));
        rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MapOverlayPrefs.togglePoiVisibility(preferences, poiCode);
            adapter.notifyDataSetChanged();
                Log.v("bwma", "Clicked at position:" + poiCode);
          }
        });
        // these POI types are hidden from the menu
        if ((poiCode == 8) || (poiCode == 13) || (poiCode == 36)) {
          // Codes 8, 13 and 36 are positions 12, 17 and 40. They still count in getCount but take
          // no space.
          rowHolder.checkBox.setVisibility(View.GONE);
          rowHolder.title.setVisibility(View.GONE);
          rowHolder.icon.setVisibility(View.GONE);
          rowHolder.secondaryIcon.setVisibility(View.GONE);
          convertView.setVisibility(View.GONE);
        }
        break;
      }
    }

    return convertView;
  }

  /** @return how many different types of rows */
  @Override
  public int getViewTypeCount() {
    // Must equal the number of distinct values returned by getItemViewType, which are 0 and 1.
    return 2;
  }
}
