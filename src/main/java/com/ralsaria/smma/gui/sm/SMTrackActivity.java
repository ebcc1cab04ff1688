/*
 * Shows the details of one route in a WebView, with a banner at the bottom that leads back to the
 * map unless the intent turns it off. onCreate copies the intent extras into fields and builds the
 * layout. RouteHtmlLoader then builds the page from those fields in the background and loads it
 * into the WebView on the UI thread. A banner click marks the route as selected and finishes with
 * result code 11 and the route's coordinate.
 */
package com.ralsaria.smma.gui.sm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.map.MapObjects;
import app.map.RouteObject;

import java.io.ByteArrayOutputStream;

import app.resources.AssetController;

import app.ui3.MapReturnOverlay;
import app.ui3.OverlayClickListener;

/** Details of a track */
public class SMTrackActivity extends Activity implements OverlayClickListener {
    /**
     * Kept as a field because onPostExecute loads the page after onCreate has returned.
     */
    private WebView webView;

    /**
     * Holds -1 when the intent has no route id, and in that case a banner click does nothing but
     * report itself handled.
     */
    int routeId;
    int routeType;
    String name;
    String address;
    String description;
    String length;
    String photoUrl;
    String photoCaption;
  Bitmap icon;

  /** Jumps back to the map, centered on the route */
	@Override
	public boolean onOverlayClick(View view) {
    MapObjects mos = MapObjects.Companion.getInstances().get("bw_freizeit.db");
    if (routeId != -1) {
      mos.setSelectedId(routeId);
      RouteObject predef = mos.loadRouteDetail(routeId);

      // The route's coordinate is sent back as separate x and y extras for the map to center on.
      PointF p = predef.getCoor();

      Intent data = new Intent();
      data.putExtra("resultIdentifier", 50);
      data.putExtra("com.ralsaria.smma.centerpos.x", p.x);
      data.putExtra("com.ralsaria.smma.centerpos.y", p.y);
      // Code 11 is 10 or more, so SMTrackSearchActivity forwards it and finishes as well.
      setResult(11, data);
      finish();
    }
		return true;
	}

  /** Load the parameters of the route */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(AssetController.initialize(this).getString("MenuShowCHMobile"));

   	Intent intent = getIntent();
  	boolean dontShowToMapButton = intent.getBooleanExtra("dontShowToMapButton", false);
    routeId = intent.getIntExtra("route_id", -1);
    routeType = intent.getIntExtra("typ", -1);
    name = intent.getStringExtra("name");
    address = intent.getStringExtra("addresse");
    description = intent.getStringExtra("desc");
    intent.getStringExtra("url");
    photoUrl = intent.getStringExtra("foto_url");
    icon = (Bitmap) intent.getParcelableExtra("icon");
    length = intent.getStringExtra("length");
    photoCaption = intent.getStringExtra("foto_caption");

 	  // The same parameters, weight 1 and gravity top, are given to both the root layout and the
 	  // WebView, so the WebView fills the space the banner leaves.
 	  LinearLayout.LayoutParams fullSizeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
 		fullSizeParams.weight = 1.0f;
    fullSizeParams.gravity = Gravity.TOP;

 		LinearLayout layout = new LinearLayout(this);
 		layout.setLayoutParams(fullSizeParams);
 		layout.setOrientation(LinearLayout.VERTICAL);
 		setContentView(layout);

		webView = new WebView(this);
		webView.setLayoutParams(fullSizeParams);
		layout.addView(webView);

    // With weight 0 and wrapped height, the banner keeps its own size below the WebView.
    if (!dontShowToMapButton) {
      LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      bannerParams.weight = 0;
      bannerParams.gravity  = Gravity.BOTTOM;
      MapReturnOverlay infoBanner = new MapReturnOverlay(this, this);
      infoBanner.setLayoutParams(bannerParams);
      layout.addView(infoBanner);
    }

    // Started only after every field is set, because the background task reads them.
    new RouteHtmlLoader().execute();
  }

  /** Builds the HTML page with the description texts */
  private class RouteHtmlLoader extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
      ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
      String img = null;
      // The icon is optional, and without it no img tag is written.
      if (icon != null) {
        icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] byteArray = byteArrayBitmapStream.toByteArray();
        img = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
      }

      String photoUrlFullPath = "http://bwmapmobile.lgl-bw.de/disk/BWMM01/Fotos/";
      // Photo subfolder by route type: 1 selects WW, and every other value, including -1, selects
      // RW.
      photoUrlFullPath += routeType == 1 ? "WW/" : "RW/";
      photoUrlFullPath += photoUrl;

      String lengthString = length;
      // In the length text, the tag name string becomes strong. A missing or empty length falls
      // back to the address extra, which SMTrackSearchActivity fills with the line type name.
      if (lengthString != null && lengthString.contains("</string>"))  lengthString = lengthString.replace("</string>", "</strong>");
      if ((lengthString == null) || (lengthString.equals("")))  lengthString = address;


      String htmlDoc = "<?xml version='1.0' encoding='utf-8'?><html>";
      htmlDoc += "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/misc/style.css\"></head>";
      htmlDoc += "<body style=\"font-family:Helvetica; margin:0px; font-size:10pt;\">";

      htmlDoc +=  "<div style=\"margin:3px; vertical-align:text-top;\">";

      if (img != null)
        htmlDoc += "<img style=\"\" align=\"left\" width=64px src=\"" + img + "\"><p>";
      htmlDoc += "<span style=\"vertical-align:text-top; letter-spacing:0px; font-family:Helvetica; font-size:12pt; font-weight:bold;\">" + name + "</span><br>";
      if (!lengthString.equals(""))
        htmlDoc += "<span style=\"vertical-align:text-top; letter-spacing:0px; font-family:Helvetica; font-size:10pt;\">" + lengthString + "</span>";
      htmlDoc += "</p></div>";


      htmlDoc +=  "<div class=\"detailboxright\" style=\"clear:both; margin-top:10px; padding:3px;\">";

      htmlDoc +=  "<div>";
      // The photo appears only for a non-empty photo name, but the caption span is always written.
      if (!photoUrl.equals(""))
        htmlDoc += "<br><img width=150px src=\"" + photoUrlFullPath + "\">";

      htmlDoc += "<br><span style=\"font-size: 12px;\">" + photoCaption + "</span>";

      htmlDoc += "</div>";

      htmlDoc +="<br><br>" + description;

      htmlDoc += "</div>";


      htmlDoc += " </body></html>";

      Log.v("bwma", "HTML = " + htmlDoc);
      return htmlDoc;
    }

    @Override
    protected void onPostExecute(String htmlDoc) {
      // Runs on the UI thread, which the WebView call requires.
      webView.loadDataWithBaseURL("file:///android_asset/", htmlDoc, "text/html", "utf-8", null);
    }
  }



}
