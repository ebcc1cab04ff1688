/*
 * A full-size list view that searches a point-of-interest database and shows the matches through
 * PoiCursorAdapter. The constructor opens the database through GeologyController. search reopens
 * it when needed, runs a query joining pois with two codetable rows in the current language, and
 * installs the resulting cursor. The get...At methods read columns of the row at a list position,
 * so they need a prior search to have set the adapter.
 */
package app.geology.ui;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.util.DatabaseHelper;
import com.ralsaria.smma.geology.GeologyController;

public class GeologyListView extends ListView {

    private Activity activity;

    private DatabaseHelper database;
    private PoiCursorAdapter cursorAdapter;

    public GeologyListView(Activity ac) {
        super(ac);

        activity = ac;

        // Fills the parent in both directions, and weight 1 takes the leftover space in a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 1;
        setLayoutParams(params);

        openDatabase();
    }

    private void openDatabase(){
        closeResources(); // close cursor and database

        // Resetting to null first means a failed open leaves database null, which search checks
        // for.
        database = null;

        // open database
        try {
            database = GeologyController.getInstance().getPoiDatabase(activity);
        } catch (Exception e) {
            Log.v("smma", "NamesList error in constructor " + e.getMessage());
        }
    }

    public void closeResources(){
        // Each close has its own try, so a failure on the cursor still lets the database close.
        if (cursorAdapter != null) { // close old cursor
            try {
                cursorAdapter.getCursor().close();
            } catch (Exception e) {
                Log.v("smma", "NamesListView Exception while trying to close cursor: " + e.getMessage());
            }
        }
        if (database != null) { // close old dbController
            try {
                database.close();
            } catch (Exception e) {
                Log.v("smma", "NamesListView Exception while trying to close dbController: " + e.getMessage());
            }
        }
    }

    /**
     * Column indices follow the select list: 0 typ, 1 name, 2 x, 3 y, 4 localized name, 5 gmdCode,
     * 6 origID, 7 url, 8 foto_url, 9 _id.
     */
    public TrackPoint getLocationAt(int position){
        Cursor c = (android.database.Cursor) cursorAdapter.getItem(position);
        return new TrackPoint(c.getInt(2), c.getInt(3));
    }


    public int getOriginalIdAt(int position){
        Cursor c = (android.database.Cursor) cursorAdapter.getItem(position);
        return c.getInt(6);
    }
    public String[] getLinksAt(int position){
        Cursor c = (android.database.Cursor) cursorAdapter.getItem(position);
        return new String[]{c.getString(7), c.getString(8)};
    }
    public int getTypeAt(int position){
        Cursor cursor = (android.database.Cursor) cursorAdapter.getItem(position);
        return cursor.getInt(0);
    }

    public void search(String patternTmp, boolean fullSearch){

        if (cursorAdapter == null || database == null){
            openDatabase();
        }
        if (database == null){ // openDatabase gave an error?
            Log.v("smma", "GeologyListView dbController null, return!");
            return;
        }

        // Patterns shorter than three characters leave the current results unchanged.
        if (patternTmp.length() < 3){ return; }
        // Single quotes are stripped because the pattern is placed inside a quoted SQL literal,
        // where a quote would end the string.
        patternTmp = patternTmp.replace("'", "");

        int limit = 40;

        String lang = AssetController.getInstance().getString("lang");

        // Repeated % act as one wildcard, so each test is a substring match on the poi name, its
        // name code text (attribute 6) or its group code text (attribute 1). origID is aliased as
        // _id because CursorAdapter requires that column. At most 40 rows come back.
        android.database.Cursor pois = database.query(
                "select p.typ, p.name, p.x, p.y, "
                        + "c."+lang+", "
                        + "p.gmdCode, "
                        + "p.origID, "
                        + "p.url, "
                        + "p.foto_url, "
                        + "p.origID as _id "
                        + "from pois p, codetable c, codetable c1 "
                        + "where (p.name like '%%%"+ patternTmp + "%%' or c."+lang+" like '%%%"+ patternTmp + "%%' or c1."+lang+" like '%%%"+ patternTmp + "%%') "
                        + "and p.nameCode=c.code and c.attribute=6 "
                        + "and p.groupCode=c1.code and c1.attribute=1 "
                        + "limit " + limit
        );

        // The first search creates the adapter. Later searches swap cursors with changeCursor,
        // which closes the old one.
        if (getAdapter() == null) {
            setAdapter(cursorAdapter = new PoiCursorAdapter(activity, pois));
        } else {
            cursorAdapter.changeCursor(pois);
        }
    }

}
