/*
 * Shows the overlay options from MenuAdapter, and a tap anywhere on a row has the same effect as a
 * tap on its checkbox, since both write through MapOverlayPrefs to the same preferences and then
 * refresh the list.
 */
package com.ralsaria.smma.gui.sm;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.map2.MapOverlayPrefs;

import app.resources.AssetController;

/** Control which Map-Overlays to show */
public class SMActivity extends ListActivity {
  MenuAdapter adapter;
  SharedPreferences preferences;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(AssetController.initialize(this).getString("MenuShowCHMobile"));

    Intent intent = getIntent();
    if (intent != null) {
      intent.getBooleanExtra("com.ralsaria.smma.SMActivityShowOnlyRoutes", false);
    }
    preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

    adapter = new MenuAdapter(this);
    setListAdapter(adapter);
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    // Positions 1 to 3 select the line type with that number, and positions above 4 toggle POI
    // code position minus 4, so position 9 toggles code 5. Rows 0 and 4 change nothing but still
    // refresh.
    if ((position <= 3) && (position != 0)) {
      MapOverlayPrefs.setSelectedLineType(preferences, position, true);
    }else if(position > 4) {
        MapOverlayPrefs.togglePoiVisibility(preferences, position - 4);
    }
    adapter.notifyDataSetChanged();
    super.onListItemClick(listView, view, position, id);
  }
}
