/*
 * Shows one POI as an HTML page in a WebView, built entirely in onCreate from intent extras. The
 * type number becomes a type name, the icon bitmap is embedded as a base64 PNG, and name,
 * description, links, address and photo are concatenated into the markup. The page loads with the
 * asset folder as base URL so its stylesheet resolves. A click on the return banner deactivates
 * AdController and then removes the banner.
 */
package com.ralsaria.smma.gui.sm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

import app.map2.AdController;

import app.resources.AssetController;

import app.ui3.MapReturnOverlay;
import app.ui3.OverlayClickListener;

/** Details of a POI */
public class SMPoiActivity extends Activity implements OverlayClickListener{
    MapReturnOverlay infoBanner;
  private LinearLayout layout;

    /**
     * Removes the Map-Return-to-Start banner
     */
  public void removeInfoBanner(){
      // Only removes the banner while AdController reports being active.
      if (AdController.isActive()) {
        layout.removeView(infoBanner);
      }
  }

    /** Listener-method for clicks on the banner */
  @Override
  public boolean onOverlayClick(View view) {
    AdController ac = new AdController(this);
    ac.deactivate();
    removeInfoBanner();
    return true;  // return true, if handled here
  }

  @SuppressLint("WrongThread")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(AssetController.initialize(this).getString("MenuShowCHMobile"));

    Intent intent = getIntent();
    // the map passes the type number; the page shows its name
    String type = AssetController.getInstance().getString("type" + intent.getIntExtra("typ", 0));
    String name = intent.getStringExtra("name");
    String address = intent.getStringExtra("addresse");
    String description = intent.getStringExtra("desc");
    String url = intent.getStringExtra("url");
    String imageUrl = intent.getStringExtra("foto_url");
    // Compressed without a null check, so the caller has to pass an icon extra.
    Bitmap bitmap = (Bitmap) intent.getParcelableExtra("icon");

    ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
    byte[] byteArray = byteArrayBitmapStream.toByteArray();
    // As an inline data URI, the icon needs no file or network access.
    String img = "data:image/png;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);

    LinearLayout.LayoutParams fullSizeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    fullSizeParams.weight = 1.0f;

    layout = new LinearLayout(this);
    layout.setLayoutParams(fullSizeParams);
    layout.setOrientation(LinearLayout.VERTICAL);
    setContentView(layout);


    WebView webView = new WebView(this);
    fullSizeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    fullSizeParams.weight = 1.0f;
    webView.setLayoutParams(fullSizeParams);

    // Remote WebView debugging is switched on only for builds flagged as debuggable.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    layout.addView(webView);

    String htmlDoc = "<?xml version='1.0' encoding='utf-8'?><html>";
    htmlDoc += "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/misc/style.css\"></head>";
    htmlDoc += "<body style=\"font-family:Helvetica; font-size:10pt;\">";

    htmlDoc += "<div style=\"line-height: 40px; margin-top:3px; margin-bottom:20px; vertical-align:text-top;\">";

    htmlDoc += "<img style=\"\" width=\"40px\" align=\"left\" src=\"" + img + "\">";
    htmlDoc += "<span style=\"margin-left: 3px; font-size:12pt;\">" + type + "</span><br>";
    htmlDoc += "</div>";

    // With a URL, the name goes into an h3 heading and the links follow a rule. Without one, only
    // an h2 heading and the description are written. In both cases semicolons in the name become
    // line breaks.
    if ((url != null) && (url.length() != 0)) {
      String newHtml = "<h3>" + name.replace(";", "<br>") + "</h2>" + description + "<hr>";

      if (url.contains(";")) {
        // Each part that starts with http becomes an anchor and any other part becomes plain text.
        // For example, a value with one such part and one part reading Tel 1 yields one anchor and
        // one text line.
        String[] urls = url.split(";");
        for (String u : urls) {
          newHtml += u.startsWith("http") ? "<a href=\"" + u + "\">" + u + "</a><br/>" : u + "<br/>";
        }
      } else {
        newHtml += url.startsWith("http") ? "<a href=\"" + url + "\">" + url + "</a><br/>" : url + "<br/>";
      }
      htmlDoc += newHtml;
    } else {
      htmlDoc += "<h2>" + name.replace(";", "<br>") + "</h2>" + description;
    }

    htmlDoc += "<hr>";

    htmlDoc += "<div style=\"clear:both; margin-bottom:20px;\">";
    // Addresses that start with an opening brace are left out of the page.
    if (!address.startsWith("{")) {
      htmlDoc += "<span>" + address + "</br>";
    }
    htmlDoc += "</span>";
    htmlDoc += "</div>";

    htmlDoc += "<br>";

    htmlDoc += "<div style=\"text-align:center; margin-bottom:20px;\">";
    htmlDoc += "<img style=\"display:inline-block\" src=\"" + imageUrl + "\">";
    htmlDoc += "</div>";

    htmlDoc += "<br>";

    htmlDoc += " </body></html>";

    webView.loadDataWithBaseURL("file:///android_asset/", htmlDoc, "text/html", "utf-8", null);

  }

}
