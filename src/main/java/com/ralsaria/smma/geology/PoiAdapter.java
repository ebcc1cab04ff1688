/*
 * Feeds a list with the details of one point of interest held in poi. Row 0 is a WebView whose
 * HTML page is rebuilt on every getView from the poi fields. Every later row is a text-and-icon
 * row showing either the summary text or one entry of the flattened group and part list. Link taps
 * inside the HTML go through linkClient, which hands track files to the owning activity and opens
 * other links in an external viewer. getCount, getItemViewType and getViewTypeCount must stay in
 * step, because the list recycles a view only for rows of the same type.
 */
package com.ralsaria.smma.geology;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.AssetController;
import app.ui3.TextImageRow;
import app.ui3.WebRow;
import app.util.AppUtil;

class PoiAdapter extends BaseAdapter
{

    private GeologyPoiActivity activity;
    GeologyController.PoiDetails poi;
    private AssetController resources;
    /**
     * One client shared by every header WebView this adapter creates, so its callbacks all reach
     * the same activity.
     */
    WebViewClient linkClient = new WebViewClient()
    {
        @Override
        public void onLoadResource(WebView view, String url)
        {
            Log.v("smma", "GeoPoiAct onLoadResource url:" + url);
        }

        // Returning true in both branches keeps the WebView itself from navigating away from the
        // generated page. The suffix check is case-insensitive, so a link ending in GPX counts as
        // a track.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Track files are handled by the activity, everything else opens in the browser
            if(url.toLowerCase().endsWith("xol") || url.toLowerCase().endsWith("gpx"))
            {
                activity.downloadTrack();
                return true;
            }
            
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
            {
                url = "http://" + url;
            }
            
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
            return true;
        }
    };

    public PoiAdapter(GeologyPoiActivity activity, GeologyController.PoiDetails poi)
    {
        this.activity = activity;
        this.poi = poi;
        this.resources = AssetController.initialize(activity);
    }

    /**
     * Monuments get one header row plus count() rows, and every other point gets exactly two: the
     * header and one text row. Example: a monument whose count() is 4 yields 5 rows.
     */
    public int getCount()
    {
        return this.poi.isMonument ? this.poi.count() + 1 : 2;
    }

    public String getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Type 0 is the WebRow header and type 1 the TextImageRow, matching the two holder classes.
     * getView casts a recycled view's tag by this type, so a mismatch would throw
     * ClassCastException.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
            return 0;
        return 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * The list passes back only a convertView of the type getItemViewType gave for this position,
     * which is why each branch can cast its tag without checking.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (position == 0)
        {

            PoiWebHolder viewHolder;
            
            if (convertView == null)
            {
                WebRow row = new WebRow(activity);

                convertView = row;

                viewHolder = new PoiWebHolder();

                viewHolder.webView = row.getWebView();
                // The client is attached once, when the WebRow is made; reused rows keep it.
                viewHolder.webView.setWebViewClient(linkClient);
                
                convertView.setTag(viewHolder);
                
            }
            else
                viewHolder = (PoiWebHolder) convertView.getTag();

            // The page starts with a black background, white text and white links.
            String html = "<html><head><meta charset=\"UTF-8\"/></head><body link=\"white\" style=\"background-color: black; color: white;\" >";

            // Every poi field is HTML-encoded before it is spliced into markup or attributes, so
            // quotes or angle brackets in the data cannot break the page structure.
            html += "<div style=\"display:table; clear:both;\"><img src=\"" + escapeHtml(poi.iconPath)
                    + "\" style=\"max-height: 40px; padding-right: 10px;\" /><span style=\"vertical-align:middle; display:table-cell;\"><b>"
                    + escapeHtml(poi.name) + "</b></span></div>";

            // The right-floated block is opened only when a canton or a web link exists. The TRACK
            // link is written inside it, so a trackUrl on its own produces no link.
            if((poi.kanton != null && poi.kanton.length() > 0) || (poi.url != null && poi.url.length() > 0))
            {
            	html += "<span style=\"float:right;\">";
            	
                if(poi.kanton != null && poi.kanton.length() > 0)
                    html += escapeHtml(poi.kanton) + "<br>";
            	
            	if(poi.url != null && poi.url.length() > 0)
            		html += "<a href=\"" + escapeHtml(poi.url) + "\">WEB-LINK</a><br><br>";

            	if(poi.trackUrl != null && poi.trackUrl.length() > 0)
            		html += "<a href=\"" + escapeHtml(poi.trackUrl) + "\">TRACK</a>";
            	html += "</span>";
            }
            
            if (poi.nameCode != null && poi.nameCode.length() > 0)
            {
                html += escapeHtml(poi.nameCode);
            }

            if (poi.productName != null && poi.productName.length() > 0)
            {
                html += "<br>" + escapeHtml(poi.productName);
            }

            if (poi.placeName != null && poi.placeName.length() > 0)
            {
                html += "<br>" + escapeHtml(poi.placeName);
            }

            // A photo makes the row taller: the WebView gets a height of 230 converted by
            // AppUtil.scaleToPixels, plus weight 1 and FILL gravity.
            if (poi.fotoUrl != null && poi.fotoUrl.length() > 0)
            {
                html += "<br><img src=\"" + escapeHtml(poi.fotoUrl) + "\" style=\"max-height: 100px\"/> ";

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        AppUtil.scaleToPixels(230));
                layoutParams.weight = 1.0f;
                layoutParams.gravity = Gravity.FILL;

                viewHolder.webView.setLayoutParams(layoutParams);
            }

            html += "</body></html>";

            // With the asset root as base URL, relative image paths such as iconPath resolve to
            // files packaged in the app's assets.
            viewHolder.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

        }
        else
        {
            PoiRowHolder viewHolder;
            if (convertView == null)
            {
                TextImageRow row = new TextImageRow(this.activity);

                convertView = row;

                viewHolder = new PoiRowHolder();

                viewHolder.textView = row.getTextView();
                viewHolder.imageView = row.getImageView();
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (PoiRowHolder) convertView.getTag();

            // When there are no groups but a summary exists, this text row shows the summary
            // across several lines. Web, mail, phone and map text in it becomes tappable, and the
            // method returns before the group walk.
            if(poi.groups.size() == 0 && poi.summary != null && poi.summary.length() > 0)
            {
                viewHolder.textView.setSingleLine(false);
                viewHolder.textView.setAutoLinkMask(Linkify.ALL);
                viewHolder.textView.setText(poi.summary);
                return convertView;
            }
            
            // Groups and their parts are listed one after another; find the entry for this row
            int idx = position - 1;
            // The groups are walked as one flat list: each group takes one index for its name,
            // then one index for each of its parts. Example: group A with parts a1 and a2, then
            // group B with b1, gives 0 A, 1 a1, 2 a2, 3 B, 4 b1. Position 3 (idx 2) therefore
            // shows a2, indented, with the arrow icon. The walk does not stop at the match.
            int rowIndex = 0;
            for (GeologyController.ObjectGroup group : poi.groups)
            {
                if (rowIndex == idx)
                {
                    viewHolder.textView.setText(group.name);
                    viewHolder.imageView.setImageBitmap(null);
                }
                rowIndex++;
                for (GeologyController.ObjectPart part : group.parts)
                {
                    if (rowIndex == idx)
                    {
                        viewHolder.textView.setText("\t\t" + part.name);
                        viewHolder.imageView.setImageBitmap(resources.loadIcon("rightarrow"));
                    }
                    rowIndex++;
                }
            }

        }
        return convertView;
    }
    
    /**
     * String.valueOf turns a null field into the text null before encoding, and
     * TextUtils.htmlEncode escapes the characters that are special in HTML.
     */
    private static String escapeHtml(Object value)
    {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Holders cache a row's child views in its tag, so recycled rows skip the lookups.
     */
    public static class PoiWebHolder
    {
        public WebView webView;
    }

    public static class PoiRowHolder
    {
        public TextView textView;
        public ImageView imageView;
    }

}
