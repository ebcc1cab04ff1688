/*
 * Opens SQLite files under FileUtils.getStoragePath in two ways. The Activity/TrackDatabase
 * constructor handles the legacy smma.db.png file. If that file is absent, it seeds the
 * TrackDatabase once with three waypoints and the GPX tracks from the assets. If it is present, it
 * migrates its tracks and waypoints once through TrackController and WaypointController, then
 * closes and deletes it. A shared preference flag records that this one-time work is done. The
 * named constructor copies a database from the assets when it is missing, or re-copies the names
 * database after an app version change, and opens it; getNamedInstance caches one such helper per
 * file name. query, execute, compileStatement and getNextPrimaryKey all work on the connection
 * opened there.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;

import app.db.GpsFileParser;
import app.db.Track;
import app.db.TrackDatabase;
import app.db.Waypoint;
import app.map2.TrackController;
import app.map2.WaypointController;
import app.map3d.TrackPoint;
import app.resources.AssetController;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Initializes databases (copying them from the assets if they are missing) and provides access to these database(s).
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * query, execute and compileStatement use this connection. Only the named constructor leaves
     * it open.
     */
    private SQLiteDatabase database = null; // open connection to local database
    // opened databases by file name
    final static private HashMap<String, DatabaseHelper> instances = new HashMap<String, DatabaseHelper>();
    // track database used for the migration of old data and for the default data
    private static TrackDatabase trackDatabase = null;

    private DatabaseHelper(Activity activity, TrackDatabase track_library)
    {
        // SQLiteOpenHelper receives the file name and version 1, but the file actually opened is
        // the one built from FileUtils.getStoragePath through SQLiteDatabase.openDatabase.
        super(activity, "smma.db.png", null, 1);

        // With neither a given nor a kept TrackDatabase, nothing else runs and database stays
        // null; this is what getDefaultInstance gets before any getInstance call with a library.
        if (track_library == null && trackDatabase == null)
            return;

        // A given library is kept statically for getDefaultInstance; without one the kept one is used.
        if (track_library != null)
            trackDatabase = track_library;

        String sPath = FileUtils.getStoragePath();
        File dbFile = new File(sPath + "smma.db.png");
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName().concat("_preferences"),
                Context.MODE_PRIVATE);

        // A file shorter than 30 bytes is treated as absent, so an empty or truncated legacy file
        // leads to the default import rather than a migration.
        if (!dbFile.exists() || dbFile.length() < 30) {
            // Defaults are imported only when the flag is unset and the TrackDatabase holds no
            // waypoints. If it already has waypoints, the flag stays unset and this check repeats
            // on later constructions.
            if (!prefs.getBoolean("com.example.bwma.dbMigrationDone5", false)
                    && trackDatabase.getAllWaypoints().size() == 0) {
                // Import default waypoints
                TrackPoint tp = new TrackPoint(512575, 5402945);
                tp.calculateLatLon();
                Waypoint node = new Waypoint();
                node.setName("LGL-Stuttgart");
                node.setTimestamp(System.currentTimeMillis());
                node.setCoor(new PointF((float) tp.longitude, (float) tp.latitude));
                trackDatabase.insertWaypoint(node);

                tp = new TrackPoint(513609, 5411127);
                tp.calculateLatLon();
                node = new Waypoint();
                node.setName("LGL-Kornwestheim");
                node.setTimestamp(System.currentTimeMillis());
                node.setCoor(new PointF((float) tp.longitude, (float) tp.latitude));
                trackDatabase.insertWaypoint(node);

                tp = new TrackPoint(455105, 5428184);
                tp.calculateLatLon();
                node = new Waypoint();
                node.setName("LGL-Karlsruhe");
                node.setTimestamp(System.currentTimeMillis());
                node.setCoor(new PointF((float) tp.longitude, (float) tp.latitude));
                trackDatabase.insertWaypoint(node);

                // Import default tracks: copy all tracks from the assets-dir and import them into the track-lib
                String[] files = AssetController.getInstance().listFolder("tracks");
                for (int i = 0; i < files.length; ++i) {
                    String sOutFilePath = FileUtils.getImportedDir() + "/" + files[i];
                    AssetController.getInstance().saveAssetToPath("tracks/" + files[i], sOutFilePath);
                    try {
                        Scanner scan = new Scanner(new File(sOutFilePath), "UTF-8");
                        // The \A delimiter matches only the start of input, so next() returns the
                        // whole file as one string; Scanner.next throws NoSuchElementException for
                        // an empty file, which this catch does not cover.
                        String gpx_as_string = scan.useDelimiter("\\A").next();
                        GpsFileParser parser = new GpsFileParser();
                        GpsFileParser.GpxReader gpx = parser.parseGpx(gpx_as_string);
                        gpx.getTracks();
                        for (Track t : gpx.getTracks()) {
                            trackDatabase.insertTrack(t);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Set only after every asset has been processed, so a completed import does not
                // run again.
                prefs.edit().putBoolean("com.example.bwma.dbMigrationDone5", true).apply();
            }
        } else {
            try {
                database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA foreign_keys=ON;"); // enforce referential integrity

                // Start migration if needed
                if (!prefs.getBoolean("com.example.bwma.dbMigrationDone5", false)) {

                    new ScheduleUpdateTask(activity).execute();

                    // Start migration
                    TrackController.migrateTracks(trackDatabase, this);
                    WaypointController.migrateWaypoints(trackDatabase, this);
                    
                    // The flag is written before the legacy file is closed and deleted, so the
                    // migration is not repeated even if the delete fails.
                    prefs.edit().putBoolean("com.example.bwma.dbMigrationDone5", true).apply();
                    Log.e("bwma", "Done with DB-migration");

                    // The old database is not needed after the migration
                    database.close();
                    dbFile.delete();
                } else {
                    database.close();
                }
            } catch (SQLiteException e) {
                Log.e("smma", "Exception while opening database");
            }

        }
    }

    private DatabaseHelper(Context context, String db_name, boolean cp_from_assets_if_missing, int flags)
            throws PackageManager.NameNotFoundException, FileNotFoundException
    {
        super(context, db_name, null, 1);
        String versionName = null;
        String sPath = FileUtils.getStoragePath();
        File dbFile = new File(sPath + db_name);

        if (dbFile.exists()) {
            // versionName is read only when the file already exists; otherwise it stays null, and
            // that null is what is stored under namesdbversion after copying.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            // Rebuild the names DB when the app version changed.
            if (db_name.equals("names.android.db.png")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String storedNamesDbVersion = prefs.getString("com.example.bwma.namesdbversion", "");
                Log.v("bwma", "DBController: NamesDB: Version = " + versionName + "; dbVersion=" + storedNamesDbVersion);
                // If the stored version differs from the installed versionName, the file is
                // deleted here and then re-copied by the block below, which also records the new
                // version.
                if (!versionName.equals(storedNamesDbVersion)) {
                    Log.v("bwma", "DBController: Updating db:" + db_name);
                    dbFile.delete();
                }
            }
        }
        // Reached for a file that never existed, was deleted above, or is under 30 bytes.
        if (!dbFile.exists() || dbFile.length() < 30) {
            if (cp_from_assets_if_missing) {
                Log.v("bwma", "DBController: " + dbFile.getAbsolutePath() + " dosnt exist already, copying db to local storage...");

                // Creates the storage directory first, so the asset copy has a place to be
                // written.
                new File(sPath).mkdirs();
                AssetController.initialize(context).saveDbToPath(db_name, sPath + db_name);

                if (db_name.equals("names.android.db.png")) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("com.example.bwma.namesdbversion", versionName)
                            .apply();
                }
            } else {
                // With copying disabled, a missing file becomes a checked exception for the
                // caller, and getNamedInstance caches nothing.
                throw new FileNotFoundException("DBController: " + dbFile.getAbsolutePath()
                        + " dosnt exist and tryToCopyFromAssets==false");
            }
        }

        File dbFile2 = new File(sPath + db_name);
        // The file must exceed 30 bytes after any copy; it is then opened directly with the
        // caller's flags rather than through SQLiteOpenHelper.
        if (dbFile2.exists() && dbFile2.length() > 30)
        {
            database = SQLiteDatabase.openDatabase(dbFile2.getAbsolutePath(), null, flags);
        }
        else
        {
            // thrown as is, although the constructor does not declare it
            throw sneakyThrow(new Exception("Copy unsuccessfull of " + db_name + "!"));
        }
    }

    public static DatabaseHelper getInstance(Activity activity, TrackDatabase track_library) {
        // Each call builds a new, uncached helper, so the legacy checks, and any import or
        // migration still pending under the flag, run again.
        return new DatabaseHelper(activity, track_library);
    }

    /**
     * Use only after track_library was set in parameters using getInstance
     */
    public static DatabaseHelper getDefaultInstance(Activity activity) {
        return DatabaseHelper.getInstance(activity, trackDatabase);
    }

    public static DatabaseHelper getNamedInstance(Activity parent, String db_name, boolean also_cp_if_missing, int flags)
            throws PackageManager.NameNotFoundException, FileNotFoundException
    {
        // if no such instance is there, then create
        if (!DatabaseHelper.instances.containsKey(db_name))
        {
            // Any name containing smma.db.png takes the legacy path, ignoring the copy option and
            // flags, and the result is never cached.
            if (db_name.contains("smma.db.png")) {
                return DatabaseHelper.getDefaultInstance(parent);
            }
            // Entries are keyed by exact name, so later calls get the first helper with the flags
            // it was opened with, whatever flags they pass. A throwing constructor leaves no
            // entry, so the next call tries again.
            DatabaseHelper.instances.put(db_name,
                    new DatabaseHelper(parent, db_name, also_cp_if_missing, flags));
        }

        return DatabaseHelper.instances.get(db_name);
    }

    /**
     * Left empty because connections are opened directly with openDatabase instead of through this
     * helper's create and upgrade path.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public SQLiteStatement compileStatement(String sql)
    {
        return database.compileStatement(sql);
    }

    /**
     * Executes a single SQL statement that returns no data. SQL errors are logged and ignored.
     */
    public void execute(String sql)
    {
        try
        {
            this.database.execSQL(sql);
        }
        catch (SQLException err)
        {
            Log.v("bwma", "Exception while executing SQL - ignore it: " + err.getMessage());
        }
    }

    public Cursor query(String sql)
    {
        // The caller owns the returned cursor and must close it.
        return this.database.rawQuery(sql, null);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so a helper cannot be duplicated through clone.
        throw new CloneNotSupportedException();
    }

    public int getNextPrimaryKey(String table) {
        int iRet = 1;
        // The table name is concatenated into the SQL. A maximum _id of 41 gives 42; on an empty
        // table MAX yields one NULL row, which Android's cursor reads as 0, so the result is 1.
        Cursor maxCursor = this.query("SELECT MAX(_id) FROM " + table);
        if (null != maxCursor && maxCursor.moveToFirst()) {
            iRet = maxCursor.getInt(0);
            iRet++;
            maxCursor.close();
        } else {
            Log.v("smma", "DBController.getNextPK for table:" + table + " >> cursor==null or no entries found. Return 1");
            maxCursor.close();
        }
        return iRet;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Closes the connection when the helper is collected; helpers held in the static instances
        // map stay reachable and so are not finalized.
        if (database != null)
        {
            database.close();
        }
        super.finalize();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original checked exception is thrown
        // unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(...)",
        // which the compiler accepts as ending the path.
        throw (T) thrown;
    }
}
