/*
 * Supplies the 16 rows of the geology menu: section headers at positions 0, 3, 5, 12 and 14, drawn
 * as TextRow, and toggle items at the other positions, drawn as CheckRowLayout with an icon, label
 * and check box. Labels come from AssetController strings keyed by menuKeys, and icons come from
 * menuDocuments at the same index. Each check box shows and flips state in the shared
 * GeologyController (map overlay, glacier layer or one geology bit), then refreshes the whole list
 * so every visible row re-reads that state. The header positions are hard-coded in three places
 * here and in GeologyActivity's switch, so any change to the arrays must update all of them.
 */
package com.ralsaria.smma.geology;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.AssetController;
import app.ui3.CheckRowLayout;
import app.ui3.TextRow;


/**
 * This class implements the menu adapters for the geology list items.
 */
class GeologyMenuAdapter extends BaseAdapter
{
	// vars ===============================================================
	
	private GeologyActivity activity;
	/**
	 * Set by initialize in the constructor and used for both labels and icons.
	 */
	private AssetController resources;
	/**
	 * Index is the list position. The header keys sit at 0, 3, 5, 12 and 14.
	 */
	private String[] menuKeys = new String[]
	{
			"GeologyKarten",
			"MenuGeologischeKarte500000",
			"MenuLetzteiszeitlichesMaximum",
			"GeologyWanderwege",
			"MenuGeologischeWanderwege",
			"GeologyPOIs",
			"MenuGeoSites",
			"MenuSteineAnHistBauwerken",
			"MenuRohstoffeSteinbruch",
			"MenuRohstoffeKiesgrube",
			"MenuRohstoffeBergbau",
			"MenuRohstoffeIndustrie",
			"GeologyPanoramas",
			"MenuGeologischePanoramen",
			"GeologyProfiles",
			"MenuGeologischeProfile"
	};
	
	/**
	 * Parallel to menuKeys. It is null at every header index, so getIcon returns null there and no
	 * icon view is ever touched for a header row.
	 */
	private String[] menuDocuments = new String[]
	{
			null,
			"1-GeologischeKarte",
			"6-LetzteiszeitlichesMaximum",
			null,
			"2-GeologischeWanderwege",
			null,
			"3-Geosites",
			"4-SteineAnHistBauwerken",
			"5-1-Steinbrueche",
			"5-2-GroessereKiesgruben",
			"5-3-HistorischerBergbau",
			"5-4-Industriestandorte",
			null,
			"7-GeologischePanoramen",
			null,
			"8-GeologischeProfile"
	};
	/**
	 * Points to this adapter so the anonymous click listeners can call notifyDataSetChanged,
	 * because inside a listener "this" refers to the listener.
	 */
	private GeologyMenuAdapter adapter;
	
	/**
	 * Cached in the row's tag so rebinding skips view lookups. icon and checkBox stay null for
	 * header rows.
	 */
	public static class ViewHolder
	{
		public ImageView icon;
		public TextView label;
		public CheckBox checkBox;
	}


	// public =====================================
	
	
	public GeologyMenuAdapter(GeologyActivity activity)
	{
		super();
		this.activity = activity;
		this.resources = AssetController.initialize(activity);
		this.adapter = this;
	}
	
	
	/**
	 * Returns null for header positions, whose document entry is null.
	 */
	public Bitmap getIcon(int position)
	{
		String iconName = menuDocuments[position];
		if (iconName != null)
		{
			return resources.loadIcon(iconName);
		}
		else
		{
			return null;
		}
	}

	
	/**
	 * Always returns null. Row content is read through getTitle and getIcon instead.
	 */
	@Override
	public String getItem(int position)
	{
		return null;
	}

	
	public String getTitle(int position)
	{
		return resources.getString(menuKeys[position]);
	}

	
	
	@Override
	public int getCount()
	{
		// Always 16, the length of menuKeys, which must match the length of menuDocuments.
		return menuKeys.length;
	}

	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	
	/**
	 * Type values returned by getItemViewType must stay below this count. Only 0 and 1 are used.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	
	/**
	 * Headers are type 0 and items are type 1. Because the list reuses a convertView only for a
	 * row of the same type, getView's cast holder always matches the row kind, so an item row
	 * never receives a TextRow whose checkBox is null.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if (position != 0 && position != 3 && position != 5 && position != 12 && position != 14)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}


	/**
	 * False, so the list does not match rows by id across data changes.
	 */
	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	
	/**
	 * Gets a view from an array position.
	 * The method differentiates between a section header row and item.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			// This header test must stay identical to the one in getItemViewType and the one
			// further down.
			if (position != 0 && position != 3 && position != 5 && position != 12 && position != 14)
			{
				// Generic row for a non-section menu item...
				CheckRowLayout checkRow = new CheckRowLayout(activity);
				convertView = checkRow;
				
				holder = new ViewHolder();
				holder.label = checkRow.getTextView0();
				holder.icon = checkRow.getImageView0(); 
				holder.checkBox = checkRow.getCheckBox0();
			}
			else
			{
				// Special case for a label header
				TextRow textRow = new TextRow(activity);
				convertView = textRow;
				
				holder = new ViewHolder();
				holder.label = textRow.getTextView();
			}
			
			// Insert a ViewHolder for faster access...
			convertView.setTag(holder);
		}
		else
		{
			// Use existing ViewHolder
			holder = (ViewHolder) convertView.getTag();
		}

		// The holder is build - now do the real stuff...
		holder.label.setText(getTitle(position));
		// Headers have null documents, so setImageBitmap runs only for item rows, where
		// holder.icon is set.
		Bitmap iconBitmap = getIcon(position);
		if (iconBitmap != null)
		{
			holder.icon.setImageBitmap(iconBitmap);
		}
		
		// Now set up the check box of the item
		GeologyController geology = GeologyController.getInstance();
		// Listeners are replaced on every bind, so a recycled row never keeps the listener of its
		// previous position.
		if (position != 0 && position != 3 && position != 5 && position != 12 && position != 14)
		{
			// Setup a click listener based on the current line position
			if (position == 1)
			{
				// Row 1 turns the glacier alpha to zero before toggling the overlay, and row 2
				// turns the overlay off before toggling the glacier. As a result, switching one on
				// always switches the other off.
				holder.checkBox.setChecked(geology.isMapOverlayEnabled());
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.setGlacierAlpha(0.0f);
						geology.toggleMapOverlay();
						// Redraws all rows so the other check box shows the state this click just
						// changed.
						adapter.notifyDataSetChanged();
					}
				});

			}
			else if (position == 2)
			{
				holder.checkBox.setChecked(geology.isGlacierVisible());
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.setMapOverlayEnabled(false);
						geology.toggleGlacierAlpha();						
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 4)
			{
				// Layer rows 4, 6, 7, 8, 9, 10, 11, 13 and 15 each own one power-of-two bit, from
				// 1 up to 256. These are the same bits GeologySearchActivity sets by result type,
				// for example bit 8 for quarry results of type 51xx.
				holder.checkBox.setChecked(geology.hasGeologyBit(1));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(1);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 6)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(2));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(2);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 7)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(4));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(4);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 8)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(8));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(8);						
						adapter.notifyDataSetChanged();
					}
				});
			}
			else if (position == 9)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(16));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(16);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 10)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(32));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(32);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 11)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(64));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(64);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 13)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(128));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(128);
						adapter.notifyDataSetChanged();
					}
				});								
			}
			else if (position == 15)
			{
				holder.checkBox.setChecked(geology.hasGeologyBit(256));
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GeologyController geology = GeologyController.getInstance();
						geology.toggleGeologyBits(256);						
						adapter.notifyDataSetChanged();
					}
				});								
			}
		}
		else
		{
			// Disable the row since it is a header...
			convertView.setEnabled(false);
		}		
		 
		return convertView;
	}

}
