/*
 * Lets the user pick a waypoint icon from IconAdapter's list and returns its name with the
 * caller's resultIdentifier. onCreate reads the resultIdentifier, title and current imageName
 * extras. Tapping a row sets imageName and goes through onBackPressed, the same path as the back
 * key. Backing out without a tap therefore returns the imageName passed in, or an empty string.
 */
package com.ralsaria.smma.gui.elements;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class WaypointImageNameActivity extends ListActivity
{
	private String resultIdentifier = null; // Intent identifier
	
	private String imageName = null;
	
	private IconAdapter iconAdapter = null;
	
	@Override
	public void onBackPressed()
	{
		Intent result = new Intent();
		
		result.putExtra("resultIdentifier", resultIdentifier);
		result.putExtra("imageName", imageName);
		
		// Result code 2 carries the identifier and the chosen or original image name.
		setResult(2, result);
		finish();
	}
	
	
	@Override
    public void onCreate(Bundle aSavedInstanceState)
	{
		String title;
		
        super.onCreate(aSavedInstanceState);
        
        Intent i = getIntent();
                
        resultIdentifier = i.getStringExtra("resultIdentifier");
		
		if (resultIdentifier == null)
		{
			Log.v("smma", "PoiImageNameActivity started without ActivityResultCodes.resultIdentifierKey set in the intent. Finish!");
			finish();
		}
		
		title=i.getStringExtra("title");
		
		if (title == null) title = ""; 	
		
		setTitle(title);
		
		imageName = i.getStringExtra("imageName");
		
		if (imageName == null) imageName = ""; 	
        
		iconAdapter = new IconAdapter(this);
        
        setListAdapter(iconAdapter);
    }
	
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// The position indexes the adapter's name table directly, because the rows follow that
    	// table's order.
    	imageName = iconAdapter.getIconName(position);
    	onBackPressed();
	}
}
