/*
 * Defines and creates the SQLite schema of maps.db at version 1: Waypoint, Track with its colour
 * split into red, green, blue and alpha integers, and Trackpoint, whose trackid refers to
 * Track._id. TrackDatabase.init builds this helper and calls getWritableDatabase, which runs
 * onCreate when the file is first created.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MapsDbHelper extends SQLiteOpenHelper {
    static {
        new MapsDbHelper.DbHelperCompanion(null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("CREATE TABLE Waypoint (_id INTEGER NOT NULL PRIMARY KEY,lat REAL,lon REAL,elevation REAL,name TEXT,description TEXT,timestamp REAL,lastchange REAL,serverid INTEGER)");
        db.execSQL("CREATE TABLE Track (_id INTEGER NOT NULL PRIMARY KEY,name TEXT,description TEXT,timestamp REAL,red INTEGER,green INTEGER,blue INTEGER,alpha INTEGER,lineWidth REAL,commercialid TEXT,image TEXT,lastchange REAL,serverid INTEGER)");
        // newpart is NOT NULL; TrackDatabase.insertTrackPoint stores it from a boolean as 1 or 0,
        // and getTrackPoints turns it back into a boolean with != 0.
        db.execSQL("CREATE TABLE Trackpoint (_id INTEGER NOT NULL PRIMARY KEY,trackid INTEGER,newpart BOOL NOT NULL,lat REAL,lon REAL,elevation REAL,timestamp REAL,FOREIGN KEY(trackid) REFERENCES Track(_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
        this.onUpgrade(db, oldVersion, newVersion);
    }

    public MapsDbHelper(Context context) {
        // SQLiteOpenHelper compares this version 1 with the version stored in the file to choose
        // between onCreate, onUpgrade and onDowngrade.
        super(context, "maps.db", null, 1);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static final class DbHelperCompanion {
        private DbHelperCompanion() {
        }

        public DbHelperCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
