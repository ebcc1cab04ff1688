/*
 * Wraps a ListView around cursor queries on the names database. The constructor opens the
 * database, and search builds a LIKE query and either installs a NameCursorAdapter or swaps its
 * cursor. getPointAt reads the x and y columns of a chosen row back into a TrackPoint. The adapter
 * and database fields are shared state, and search reopens the database when either of them is
 * null.
 */
package app.ui2;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.map3d.TrackPoint;
import app.util.DatabaseHelper;

/**
 * Shows place names found by search in the names database. Call closeResources when done to release the
 * cursor and database.
 */
public class NamesListView extends ListView {
	
		private Activity activity;
		
		private DatabaseHelper database;
		private NameCursorAdapter adapter;
		
		
		public NamesListView(Activity activity){
			
			super(activity);
			this.activity = activity;
			
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						 LinearLayout.LayoutParams.FILL_PARENT,
						 LinearLayout.LayoutParams.FILL_PARENT);
				 lp.weight = 1.0f;
				 setLayoutParams(lp);
				 
				
				openDatabase();
		}
		
		
		private void openDatabase(){
			
			// Closing first avoids leaving a previously opened cursor or database open when this
			// runs again.
			closeResources();
			database = null;
			
			try {
				database = DatabaseHelper.getNamedInstance(activity, "names.android.db.png", true, 0);
				
			} catch (Exception e) {
				Log.v("smma", "NamesList error in constructor "+e.getMessage());
			}
		}
		

		/**
		 * Closes the current cursor and the database.
		 */
		public void closeResources(){
			
			if (adapter != null) {
				try {
					adapter.getCursor().close();
				} catch (Exception e) {
					Log.v("smma", "NamesListView Exception while trying to close cursor: "+e.getMessage());
				}
			}
			
			if (database != null) {
				try {
					database.close();
				} catch (Exception e) {
					Log.v("smma", "NamesListView Exception while trying to close dbController: "+e.getMessage());
				}
			}
		}
		
		
		public TrackPoint getPointAt(int position){
			Cursor c = (Cursor) adapter.getItem(position);
			return new TrackPoint(
			 		c.getInt(c.getColumnIndex("x")),
					c.getInt(c.getColumnIndex("y")));
		}
		
		
		public void search(String searchString, boolean infix){
			
			if ((adapter == null) || (database == null)) {
				openDatabase();
			}
						
			// Single quotes are stripped because the text is placed inside a quoted SQL literal;
			// for example, l'Ile becomes lIle.
			searchString =searchString.replace("'", ""); 
			
			Cursor searchCursor;
			
			// Under three characters no LIKE search runs, and the query matches only names exactly
			// equal to 'empty'.
			if (searchString.length()<3){
				
				searchCursor = database.query(
					"SELECT x, y, h, typecode, name, kanton, z, _id from names " +
					"WHERE name='empty'");
				
			} else if (infix){
			
				// Infix mode matches the text anywhere in the name, so 'alp' finds 'Schwarzalp'.
				// The else branch matches only names that start with the text.
				searchCursor = database.query(
					"SELECT x, y, h, typecode, name, kanton, z, _id from names " +
					"WHERE name LIKE '%"+searchString+"%' " +
					"ORDER BY name, kanton");
				
			}else{
				
				searchCursor = database.query(
						"SELECT x, y, h, typecode, name, kanton, z, _id from names " +
						"WHERE name LIKE '"+searchString+"%' " +
						"ORDER BY name, kanton");
			}
			
			if (getAdapter()==null){
				 adapter = new NameCursorAdapter(activity, searchCursor);
				 setAdapter(adapter);
				 
			} else {
				// changeCursor closes the previous cursor, so repeated searches don't leave
				// earlier cursors open.
				adapter.changeCursor(searchCursor);
			}
		}
		
	}
