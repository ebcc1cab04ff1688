/*
 * Supplies a list of selectable waypoint icons from a fixed table of icon names, where a list
 * position is also an index into that table. getView reuses rows through a ViewHolder stored in
 * each row's tag. It sets each row's bitmap through loadIcon, which uses one AssetController
 * loader for index 0 and another for every other index. getIconName maps a chosen position back to
 * its name for callers.
 */
package com.ralsaria.smma.gui.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.resources.AssetController;
import app.ui3.IconTextIconRow;

class IconAdapter extends BaseAdapter
{
	private Context context;
	
	private AssetController imageLoader;
	
	/**
	 * Kept in the row's tag so a recycled row can reach its image view without looking it up
	 * again.
	 */
	public static class ViewHolder
	{
		public ImageView icon;    // The icon image view.
	}
			  
	/**
	 * Order matters: a position in the list, its item id and its index here are the same number.
	 * Only index 0 goes through loadIcon rather than loadSwisstopoIcon.
	 */
	private String iconNames[] =
	{
		"IconRedpin",
		"1st_aid",
		"airport",
		"amuse_pk",
		"anchor",
		"badge",
		"ball",
		"beach",
		"bell",
		"bike_trail",
		"boat_ramp",
		"boating",
		"bowling",
		"box",
		"bridge",
		"building",
		"camp",
		"car_rental",
		"car_repair",
		"car",
		"cemetery",
		"church",
		"circle_x",
		"civil",
		"cros_square",
		"crossing",
		"dam",
		"danger",
		"deer",
		"dive1",
		"dive2",
		"dollar",
		"dot",
		"drinking_wtr",
		"faces",
		"fastfood",
		"fil_circle",
		"firp",
		"fish",
		"fitness",
		"fonh",
		"forest",
		"fuel",
		"gas_plus",
		"geocache_fnd",
		"geocache",
		"glider",
		"golf",
		"heliport",
		"house",
		"info",
		"knife",
		"lodging",
		"lrg_cty",
		"med_cty",
		"military",
		"mine",
		"mob",
		"movie",
		"museum",
		"parachute",
		"park",
		"parking",
		"pharmacy",
		"phone",
		"picnic",
		"pizza",
		"point",
		"post_ofc",
		"restrooms",
		"rv_park",
		"scenic",
		"school",
		"short_tower",
		"showers",
		"shpng_cart",
		"skiing",
		"skull",
		"sml_cty",
		"square",
		"squarefilled",
		"stadium",
		"store",
		"summit",
		"swimming",
		"tall_tower",
		"toll_booth",
		"trail_head",
		"trcbck",
		"truck_stop",
		"tunnel",
		"wineglass",
		"wpt_notspecified",
		"wreck",
		"yhos",
		"zoo"
	};
	
	
	public IconAdapter(Activity aContext)
	{
		context = aContext;
		// The loader from initialize is kept and used for every icon this adapter loads.
		imageLoader = AssetController.initialize(aContext);
	}
	
	public Bitmap loadIcon(int aIndex)
	{
		// The first icon is loaded differently from all the others.
		
		if (aIndex == 0)
		{
			return imageLoader.loadIcon(iconNames[aIndex]);
		}
		else
		{
		  	return imageLoader.loadSwisstopoIcon(iconNames[aIndex]);
		}
	}
	
	public String getIconName(int aIndex)
	{
		return iconNames[aIndex];
	}

	@Override
	public int getCount()
	{
		return iconNames.length;
	}

	@Override
	public String getItem(int i)
	{
		return null;
	}

	@Override
	public long getItemId(int i)
	{
		// The item id is just the position, e.g. row 5 has id 5.
		return i;
	}

	@Override
	public View getView(int aIndex, View aConvertView, ViewGroup aParent)
	{
		View rowView;
		ViewHolder rowViewHolder;
		
		// A new row is built only when the list has none to recycle; a recycled row's holder comes
		// from the tag that setTag below attached.
		if (aConvertView == null)
		{
			rowView = new IconTextIconRow(context);
			
			// Create a ViewHolder and store references to the views.

			rowViewHolder = new ViewHolder();
							
			// Remember the icon view.
			
			rowViewHolder.icon = ((IconTextIconRow)rowView).getImageView0();
					
			// Associate the ViewHolder with the view.

			rowView.setTag(rowViewHolder);
		}
		else
		{
			rowView = aConvertView;
			rowViewHolder = (ViewHolder)rowView.getTag();                                 
		}
		
		// Set the icon.
		
		rowViewHolder.icon.setImageBitmap(loadIcon(aIndex));

		return rowView;
	}

}
