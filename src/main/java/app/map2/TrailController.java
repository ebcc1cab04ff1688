/*
 * A singleton that manages a downloadable trail network database and a route of via points on it.
 * The trail type (off, biking or hiking) is read from shared preferences and selects which
 * database file is opened. If the file can't be opened, a dialog offers to download it. The
 * download runs under a wake lock, and when its file is saved the database is opened again. Route
 * requests snap each picked point to the nearest trail waypoint, store it in viaPoints with the
 * end goal at index 0, and ask the map controller to recalculate the route. Status messages are
 * posted to the UI thread through static helpers.
 */
package app.map2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsaria.smma.Main;
import com.ralsaria.smma.core.services.DownloadTask;
import com.ralsaria.smma.gui.Map3DActivity;
import com.ralsaria.smma.gui.ShowMenuActivity;

import java.util.ArrayList;

import app.map3d.TrackPoint;
import app.resources.AssetController;
import app.util.AppUtil;
import app.util.DatabaseHelper;
import app.util.FileUtils;
import app.util.MapRecordListener;
import app.util.PurchaseController;

public class TrailController implements MapRecordListener
{
    /**
     * The ordinal of each constant is what gets stored in preferences, so reordering these
     * constants changes the meaning of saved values.
     */
    public enum TrailType {
        OFF,
        BIKING,
        HIKING
    }
    
    /**
     * Set from preferences in openDatabase, or set to OFF when the user declines the download. It
     * decides which database file name getDbName returns.
     */
    private TrailType trailType;

    private static TrailController instance = null;

    private Activity appActivity;

    private SharedPreferences prefs;
    /**
     * Null while the trail type is OFF, while a download is running, after a failed open, and
     * after disableTrail.
     */
    private DatabaseHelper database = null;
    /**
     * Index 0 holds the end goal set by setEndGoal. Later entries are added by addViaPoint, which
     * only appends once an end goal exists.
     */
    private ArrayList<TrackPoint> viaPoints;
    /**
     * True from startDownload until a download callback reports saving or failure. It stops a
     * second download from starting, and it stops openDatabase from opening a file that is still
     * being written.
     */
    private boolean downloading = false;
    private static String statusText = "";
    private PowerManager.WakeLock wakeLock = null;
    private Activity activity;  // used for in app purchase
    /**
     * Holds the warning id, together with activity, for the dialog's click handler in showWarning.
     * Both are reset once the user confirms.
     */
    private int pendingWarningId = -1;

    private TrailController(Activity app_activity)
    {
        // Reading the preferences must come before reloadDatabase, because openDatabase reads the
        // trail type from them.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(app_activity);

        viaPoints = new ArrayList<TrackPoint>();
        this.appActivity = app_activity;

        database = null;
        reloadDatabase();
    }

    // static methods /////////////////////////////////////////////////////////

    public static void setStatusText(final String text)
    {
        // The text is kept in a static field, and the Runnable reads it when it runs. If the text
        // is set again before the Runnable runs, the later text is shown.
        statusText = text;
        AppUtil.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Map3DActivity.getController().showMessage(statusText);
            }
        });
    }

    /**
     * If initialize was never called, the singleton is built from AppUtil.activity instead of
     * failing.
     */
    public static TrailController getSharedInstance()
    {
        if(instance == null)
        {
            Log.v("smma","TrailController.sharedInstance(): has to be initialized with a context reference before accessing it this way! trying emergency bootup...");
            initialize(AppUtil.activity);
        }
        return instance;
    }

    /**
     * Only the first call creates the instance. Later calls return that instance and ignore the
     * given activity.
     */
    public static TrailController initialize(Activity app_activity)
    {
        if(instance == null)
            instance = new TrailController(app_activity);
        return instance;
    }

    private void showDownloadDialog(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // A dialog cannot be shown on an activity that is finishing, so this case only
                // prints a stack trace.
                if(!activity.isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(AssetController.getInstance().getString("warning"));
                    builder.setMessage(AssetController.getInstance().getString("downloadtrails"));
                    // Not cancelable, so the dialog ends only through one of its two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(AssetController.getInstance().getString("downloadnow"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            TrailController.this.startDownload();
                        }
                    });
                    builder.setNegativeButton(AssetController.getInstance().getString("downloadlater"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OFF is set before disableTrail because disableTrail saves
                            // trailType's ordinal, so declining stores the OFF setting.
                            trailType = TrailType.OFF;
                            TrailController.this.disableTrail();
                            if(activity instanceof ShowMenuActivity)
                                ((ShowMenuActivity)activity).refreshList();
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                    new Exception("Wanted to show AlertDialog but activity isFinishing").printStackTrace();
            }
        });
    }

    public static void hideStatusText()
    {
        AppUtil.activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Map3DActivity.getController().hideMessage();
            }
        });
    }

    /**
     * Guarded by downloading, so repeated calls while a download runs do nothing. The file is
     * saved under the storage path with the same name as the database, which lets openDatabase
     * find it after onDownloadSaved.
     */
    private void startDownload()
    {
        if(!downloading)
        {
            downloading = true;
            setStatusText(AssetController.getInstance().getString("downloading"));

            String dbName = getDbName();
            Log.v("smma","TrailController downloading "+"https://trails.example/disk/trailDB/" + dbName);
            DownloadTask downloadTask = new DownloadTask("https://trails.example/disk/trailDB/" + dbName, FileUtils.getStoragePath() + dbName, DownloadTask.ResourceType.db, false, false, false, this);
            downloadTask.start();

            // One wake lock is created lazily and reused for later downloads. It is acquired here
            // and released in onDownloadSaved or onDownloadFailed.
            if(null == wakeLock)
            {
                Log.v("smma","Wacke lock acquired.");
                PowerManager powerManager = (PowerManager) appActivity.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "bwma:trailDownload");
            }
            wakeLock.acquire();
        }
    }

    private String getDbName() {
        return getDbNameForType(this.trailType);
    }

    private void reloadDatabase()
    {
        openDatabase(AppUtil.activity);
    }

    private void openDatabase(Activity activity)
    {
        /* Get Trail type */
        this.trailType = TrailType.values()[this.prefs.getInt("com.ralsaria.bwma.doTrail", TrailType.OFF.ordinal())];

        // With trails off, the method returns before opening anything, so database keeps its
        // previous value.
        if(this.trailType == TrailType.OFF)
            return;

        /* Open Database */
        if(!downloading)
        {
            try {
                // getDbName depends on the trailType just read, so a biking setting opens the
                // biking file and a hiking setting opens the hiking file.
                database = DatabaseHelper.getNamedInstance(this.appActivity, getDbName(), true, 0);
            } catch(Exception e) {
                database = null;
                Log.v("smma","TrailController error while initializing db:"+e.getMessage());
                // A failed open is taken to mean the file is missing, so the user is asked to
                // download it, unless a download is already running.
                if(this.trailType != TrailType.OFF)
                    if(!downloading)
                        showDownloadDialog(activity);
            }
        }
    }

    // public methods /////////////////////////////////////////////////////////

    public void addViaPoint(TrackPoint point)
    {
        // Via points need an end goal at index 0 first. Either way, the route is recalculated from
        // the current center position.
        if(viaPoints.size() > 0)
            viaPoints.add(findNearestTrailCoor(point));
        else
            Log.v("smma", "TC setViaNear ignored because no endGoal set yet");
        Map3DActivity.getController().calculateRoute(Map3DActivity.getController().centerPos);
    }

    public void saveFirstRunFlag()
    {
        // The flag is written only in DEBUG builds. commit() writes synchronously.
        if (Main.DEBUG)
        {
            this.prefs.edit().putBoolean("com.ralsaria.bwma.pTr", true).commit();
        }
    }

    /**
     * This callback only logs. The controller acts on onDownloadSaved and onDownloadFailed.
     */
    @Override
    public void onDownloadReceived(String local_filename, String MimeTypeString, double version, boolean autoClose, boolean openAfterDownload, byte[] data, int bytesDownloaded, int bytesTotal)
    {
        Log.v("smma", "TrailController WRONG downloadFinishedSuccessfull:" + local_filename);
    }

    @Override
    public void onDownloadFailed(String local_filename, String MimeTypeString, double version, String error)
    {
        Log.v("smma","TrailController downloadFWithError:"+local_filename+"  error:"+error);
        hideStatusText();
        // Clearing the flag lets a later startDownload try again.
        downloading = false;
        if(wakeLock != null)
        {
            try {
                // Errors from release, such as releasing a lock that isn't held, are ignored.
                wakeLock.release();
                Log.v("smma","Wacke lock released");
            } catch(Exception e) {}
        }
    }

    @Override
    public void onDownloadSaved(String local_filename, String MimeTypeString, double version, boolean autoClose, boolean openAfterDownload)
    {
        Log.v("smma", "TrailController downloadFinishedSuccessfull:" + local_filename);
        // The flag is cleared before reloadDatabase, because openDatabase skips opening while a
        // download is marked as running.
        downloading = false;
        hideStatusText();
        reloadDatabase();
        if(wakeLock != null)
        {
            try {
                wakeLock.release();
                Log.v("smma", "Wacke lock released");
            } catch(Exception e) {}
        }
    }

    /**
     * Cloning is refused, so the singleton can't be copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public void resetRoute(boolean redraw)
    {
        Map3DActivity.getController().clearTrack();
        viaPoints.clear();
        if(redraw)
            Map3DActivity.getController().activity.mapView.recompute(false);
    }

    public boolean hasViaPoints()
    {
        return viaPoints.size() > 0;
    }

    public void disableTrail()
    {
        // Saves the current trailType, which is the persisted way of turning trails off when the
        // caller set it to OFF, and then clears the route without a redraw.
        this.prefs.edit().putInt("com.ralsaria.bwma.doTrail", trailType.ordinal()).apply();
        this.resetRoute(false);

        database = null;
    }

    /**
     * Each row is one link, with the x, y and id of both of its ends, for every link that has
     * waypoint_id at either end. The trail database must be open, and the caller closes the
     * cursor.
     */
    public Cursor getLinksForWaypoint(int waypoint_id)
    {
        Cursor cursor = database.query(
                "SELECT wp1.x, wp1.y, wp1.id, wp2.x, wp2.y, wp2.id FROM wp wp1, wp wp2, link l" +
                " WHERE (l.wp1="+waypoint_id+" OR l.wp2="+waypoint_id+")" +
                " AND" +
                " (l.wp1=wp1.id AND l.wp2=wp2.id)"
                );
        return cursor;
    }

    public ArrayList<TrackPoint> getViaPoints()
    {
        return viaPoints;
    }

    /**
     * Snaps a point to the closest trail waypoint within 500 units. Returns null when the database
     * is not open or when nothing lies within that distance.
     */
    public TrackPoint findNearestTrailCoor(TrackPoint point)
    {
        if(database == null) return null;
        double min_distance = 500;
        TrackPoint nearest = null;
        TrackPoint compare_point;

        // The SQL box of ±500 around the point limits the rows read. For a point with x = 1000,
        // only waypoints with x between 500 and 1500 are read.
        Cursor c = database.query( "SELECT x, y FROM wp WHERE x>"+(point.x-min_distance)+" AND x<"+(point.x+min_distance)+" AND y>"+(point.y-min_distance)+" AND y<"+(point.y+min_distance) );

        if(c != null && c.moveToFirst())
        {
            do
            {
                compare_point = new TrackPoint(c.getInt(0), c.getInt(1));
                double distance = compare_point.distanceTo(point);
                // The box corners lie up to about 707 units away, so the exact distance check
                // drops them. Each closer hit also lowers the threshold, so a hit at 300 followed
                // by one at 200 leaves the one at 200.
                if(distance < min_distance)
                {
                    min_distance = distance;
                    nearest = compare_point;
                }
            } while (c.moveToNext());
        }
        if(nearest == null)
            Log.v("smma","TrailController.getNearestTrailCoor no trail coor found!");

        c.close();

        return nearest;
    }

    /**
     * Maps HIKING and BIKING to their database file names. For OFF it logs an error and returns an
     * empty name.
     */
    public String getDbNameForType(TrailType type) {
        if(type == TrailType.HIKING)
            return "LGLtrails.db";
        if(type == TrailType.BIKING)
            return "LGLbiketrails.db";
        Log.e("bwma", "Requesting Trail DB Name when OFF");
        return "";
    }

    /**
     * Looks for a waypoint at exactly the given x and y and returns its id, or -1 when none
     * matches.
     */
    public int getWaypointId(TrackPoint point)
    {
        Cursor c = null;
        int nearestId = -1;
        c = database.query("SELECT id FROM wp WHERE x=" + point.x + " AND y=" + point.y);
        if (c != null && c.moveToFirst())
        {
            nearestId = c.getInt(0);
            c.close();
        }
        return nearestId;
    }

    /**
     * Returns true for every warningId.
     */
    public boolean shouldShowWarning(int warningId) {
        return true;
    }

    /**
     * In low memory, with a usable activity, a dialog shows the memory warning first. The purchase
     * for this warning starts only after the user confirms, using the activity and id kept in
     * fields. Otherwise the purchase starts at once. The product id is a fixed prefix followed by
     * warningId.
     */
    public void showWarning(int warningId, Activity activity) {
        if (AppUtil.isLowMemory() && activity != null && !activity.isFinishing()) {
            try {
                this.activity = activity;
                pendingWarningId = warningId;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(AssetController.getInstance().getString("warning"));
                builder.setMessage(AppUtil.getMemoryWarning());
                builder.setCancelable(false);
                builder.setPositiveButton(AssetController.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        PurchaseController.getInstance().purchase("com.ralsaria.swisstopo.ww" + pendingWarningId, TrailController.this.activity);
                        TrailController.this.activity = null;
                        pendingWarningId = -1;
                    }
                });
                builder.show();
            } catch (Exception e) {
                Log.v("smma", "PC: Exception while trying to show memoryWarning!");
            }
        } else {
            PurchaseController.getInstance().purchase("com.ralsaria.swisstopo.ww" + warningId, activity);
        }
    }


    public void setEndGoal(TrackPoint point)
    {
        // Replaces the current end goal at index 0 and leaves the other via points in place, then
        // recalculates the route.
        if(viaPoints.size() > 0) viaPoints.remove(0);
        viaPoints.add(0, findNearestTrailCoor(point));
        Map3DActivity.getController().calculateRoute(Map3DActivity.getController().centerPos);
    }
}
