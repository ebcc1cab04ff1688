/*
 * Reads waypoints from the DatabaseHelper's waypoint table and copies them into a TrackDatabase.
 * Each waypoint's grid x and y are converted to latitude and longitude through TrackPoint. A null
 * name becomes an empty string, and timestamps stored in seconds become milliseconds.
 */
package app.map2;

import android.database.Cursor;
import android.graphics.PointF;
import android.util.Log;

import app.db.TrackDatabase;
import app.db.Waypoint;
import app.map3d.TrackPoint;
import app.util.DatabaseHelper;

public class WaypointController {

    public static Cursor getWaypointsCursor(TrackDatabase db) {
        return db.queryWaypoints();
    }

    public static Cursor queryWaypoints(DatabaseHelper smmaDB) {
        return smmaDB.query("SELECT x, y, imageName, name, _id, timestamp FROM waypoint ORDER BY name COLLATE NOCASE ASC");
    }

    public static void migrateWaypoints(TrackDatabase migrateDB, DatabaseHelper smmaDB) {
        Cursor c = queryWaypoints(smmaDB);
        if (c != null) {
            c.getCount();
            c.moveToFirst();
            // Each row is wrapped in its own try block, so a failing waypoint is logged and
            // skipped without stopping the loop.
            do {
                try {
                    int x = (int) c.getLong(c.getColumnIndex("x"));
                    int y = (int) c.getLong(c.getColumnIndex("y"));
                    String name = c.getString(c.getColumnIndex("name"));
                    if (name == null) {
                        name = "";
                    }
                    // Stored seconds are turned into milliseconds; for example, 1600 becomes
                    // 1600000.
                    long timestamp = c.getLong(c.getColumnIndex("timestamp")) * 1000;

                    TrackPoint point = new TrackPoint(x, y);
                    point.calculateLatLon();

                    Waypoint waypoint = new Waypoint();
                    PointF coor = new PointF((float) point.longitude, (float) point.latitude);
                    waypoint.setCoor(coor);
                    waypoint.setName(name);
                    waypoint.setTimestamp(timestamp);
                    migrateDB.insertWaypoint(waypoint);
                } catch (Exception e) {
                    Log.e("bwma", "Exception while migrating waypoints: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            } while (c.moveToNext());
            c.close();
        }
    }
}
