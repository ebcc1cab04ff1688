/*
 * Finds routes by full-text search. Each text change or submit in the SearchBox passes the text to
 * RouteCursorAdapter, and a tapped result opens SMTrackActivity with details loaded from the route
 * database. A top banner shows the land name and logo of the selected line type and, with a valid
 * license, opens SMActivity. Any result code of 10 or more coming back from a started screen is
 * passed on to this activity's caller, and this screen then finishes too.
 */
package com.ralsaria.smma.gui.sm;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.map.MapObjects;
import app.map.RouteObject;

import app.map2.MapOverlayPrefs;

import app.resources.AssetController;

import app.util.LicenseManager;

import app.ui3.MapReturnOverlay;
import app.ui3.OverlayClickListener;
import app.ui3.SearchBox;
import app.ui3.SearchListener;

import search.RouteCursorAdapter;

/** Track search mask. Choose tracks by full-text search */
public class SMTrackSearchActivity extends Activity implements SearchListener, AdapterView.OnItemClickListener, OverlayClickListener {
	private RouteCursorAdapter routeList;
  private MapReturnOverlay infoBanner;

	/**
	 * Search for tracks
	 */
  @Override
  public void onSubmit(EditText searchBox, String text) {
		routeList.setSearchString(text);
    // Only a submit hides the soft keyboard, so typing alone leaves it open.
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  @Override
  public boolean onOverlayClick(View view) {
    if (LicenseManager.getInstance().hasValidLicense()) {
      Intent intent = new Intent(this, SMActivity.class);
      intent.putExtra("com.ralsaria.smma.SMActivityShowOnlyRoutes", true);
      startActivityForResult(intent, 1);
    } else {
      Log.v("smma", "SMTrackSearchActivity: not displaying SMController because it is not purchased.");
    }
    return true;  // return true, if handled here
  }

  /**
  	 * Search for tracks
  	 */
  @Override
  public void onTextChange(EditText searchBox, String text) {
    routeList.setSearchString(text);
  }

  @Override
  /**
   * Forwards result codes of 10 and above to the caller
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // For example, SMTrackActivity returns 11 with the map center, and that is passed up
    // unchanged. Lower codes, such as the 0 from a back press, keep this screen open.
    if (resultCode >= 10) {
      setResult(resultCode, data);
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(AssetController.initialize(this).getString("MenuSearchCHMobile"));

    ActionBar actionBar = getActionBar();
    Drawable actionBarIcon = new BitmapDrawable(this.getResources(), AssetController.getInstance().loadIcon("IconCHMobile"));
    actionBar.setIcon(actionBarIcon);
    actionBar.setDisplayShowHomeEnabled(true);

    // Create the main layout
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    setContentView(layout);

    LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    bannerParams.gravity = Gravity.TOP;
    infoBanner = new MapReturnOverlay(this, this);
    infoBanner.setLayoutParams(bannerParams);
    layout.addView(infoBanner);

		// set search box
		SearchBox searchBox = new SearchBox(this, this);
		layout.addView(searchBox);

		//make list
		routeList = new RouteCursorAdapter(this);
		routeList.setOnItemClickListener(this);
		layout.addView(routeList);
	}

	/**
	 * Show a track clicked on
	 */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Cursor cursor = routeList.getCursorAt(position);

    Intent intent = new Intent(this, SMTrackActivity.class);

    // Only the _id column is read from the cursor, and every shown field comes from the full
    // record.
    int routeId = cursor.getInt(cursor.getColumnIndex("_id"));
    MapObjects mos = MapObjects.Companion.getInstances().get("bw_freizeit.db");
    RouteObject predef = mos.loadRouteDetail(routeId);

    // Extra keys match what SMTrackActivity reads. addresse carries the line type name, which is
    // shown there when the length is empty, and url and foto_url both receive the route's URL.
    intent.putExtra("route_id", predef.getId());
    intent.putExtra("name", predef.getName());
    intent.putExtra("addresse", predef.getLineType().getName());
    intent.putExtra("length", predef.getParm2());
    intent.putExtra("foto_caption", predef.getParm3());
    intent.putExtra("desc", predef.getDescription());
    intent.putExtra("url", predef.getUrl());
    intent.putExtra("foto_url", predef.getUrl());
    intent.putExtra("typ", predef.getType());
    intent.putExtra("icon", predef.getIcon());

    startActivityForResult(intent, 1);
  }

  @Override
  protected void onResume() {
	  super.onResume();
   	SharedPreferences preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

   	int selectedLineType = MapOverlayPrefs.getSelectedLineType(preferences);
   	// Any value outside 1 to 5 is replaced by 1 and stored, so a stored 0 becomes 1 and the land
   	// lookups below get a value in range.
   	if ((selectedLineType < 1) || (selectedLineType > 5)) {
   		selectedLineType = 1;
   		MapOverlayPrefs.setSelectedLineType(preferences, selectedLineType, false);
   	}
   	selectedLineType = MapOverlayPrefs.getSelectedLineType(preferences);
    // Set again on every resume, so a line type chosen in SMActivity shows on return.
    infoBanner.listener = this;
  	infoBanner.setMessage(MapOverlayPrefs.getLandName(selectedLineType));
    infoBanner.setIcon(MapOverlayPrefs.getLandLogo(selectedLineType));

  	// Reloads on every resume, including the first one after onCreate.
  	routeList.reload();
  }
}
