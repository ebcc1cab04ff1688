/*
 * Shows the top-level menu through MenuAdapter and starts one sub-activity for each row from
 * position 0 to 5, each for a result. Result codes of 10 or more from a sub-activity are passed on
 * to this activity's own caller before it finishes. This lets such a result climb through a chain
 * of menus.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.AssetController;

public class MainMenuActivity extends ListActivity
{

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Standard codes such as RESULT_OK (-1) and RESULT_CANCELED (0) are below 10 and leave the
		// menu open. A code of 12, for example, is forwarded with its data and closes this screen.
		if(resultCode >= 10)
		{
			setResult(resultCode, data);
			this.finish();
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		AssetController resources = AssetController.initialize(this);

		setTitle(resources.getString("app_name"));

		setListAdapter(new MenuAdapter(this));
	}

    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        Intent intent;
    	
        // Rows past position 5 start nothing.
        switch(position)
        {
        case 0:
        	intent = new Intent(this, ShowMenuActivity.class);
        	break;
        case 1:
        	intent = new Intent(this, SearchMenuActivity.class);
        	break;
        case 2:
        	intent = new Intent(this, NewMenuActivity.class);
        	break;
        case 3:
        	intent = new Intent(this, MapMaterialActivity.class);
        	break;
        case 4:
        	intent = new Intent(this, SettingsMenuActivity.class);
        	break;
        case 5:
        	intent = new Intent(this, AboutActivity.class);
        	break;
        default:
        	return;
        }
    	this.startActivityForResult(intent, 1);
    }

}
