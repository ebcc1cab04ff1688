/*
 * Feeds a list for one track part. Row 0 is a WebView showing its name, group name and age. Each
 * entry of track.references then takes two text rows: first its product code, then its reference
 * text. getCount, getItemViewType and the index math in getView all share this layout, so changing
 * one means changing the others.
 */
package com.ralsaria.smma.geology;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.AssetController;
import app.ui3.TextImageRow;
import app.ui3.WebRow;

class TrackAdapter extends BaseAdapter
{

	GeologyController.ObjectPart track;
	private Context context;
	private AssetController resources; 

	public TrackAdapter(Activity context, GeologyController.ObjectPart track)
	{
		this.context = context;
		this.track = track;
		this.resources = AssetController.initialize(context);
	}

	public int getCount()
	{
	    // One header row plus two rows per reference. Three references give 7 rows, and an empty
	    // list gives only the header.
	    return this.track.references.size() * 2 + 1;
	}
	
	
	public String getItem(int position) {return null;}
	public long getItemId(int position) {return position;}

	/**
	 * Type 0 is the web header and type 1 a text row, so recycled views reach getView with the
	 * matching holder in their tag.
	 */
	@Override public int getItemViewType(int position)
	{
	    if(position == 0) return 0;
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
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(position == 0)
		{
            TrackWebHolder viewHolder; 
            
            if (convertView == null) 
            {
                WebRow row = new WebRow(this.context);
                
                convertView = row;
                                    
                viewHolder = new TrackWebHolder();
                
                viewHolder.webView = row.getWebView();

                convertView.setTag(viewHolder); 
            }
            else
            {
                viewHolder = (TrackWebHolder) convertView.getTag();
            }

            String html = "<html><head><meta charset=\"UTF-8\"/></head><body link=\"white\" style=\"background-color: black; color: white;\" >";
            
            // Each field is HTML-encoded, and a null field shows as the text null.
            html += "<div style=\"width: 100%\">" + escapeHtml(this.track.name) + "<br>&nbsp;<br>" + escapeHtml(this.track.groupName) + "<br>&nbsp;<br>" + escapeHtml(this.track.age) + "</div>";
            
            html += "</body></html>";
        
            // Logs the whole generated page at verbose level each time the header is drawn.
            Log.v("smma", "GPA html:" + html);
            
            viewHolder.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        
    	}
    	else
    	{
            TrackRowHolder viewHolder; 
            if (convertView == null) 
            {
                TextImageRow row = new TextImageRow(this.context);
                
                convertView = row;
                                    
                viewHolder = new TrackRowHolder();
                
                viewHolder.textView = row.getTextView();
                viewHolder.imageView = row.getImageView();

                convertView.setTag(viewHolder); 
            }
            else
                viewHolder = (TrackRowHolder) convertView.getTag();

            // Each reference takes two rows: product code, then the reference text
    		int idx = position - 1;
    		// (idx - idx % 2) / 2 picks the reference, and the parity of idx picks which of its
    		// two rows to show. Example: position 4 gives idx 3, which selects reference 1 and,
    		// being odd, shows that reference's text.
    		GeologyController.ObjectReference reference = this.track.references.get((idx - (idx % 2)) / 2);
    		// Cleared first because a recycled row may still hold the arrow from another
    		// reference's text row.
    		viewHolder.imageView.setImageBitmap(null);
    		if((idx % 2) == 0)
    			viewHolder.textView.setText(reference.productCode);
    		else
    		{
    			// Reference text may wrap over up to four lines.
    			viewHolder.textView.setSingleLine(false);
    			viewHolder.textView.setMaxLines(4);
                viewHolder.textView.setText("\t" + reference.reference);

                // The arrow is shown only for references whose hasUrl returns true.
                if (reference.hasUrl())
                    viewHolder.imageView.setImageBitmap(resources.loadIcon("rightarrow"));
    		}
						
    	}
    	
		return convertView;
	}
	
	private static String escapeHtml(Object value)
	{
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	public static class TrackWebHolder 
    {
        public WebView webView; 
    }

	public static class TrackRowHolder 
	{
        public TextView textView; 
        public ImageView imageView; 
    }

}
