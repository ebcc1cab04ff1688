package search;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.map.MapObjects;
import app.map2.MapOverlayPrefs;
import app.ui3.LargeTextRow;

/**
 * List of the routes in bw_freizeit.db whose name contains the search string, for the line type
 * selected in the preferences (MapObjects.searchRoutes). Each item is the cursor row (_id, name).
 */
public class RouteCursorAdapter extends ListView {

	private final Activity activity;
	private String searchString = "";

	public RouteCursorAdapter(Activity activity) {
		super(activity);
		this.activity = activity;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1.0f;
		setLayoutParams(lp);
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
		reload();
	}

	/** Runs the search again; without the bw_freizeit.db overlay the list stays as it is. */
	public void reload() {
		MapObjects mapObjects = MapObjects.Companion.getInstances().get("bw_freizeit.db");
		if (mapObjects == null) {
			return;
		}
		SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		Cursor cursor = mapObjects.searchRoutes(searchString, MapOverlayPrefs.getSelectedLineType(preferences));
		if (getAdapter() == null) {
			setAdapter(new CursorAdapter(activity, cursor, false) {
				@Override
				public View newView(Context context, Cursor c, ViewGroup parent) {
					return new LargeTextRow(context);
				}

				@Override
				public void bindView(View view, Context context, Cursor c) {
					((LargeTextRow) view).getTextView().setText(c.getString(c.getColumnIndex("name")));
				}
			});
		} else {
			((CursorAdapter) getAdapter()).changeCursor(cursor);
		}
	}

	public Cursor getCursorAt(int position) {
		return (Cursor) getAdapter().getItem(position);
	}
}
