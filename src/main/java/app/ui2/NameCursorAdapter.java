/*
 * Renders rows of a place-name cursor as TextRow lines of the form name (kanton, type text). When
 * the map controller knows a last location, a distance is appended.
 */
package app.ui2;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.map3d.MapController;
import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.ui3.TextRow;

class NameCursorAdapter extends CursorAdapter{

	public NameCursorAdapter(Context context, Cursor c) {
		// Passing true makes the adapter requery automatically when the cursor's content changes.
		super(context, c, true);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		TrackPoint point0 = new TrackPoint(
			 		cursor.getInt(cursor.getColumnIndex("x")),
					cursor.getInt(cursor.getColumnIndex("y")));
		
		String info = "";
		TrackPoint lastLocation = MapController.getInstance(null).getLastLocation();
		
		// With no last location the distance suffix stays empty, so only the name part is shown.
		if (lastLocation != null) info = " " + point0.formatDistance(lastLocation, 1);

		TextRow row = (TextRow) view;
		
		// Indexes follow the SELECT column order used by NamesListView: 3 is typecode, 4 is name
		// and 5 is kanton.
		row.getTextView().setText(
				cursor.getString(4)+ 
				" ("+cursor.getString(5)+", "+
				AssetController.getInstance().getString(cursor.getString(3))+
				")" + info);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		TextRow row = new TextRow(context);
		bindView(row, context, cursor);
		return row;
	}
}
