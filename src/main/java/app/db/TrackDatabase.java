/*
 * Keeps one process-wide SQLiteDatabase in a static field and maps Waypoint, Track and TrackPoint
 * objects to and from the three tables of maps.db. init must run before any other call, because
 * getDatabase throws while the field is unset, and a later init keeps the first handle. A track is
 * stored as one Track row plus Trackpoint rows keyed by trackid. Reading a track therefore also
 * loads its points in _id order, and deleting removes the points before the row. updateTrack is a
 * delete followed by a reinsert, so the track comes back with a new id.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;

import app.map.LogKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class TrackDatabase {
    /**
     * The single instance, created in the static block; insertTrack and getTrack call back through
     * it.
     */
    public static final TrackDatabase instance;
    /**
     * Shared handle set by init or setDatabase; it stays null until then, which is what
     * isInitialized tests.
     */
    public static SQLiteDatabase database;

    private TrackDatabase() {
    }

    // Orders by name, with umlauts and ß placed after their base letters
    public final Cursor queryTracks() {
        SQLiteDatabase db = this.getDatabase();
        // The computed ordername column is returned alongside every Track column. Example: 'öl'
        // becomes 'ozzl', so it sorts after 'ozean' ('e' < 'z') and before any name starting with
        // 'p'.
        String sql = "SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM Track ORDER BY ordername";
        Cursor cursor = db.rawQuery(sql, null);
        Intrinsics.checkNotNullExpressionValue(cursor, "db.rawQuery(\"SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(${TrackEntry.COLUMN_NAME_NAME}), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM ${TrackEntry.TABLE_NAME} ORDER BY ordername\", null)");
        return cursor;
    }

    // Orders by name, with umlauts and ß placed after their base letters
    public final Cursor queryWaypoints() {
        SQLiteDatabase db = this.getDatabase();
        // Uses the same ordering rule as queryTracks; getAllWaypoints takes its list order from
        // this cursor.
        String sql = "SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM Waypoint ORDER BY ordername";
        Cursor cursor = db.rawQuery(sql, null);
        Intrinsics.checkNotNullExpressionValue(cursor, "db.rawQuery(\"SELECT *, (REPLACE(REPLACE(REPLACE(REPLACE(LOWER(${WaypointEntry.COLUMN_NAME_NAME}), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername FROM ${WaypointEntry.TABLE_NAME} ORDER BY ordername\", null)");
        return cursor;
    }

    public final boolean isInitialized() {
        return database != null;
    }

    /**
     * Throws UninitializedPropertyAccessException naming db when init has not run, so every query
     * and write in this class needs init first.
     */
    public final SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db == null) {
            Intrinsics.throwUninitializedPropertyAccessException("db");
        }

        return db;
    }

    public final void setDatabase(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "<set-?>");
        database = db;
    }

    /**
     * Opens the database only once; later calls with any context leave the first handle in place.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!this.isInitialized()) {
            // getWritableDatabase runs MapsDbHelper.onCreate when maps.db does not yet exist, so
            // the tables are present before any query.
            SQLiteDatabase writableDatabase = (new MapsDbHelper(context)).getWritableDatabase();
            Intrinsics.checkNotNullExpressionValue(writableDatabase, "MapsDbHelper(context).writableDatabase");
            this.setDatabase(writableDatabase);
        }

    }

    /**
     * Stores the point's y as lat and x as lon, the same split that getAllWaypoints and
     * getWaypoint reverse when they build PointF(lon, lat). Returns the new row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    public final long insertWaypoint(Waypoint waypoint) {
        Intrinsics.checkNotNullParameter(waypoint, "waypoint");
        ContentValues values = new ContentValues();
        values.put("lat", waypoint.getCoor().y);
        values.put("lon", waypoint.getCoor().x);
        values.put("elevation", waypoint.getElevation());
        values.put("name", waypoint.getName());
        values.put("timestamp", waypoint.getTimestamp());
        values.put("lastchange", waypoint.getLastChange());
        values.put("serverid", waypoint.getServerId());
        values.put("description", waypoint.getDescription());
        long newRowId = this.getDatabase().insert("Waypoint", null, values);
        // The id is written back only on success, so after a failed insert the waypoint keeps its
        // previous id.
        if (newRowId != -1) {
            waypoint.setPointId((int)newRowId);
        }

        return newRowId;
    }

    /**
     * Matches the row by the waypoint's id and overwrites every data column. Returns the number of
     * rows changed, which is 0 when no row has that id.
     */
    public final int updateWaypoint(Waypoint waypoint) {
        Intrinsics.checkNotNullParameter(waypoint, "waypoint");
        ContentValues values = new ContentValues();
        values.put("lat", waypoint.getCoor().y);
        values.put("lon", waypoint.getCoor().x);
        values.put("elevation", waypoint.getElevation());
        values.put("name", waypoint.getName());
        values.put("timestamp", waypoint.getTimestamp());
        values.put("lastchange", waypoint.getLastChange());
        values.put("serverid", waypoint.getServerId());
        values.put("description", waypoint.getDescription());
        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(waypoint.getPointId())};
        int rowsUpdated = this.getDatabase().update("Waypoint", values, selection, selectionArgs);
        return rowsUpdated;
    }

    /**
     * Rows arrive in ordername order from queryWaypoints, and the cursor is closed once the loop
     * has read them all.
     */
    public final List<Waypoint> getAllWaypoints() {
        Cursor cursor = this.queryWaypoints();
        List<Waypoint> waypoints = new ArrayList<>();

        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            float lon = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"));
            float lat = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"));
            float elevation = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            long lastChange = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"));
            int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
            String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            // x holds longitude and y holds latitude, mirroring insertWaypoint.
            PointF location = new PointF(lon, lat);
            waypoints.add(new Waypoint(id, location, elevation, name, timestamp, description, serverId, lastChange));
        }
        cursor.close();

        return waypoints;
    }

    /**
     * Deletes by id only; when no row matches, nothing is removed and no count is reported.
     */
    public final void deleteWaypoint(Waypoint waypoint) {
        Intrinsics.checkNotNullParameter(waypoint, "waypoint");
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(waypoint.getPointId())};
        this.getDatabase().delete("Waypoint", selection, selectionArgs);
    }

    /**
     * The ARGB colour is split into four channel columns, which getTrack and getAllTracks
     * reassemble with Color.argb. The new row id is set on the track, and each of its points is
     * then inserted under that id, one insert per point.
     */
    public final long insertTrack(Track track) {
        Intrinsics.checkNotNullParameter(track, "track");
        ContentValues values = new ContentValues();
        values.put("name", track.getName());
        values.put("description", track.getDescription());
        values.put("timestamp", track.getTimestamp());
        values.put("lineWidth", track.getLineWidth());
        values.put("commercialid", track.getCommercialid());
        values.put("image", track.getImage());
        values.put("lastchange", track.getLastchange());
        values.put("red", Color.red(track.getColor()));
        values.put("green", Color.green(track.getColor()));
        values.put("blue", Color.blue(track.getColor()));
        values.put("alpha", Color.alpha(track.getColor()));
        values.put("serverid", track.getServerid());
        long newRowId = this.getDatabase().insert("Track", null, values);
        track.setId((int)newRowId);
        // Hands a TrackInsertLog carrying the row id to LogKt.logError.
        LogKt.logError(this, new TrackInsertLog(newRowId));

        // Points are inserted in list order, so their rising _id values let getTrackPoints return
        // them in that same order.
        for (TrackPoint it : track.getTrackpoints()) {
            instance.insertTrackPoint(it, newRowId);
        }

        return newRowId;
    }

    /**
     * trackId is narrowed to int for the trackid column, and the row id returned by insert is
     * discarded.
     */
    public final void insertTrackPoint(TrackPoint trackPoint, long trackId) {
        Intrinsics.checkNotNullParameter(trackPoint, "trackPoint");
        ContentValues values = new ContentValues();
        values.put("lat", trackPoint.getCoor().y);
        values.put("lon", trackPoint.getCoor().x);
        values.put("elevation", trackPoint.getElevation());
        // The boolean is stored as 1 or 0 in the NOT NULL newpart column.
        values.put("newpart", trackPoint.isNewPart());
        values.put("timestamp", trackPoint.getTimestamp());
        values.put("trackid", (int)trackId);
        this.getDatabase().insert("Trackpoint", null, values);
    }

    /**
     * Returns one track's points ordered by _id ascending, which is their insertion order; an
     * unknown trackId gives an empty list.
     */
    public final List<TrackPoint> getTrackPoints(int trackId) {
        List<TrackPoint> trackPoints = new ArrayList<>();
        String selection = "trackid = ?";
        String[] selectionArgs = new String[]{String.valueOf(trackId)};
        Cursor cursor = this.getDatabase().query("Trackpoint", null, selection, selectionArgs, null, null, "_id ASC");

        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            float lat = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"));
            float lon = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"));
            // PointF x is longitude and y is latitude, matching how insertTrackPoint split the
            // coordinates.
            PointF location = new PointF(lon, lat);
            boolean newPart = cursor.getInt(cursor.getColumnIndexOrThrow("newpart")) != 0;
            float elevation = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            trackPoints.add(new TrackPoint(id, newPart, location, elevation, timestamp));
        }
        cursor.close();

        return trackPoints;
    }

    /**
     * When no row has this id, the Track built from defaults before the loop is returned, so
     * callers always get an object rather than null.
     */
    public final Track getTrack(int trackId) {
        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(trackId)};
        Cursor cursor = this.getDatabase().query("Track", null, selection, selectionArgs, null, null, null);
        Track track = new Track(0, null, null, 0L, 0, 0.0F, null, null, 0L, 0, null, null, 4095, null);

        // _id is the primary key, so at most one row matches and the loop body runs zero or one
        // time.
        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            int red = cursor.getInt(cursor.getColumnIndexOrThrow("red"));
            int green = cursor.getInt(cursor.getColumnIndexOrThrow("green"));
            int blue = cursor.getInt(cursor.getColumnIndexOrThrow("blue"));
            int alpha = cursor.getInt(cursor.getColumnIndexOrThrow("alpha"));
            // Example: alpha 255, red 255, green 0 and blue 0 give 0xFFFF0000, the same int that
            // insertTrack split into channels.
            int color = Color.argb(alpha, red, green, blue);
            float lineWidth = cursor.getFloat(cursor.getColumnIndexOrThrow("lineWidth"));
            String commercialId = cursor.getString(cursor.getColumnIndexOrThrow("commercialid"));
            String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
            long lastChange = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"));
            int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
            track = new Track(id, name, description, timestamp, color, lineWidth, commercialId, image, lastChange, serverId, null, null, 3072, null);
            // The points are loaded with a second query keyed on the same id.
            track.getTrackpoints().addAll(instance.getTrackPoints(id));
        }
        cursor.close();

        return track;
    }

    public final Waypoint getWaypoint(int pointId) {
        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(pointId)};
        Cursor cursor = this.getDatabase().query("Waypoint", null, selection, selectionArgs, null, null, null);
        // When no row matches, this placeholder with id -1 is returned, not null.
        Waypoint waypoint = new Waypoint();

        // At most one row can match the primary key, so the waypoint is replaced at most once.
        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            float lon = cursor.getFloat(cursor.getColumnIndexOrThrow("lon"));
            float lat = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"));
            float elevation = cursor.getFloat(cursor.getColumnIndexOrThrow("elevation"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            long lastChange = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"));
            int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
            String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            PointF location = new PointF(lon, lat);
            waypoint = new Waypoint(id, location, elevation, name, timestamp, description, serverId, lastChange);
        }
        cursor.close();

        return waypoint;
    }

    /**
     * Removes the track's Trackpoint rows first and then its Track row, both matched by the
     * track's id. The count of deleted points goes in a TrackDeleteLog to LogKt.logSilentA.
     */
    public final void deleteTrack(Track track) {
        Intrinsics.checkNotNullParameter(track, "track");
        String selection = "trackid = ?";
        String[] selectionArgs = new String[]{String.valueOf(track.getId())};
        int deleted = this.getDatabase().delete("Trackpoint", selection, selectionArgs);
        LogKt.logSilentA(this, new TrackDeleteLog(deleted, track));
        String trackSelection = "_id = ?";
        String[] trackSelectionArgs = new String[]{String.valueOf(track.getId())};
        this.getDatabase().delete("Track", trackSelection, trackSelectionArgs);
    }

    /**
     * Reads tracks in ordername order and fills each one through getTrackPoints, one extra query
     * per track. The name, description, commercialid and image columns must be non-null, because
     * the checks below throw for a null value.
     */
    public final List<Track> getAllTracks() {
        Cursor cursor = this.queryTracks();
        List<Track> tracks = new ArrayList<>();

        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String desc = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            int red = cursor.getInt(cursor.getColumnIndexOrThrow("red"));
            int green = cursor.getInt(cursor.getColumnIndexOrThrow("green"));
            int blue = cursor.getInt(cursor.getColumnIndexOrThrow("blue"));
            int alpha = cursor.getInt(cursor.getColumnIndexOrThrow("alpha"));
            int color = Color.argb(alpha, red, green, blue);
            float lineWidth = cursor.getFloat(cursor.getColumnIndexOrThrow("lineWidth"));
            String commercialId = cursor.getString(cursor.getColumnIndexOrThrow("commercialid"));
            String image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
            long lastChange = cursor.getLong(cursor.getColumnIndexOrThrow("lastchange"));
            int serverId = cursor.getInt(cursor.getColumnIndexOrThrow("serverid"));
            Intrinsics.checkNotNullExpressionValue(name, "name");
            Intrinsics.checkNotNullExpressionValue(desc, "description");
            Intrinsics.checkNotNullExpressionValue(commercialId, "commercialid");
            Intrinsics.checkNotNullExpressionValue(image, "image");
            Track track = new Track(id, name, desc, timestamp, color, lineWidth, commercialId, image, lastChange, serverId, null, null, 3072, null);
            track.getTrackpoints().addAll(getTrackPoints(id));
            tracks.add(track);
        }
        cursor.close();

        return tracks;
    }

    /**
     * Runs deleteTrack and then insertTrack, so the row and all its points are rewritten and the
     * new id is returned. Example: with tracks 5 and 8 stored, updating track 5 deletes it and the
     * reinsert takes row id 9.
     */
    public final int updateTrack(Track track) {
        Intrinsics.checkNotNullParameter(track, "track");
        this.deleteTrack(track);
        track.setId((int)this.insertTrack(track));
        return track.getId();
    }

    static {
        // Creates the single instance when the class is initialised, before any static access
        // reaches it.
        instance = new TrackDatabase();
    }
}
