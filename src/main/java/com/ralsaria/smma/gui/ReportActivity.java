/*
 * Builds a map-problem report as an email. A fixed list offers a name field, four report-type
 * radio rows, an email row and a preview of a saved map image. The name comes back from
 * `TextFieldActivity` through `onActivityResult`, and the type is chosen by tapping rows 1 to 4.
 * The email row gathers these with the map controller's last location and view center, attaches
 * the image file, and opens the system chooser.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ralsaria.smma.gui.elements.TextFieldActivity;

import java.io.File;

import app.map3d.MapController;
import app.resources.AssetController;
import app.ui3.IconTextIconRow;
import app.ui3.ImageRow;
import app.ui3.RadioRow;
import app.ui3.TitleContentRow;
import app.util.FileUtils;

public class ReportActivity extends ListActivity {

	public String name;
	/**
	 * Holds the selected row index, from 1 to 4, and defaults to 4. It drives both the radio
	 * checks and the report-type label in the email.
	 */
	public int reportType;
	private ReportListAdapter adapter;
	File reportImage;
	
	public String getName(){
		return name;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(resultCode>=10){
			// call the parent activity
			setResult(resultCode,data);
			finish();
		}
		
		if(resultCode==2){
			String identifier = data.getStringExtra("resultIdentifier");
			if(identifier==null){
				Log.v("bwma","ReportActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!");
				return;
			}
		
			if(identifier.equals("com.ralsaria.bwma.emailnameidentifier")){
				name = (String) data.getStringExtra("text");
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		name = "Kein Name";
		reportType = 4;
		
		adapter = new ReportListAdapter(this);

		
		setTitle(AssetController.initialize(this).getString("Report"));
		
		// The file name is appended without a separator, so the image sits inside the storage
		// directory only when the stored path ends with one.
		reportImage = new File(FileUtils.getStoragePath() + "report.png");
		
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		 // Rows 1 to 4 are the report types. Selecting one re-renders the list so that only its
		 // radio is checked.
		 if (position > 0 && position < 5) {
			 reportType = position;
			 adapter.notifyDataSetChanged();
		 }
		
		if (position == 0) {
			
			Intent myIntent = new Intent(this, TextFieldActivity.class);
			myIntent.putExtra("resultIdentifier", "com.ralsaria.bwma.emailnameidentifier");
			myIntent.putExtra("text",getName());
			myIntent.putExtra("title", AssetController.getInstance().getString("Ihr Name"));
			startActivityForResult(myIntent,1);
			
			return;
		}
		
		// Row 5 writes the email body from the type label, the name and the map controller's
		// positions.
		if(position==5)
		{
			
			MapController mapController = Map3DActivity.getController();
			
			String text = "[bwmapmobile]\n[Meldungstyp]:" + adapter.getLabel(reportType) + "\n[Beschreibung]: \n\nBitte hier eine Beschreibung ergänzen und bei Bedarf Anhänge hinzufügen.\n\n[Name]: " + name + "\n[GPS-Koordinaten]: ";

			// If there is no location fix yet, the body states this instead of coordinates.
			if (mapController.lastLocation == null)
				text += "unbestimmt";
			else
				text += mapController.lastLocation.x + ";" + mapController.lastLocation.y;

			text += "\n";
			text += "[Koordinaten Bildmitte]: " + mapController.centerPos.x + ";" + mapController.centerPos.y + "\n";

			
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"report@mapservice.example"});
			emailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, "Problem an Kartenstelle melden");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

			// Attaches `report.png` through a `FileProvider` content URI. The read-permission flag
			// below lets the receiving mail app open it.
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,"com.ralsaria.bwma.provider", reportImage));

			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(Intent.createChooser(emailIntent, "E-Mail versenden..."));
		
			
		}

	}

	class ReportListAdapter extends BaseAdapter {

		private ReportActivity activity;
		private AssetController strings;

		public class ReportRowHolder {
			public ImageView icon, arrow, image;
			public TextView title, titleText , contentText;
			public RadioButton radio;
		}

		/**
		 * The rows are fixed: 0 is the name, 1 to 4 are the report types, 5 is the email action
		 * and 6 is the map image. These strings are keys resolved through `AssetController`.
		 */
		private String [] labels = {"Ihr Name (optional)", "Bezeichnung ist falsch", "Objekt fehlt", "Objekt existiert nicht mehr","Sonstiges", "E-Mail erstellen", "Karte"};
		private String [] iconNames = {"", "IconMapmaterial" , "IconMapmaterial", "IconMapmaterial", "IconMapmaterial" , "IconEmail", "WebRow"};
		
		public String getLabel(int index){
			return strings.getString(labels[index]);
		}
		
		public Bitmap getIconBitmap(int index){
			
			return strings.loadIcon(iconNames[index]);

		}
		
		public Bitmap getArrowBitmap(int index){
		
			return strings.loadIcon("rightarrow");
		}
		
		public Bitmap getMapBitmap(){
			
			if(reportImage.exists()){
				return BitmapFactory.decodeFile(reportImage.getAbsolutePath() , null);
			}
			
			return null;
		}

		public ReportListAdapter(ReportActivity act) {
			activity = act;
			strings = AssetController.initialize(activity);
		}

		public int getCount() {
			return labels.length;
		}

		public String getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * `getItemViewType` only produces types 0 to 3, which lie within this count.
		 */
		public int getViewTypeCount() {
			return 20;
		}

		/**
		 * Name row 0 is type 1, email row 5 is type 2 and image row 6 is type 3. The radio rows 1
		 * to 4 share type 0.
		 */
		public int getItemViewType(int i) {
			
			if (i == 0)
					return 1;
			else if (i==5)
					return 2;
			else if (i==6)
					return 3;
			else
					return 0;

		}


		public View getView(int i, View view, ViewGroup viewgroup) {

			ReportRowHolder holder;

			// A new view fills only the holder fields of its own layout. Recycling by type keeps
			// each reused holder matched to its row.
			if(view == null){

				int type = getItemViewType(i);
				
				if (type == 1){ 
					TitleContentRow row = new TitleContentRow(activity);
					view = row;

					holder = new ReportRowHolder();
					
					holder.titleText = row.getTitleText();
					holder.contentText = row.getContentText();
					holder.arrow = row.getImageView();

					view.setTag(holder);
					
				}
				else if(type == 2){
					IconTextIconRow row = new IconTextIconRow(activity);
					view =row;
					holder = new ReportRowHolder();
					holder.title = row.getTextView0();
					holder.icon = row.getImageView0();
					holder.arrow = row.getImageView1();
					view.setTag(holder);
					
				}
				else if(type==3){
					ImageRow row = new ImageRow(activity);
					view = row;
					holder = new ReportRowHolder();
					holder.image = row.getImageView();
					
					view.setTag(holder);
				}
				else{
					RadioRow row = new RadioRow(activity);

					view= row;
					holder = new ReportRowHolder();

					holder.title = row.getTextView();
					holder.radio = row.getRadioButton();
					view.setTag(holder);
					
					view.setEnabled(true);
					
					// The radio is not clickable, so the tap reaches the list row and
					// `onListItemClick` updates `reportType`.
					holder.radio.setFocusable(false);
					holder.radio.setClickable(false);
					
				}

			} else {
				holder = (ReportRowHolder) view.getTag();
			}
			
			
			// Row 0 and the image row have no `title` view in their holder, so they are skipped
			// here.
			if (i > 0 && i != 6)
				holder.title.setText(getLabel(i));
			
			if(i==5){

				holder.arrow.setImageBitmap(getArrowBitmap(i));

				holder.icon.setImageBitmap(getIconBitmap(i));

			}
			
			if(i==0){
				holder.titleText.setText(getLabel(i));
				holder.contentText.setText(activity.getName());
				holder.arrow.setImageBitmap(getArrowBitmap(i));
			}

			
			if(i > 0 && i < 5){
				holder.radio.setChecked(i==reportType);
		
			}
			
			if (i == 6){
				holder.image.setImageBitmap(getMapBitmap());
			}
	
			return view;
		}

	}
}
