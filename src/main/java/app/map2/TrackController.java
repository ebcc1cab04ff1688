/*
 * Static helpers that read and write tracks in a DatabaseHelper, using a track table for name,
 * description, line colour and size, and a trackCoors table for each track's points linked by
 * track_id. insertTrack writes the track row and then each point through insertTrackPoint inside
 * one transaction. getTrack and getTrackPoints return cursors already moved to their first row and
 * throw when none exists. Point timestamps are stored as whole seconds. migrateTracks walks every
 * track that has points, loads it as a Track and hands it to migrateTrack, which converts it into
 * the TrackDatabase format.
 */
package app.map2;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import app.db.TrackDatabase;
import app.map3d.TrackPoint;
import app.util.DatabaseHelper;

import java.util.ArrayList;

public class TrackController {

    // static methods /////////////////////////////////////////////////////////

    public static void insertTrackPoint(int trackId, TrackPoint trackPoint, DatabaseHelper smmaDB)
    {
        // The twelve placeholders are bound in column order below; nullable text columns get
        // bindNull rather than a string, since bindString does not take null.
        SQLiteStatement statement = smmaDB.compileStatement("INSERT INTO trackCoors (track_id, x, y, z, latitude, longitude, name, description, imageName, timestamp, accuracy, speed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        statement.bindLong(1, trackId);
        statement.bindLong(2, trackPoint.x);
        statement.bindLong(3, trackPoint.y);
        statement.bindDouble(4, trackPoint.z);
        statement.bindDouble(5, trackPoint.latitude);
        statement.bindDouble(6, trackPoint.longitude);
        if(trackPoint.name != null)
            statement.bindString(7, trackPoint.name);
        else
            statement.bindNull(7);
        if(trackPoint.description != null)
            statement.bindString(8, trackPoint.description);
        else
            statement.bindNull(8);
        if(trackPoint.imageName != null)
            statement.bindString(9, trackPoint.imageName);
        else
            statement.bindNull(9);
        // The timestamp is stored in seconds, truncated: getTime() of 1234567 ms gives 1234.567,
        // which the cast turns into 1234.
        if(trackPoint.timestamp != null)
            statement.bindLong(10, (int) (trackPoint.timestamp.getTime() / 1000.));
        else
            statement.bindNull(10);
        statement.bindDouble(11, trackPoint.accuracy);
        statement.bindDouble(12, trackPoint.speed);
        statement.execute();
        // Each call compiles and closes its own statement, so insertTrack compiles one statement
        // per point.
        statement.close();
    }

    /**
     * Removes only the track row; trackCoors rows with this track_id are not touched here.
     */
    public static void deleteTrack(int trackId, DatabaseHelper smmaDB)
    {
        SQLiteStatement statement = smmaDB.compileStatement("DELETE FROM track WHERE _id=?");
        statement.bindLong(1, trackId);
        statement.execute();
        statement.close();
    }

    /**
     * Ascending _id gives the points in the order they were inserted, and descending gives the
     * reverse. The returned cursor is already on its first row, and the caller must close it.
     */
    public static Cursor getTrackPoints(int trackId, DatabaseHelper smmaDB, boolean sortedByCreation)
    {
        Cursor cursor = smmaDB.query("SELECT _id, x, y, z, latitude, longitude, name, description, imageName, timestamp, accuracy, speed FROM trackCoors WHERE track_id="+trackId+" ORDER BY _id " + (sortedByCreation ? "ASC" : "DESC"));
        // An empty result is treated as an unknown track. sneakyThrow raises the checked Exception
        // even though this method declares no throws clause.
        if(cursor == null || !cursor.moveToFirst())
            throw sneakyThrow(new Exception("TrackController: tried to load trackCoors with track_id=="+trackId+" but this track_id dosn't exist in db."));
        return cursor;
    }

    // this method's query uses is a join between
    // table track and trackCoors and thus
    // only returns a track for each track row that has at least one
    // associated trackCoors row
    public static Cursor getTracksWithPoints(DatabaseHelper smmaDB)
    {
        // GROUP BY gives one row per track, and its timestamp column comes from one of that
        // track's points; SQLite does not specify which one.
        return smmaDB.query("SELECT track.name, trackCoors.timestamp, track._id FROM track JOIN trackCoors ON track._id=trackCoors.track_id GROUP BY track._id ORDER BY track.name COLLATE NOCASE ASC");
    }

    /**
     * Unlike getTrackPoints, this declares the checked Exception it throws. On success the cursor
     * sits on the track's row.
     */
    public static Cursor getTrack(int trackId, DatabaseHelper smmaDB) throws Exception
    {
        Cursor cursor = smmaDB.query("SELECT _id, name, description, lineColorAlpha, lineColorRed, lineColorGreen, lineColorBlue, lineSize FROM track WHERE _id="+trackId);
        if(cursor == null || !cursor.moveToFirst())
            throw new Exception("TrackController: tried to load track with _id=="+trackId+" but this _id dosn't exist in db.");
        return cursor;
    }

    public static int getWaypointCountForTrack(int track_id, DatabaseHelper smmaDB)
    {
        Cursor cursor = smmaDB.query("SELECT COUNT(_id)"
                                              + " FROM trackCoors"
                                              + " WHERE track_id="+track_id);
        // COUNT returns a row even when the track has no points, with a value of 0. This branch
        // covers only a null or unreadable cursor, and it also yields 0.
        if(cursor == null || !cursor.moveToFirst()) {
            Log.v("smma", "TrackController.getNumberOfWaypointsForTrack: track not found! _id="+track_id);
            if(cursor != null)
                cursor.close();
            return 0;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static int insertTrack(Track track, DatabaseHelper smmaDB)
    {
        // The id is taken before the delete and the insert, and it is both the track's _id and the
        // track_id of every inserted point.
        int next_id = smmaDB.getNextPrimaryKey("track");

        // Any stored track named Route is deleted first, so saving a new Route replaces the older
        // ones.
        if("Route".equals(track.getName()))
            smmaDB.execute("DELETE FROM track WHERE name='Route'");

        // turn on
        smmaDB.execute("BEGIN TRANSACTION");

        SQLiteStatement statement = smmaDB.compileStatement("INSERT INTO track (_id, name, description, lineColorAlpha, lineColorRed, lineColorGreen, lineColorBlue, lineSize) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        statement.bindLong(1, next_id);
        if (track.getName() != null)
            statement.bindString(2, track.getName());
        else
            statement.bindNull(2);
        if(track.getDescription() != null)
            statement.bindString(3, track.getDescription());
        else
            statement.bindNull(3);
        statement.bindLong(4, track.getLineAlpha());
        statement.bindLong(5, track.getLineRed());
        statement.bindLong(6, track.getLineGreen());
        statement.bindLong(7, track.getLineBlue());
        statement.bindLong(8, track.getLineSize());
        statement.execute();
        statement.close();

        if(track.getPoints() != null) {
            for (int i = 0; i < track.getPoints().size(); i++) {
                TrackController.insertTrackPoint(next_id, track.getPoints().get(i), smmaDB);
            }
        }

        // commit, turn off transaction
        smmaDB.execute("END TRANSACTION");
        return next_id;
    }

    /**
     * Each track is migrated in its own try block, so a track that fails to load or convert is
     * logged and the loop goes on with the next one.
     */
    public static void migrateTracks(TrackDatabase migrateDB, DatabaseHelper smmaDB) {
        Cursor cTracks = getTracksWithPoints(smmaDB);
        if (cTracks != null) {
            cTracks.getCount();
            cTracks.moveToFirst();
            do {
                try {
                    int track_id = cTracks.getInt(cTracks.getColumnIndex("_id"));
                    Track track = new Track(track_id, smmaDB);
                    migrateTrack(migrateDB, track);
                } catch (Exception e) {
                    Log.e("bwma", "Exception while migrating tracks: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            } while (cTracks.moveToNext());
            cTracks.close();
        }
    }

    public static void migrateTrack(TrackDatabase migrateDB, Track from) {
        app.db.Track to = new app.db.Track();
        to.setName(from.getName());
        // Color.argb packs the four 0–255 channels into one int; for example, alpha 255, red 255,
        // green 0 and blue 0 gives 0xFFFF0000.
        to.setColor(Color.argb(from.getLineAlpha(), from.getLineRed(), from.getLineGreen(), from.getLineBlue()));
        // A null description is replaced with an empty string on the source Track itself before it
        // is copied.
        if (from.getDescription() == null) {
            from.setDescription("");
        }
        to.setDescription(from.getDescription());
        to.setLineWidth(from.getLineSize());

        ArrayList<TrackPoint> fromPoints = from.getPoints();
        for (int k = 0; k < fromPoints.size(); k++) {
            TrackPoint point = fromPoints.get(k);

            // calculateLatLon fills latitude and longitude from the point's x and y before they
            // are read below.
            point.calculateLatLon();
            // Points without a timestamp are migrated with 0. Otherwise the millisecond value from
            // getTime() is passed on.
            long timestamp = 0;

            if (point.timestamp != null) {
                timestamp = point.timestamp.getTime();
            }

            // PointF holds longitude as x and latitude as y, narrowed from double to float. The k
            // == 0 flag marks only the first point of the track.
            PointF coor = new PointF((float) point.longitude, (float) point.latitude);
            to.addPoint(coor, point.z, k == 0, timestamp);
        }

        // insert track in new DB
        migrateDB.insertTrack(to);
    }

    // does not change the trackPoints! only the track table!
    public static void updateTrack(Track track, DatabaseHelper smmaDB)
    {
        // The track id is concatenated into the WHERE clause, and the other values are bound in
        // the order of the SET list.
        SQLiteStatement statement = smmaDB.compileStatement("UPDATE track SET name=?, description=?, lineColorAlpha=?, lineColorRed=?, lineColorGreen=?, lineColorBlue=?, lineSize=? WHERE _id="+track.getTrackId());
        if(track.getName() != null)
            statement.bindString(1, track.getName());
        else
            statement.bindNull(1);
        if(track.getDescription() != null)
            statement.bindString(2, track.getDescription());
        else
            statement.bindNull(2);
        statement.bindLong(3, track.getLineAlpha());
        statement.bindLong(4, track.getLineRed());
        statement.bindLong(5, track.getLineGreen());
        statement.bindLong(6, track.getLineBlue());
        statement.bindLong(7, track.getLineSize());
        statement.execute();
        statement.close();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
