/*
 * Moves every file out of the import directory and stores what it holds in the track database. A
 * worker thread reads GPX or KML files, inserts their tracks and waypoints, and sends each file to
 * the done or error directory. It then toasts a summary on the UI thread and centers the map on
 * the last imported track. The static importing flag keeps a second run from starting while one is
 * still in progress.
 */
package app.importer;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralsaria.smma.gui.Map3DActivity;

import app.db.GpsFileParser;
import app.db.Track;
import app.db.TrackDatabase;
import app.db.TrackPoint;
import app.db.Waypoint;
import app.resources.AssetController;
import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Scanner;

public class ImportController {
    /**
     * Summary text built at the end of a run; the UI-thread toast shows it and then sets it back
     * to null.
     */
    public static String message = null;
    /**
     * Set by startImport and cleared on every exit path of ImportThread.run, so a run that returns
     * early never blocks later imports.
     */
    public static boolean importing = false;
    private static ImportController instance = null;
    private File importDir = null;
    private File doneDir = null;
    private File errorDir = null;
    private TrackDatabase database;
    private Activity activity;

    /**
     * Resolves the three directories and initializes the shared database with this activity once,
     * since the instance is created only once.
     */
    private ImportController(final Activity activity) {
        this.activity = activity;
        this.importDir = FileUtils.getImportDir();
        this.doneDir = FileUtils.getImportedDir();
        this.errorDir = FileUtils.getNotImportedDir();
        this.database = TrackDatabase.instance;
        this.database.init(activity);
    }

    /**
     * Only the first caller's activity is kept; activities passed on later calls are ignored.
     */
    public static ImportController getInstance(Activity activity) {
        if (instance == null) {
            instance = new ImportController(activity);
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing clone keeps the single instance from being copied.
        throw new CloneNotSupportedException();
    }

    public void startImport() {
        // A call made while a run is pending or active does nothing.
        if (importing == false) {
            importing = true;
            Log.v("smma", "Checking imports");
            // This Handler is bound to the calling thread's Looper, so that thread must have one;
            // the thread starts 500 ms later.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ImportThread().start();
                }
            }, 500);
        }
    }

    class ImportThread extends Thread {
        public ImportThread() {
            super();
        }

        /**
         * Toasts the shared message on the UI thread and clears it afterwards, because a Toast
         * must be made there and the worker has no Looper.
         */
        private void showMessage() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    message = null;
                }
            });
        }

        @Override
        public void run() {
            // Without a map controller there is nowhere to show the result, so the run ends before
            // touching any file.
            if (Map3DActivity.getController() == null) {
                importing = false;
                return;
            }
            // listFiles returns null when the path is not a readable directory; the run then ends
            // with the flag cleared.
            File[] listImportFiles = importDir.listFiles();
            if (listImportFiles == null) {
                importing = false;
                return;
            }

            int importSuccessCounter = 0;
            int importWaypointsCounter = 0;
            int importErrorCounter = 0;

            Track importedTrack = null;

            // Counters span all files: tracks and waypoints count inserted items, and errors count
            // failed files.
            for (int i = 0; i < listImportFiles.length; i++) {
                File importFile = listImportFiles[i];
                // Subdirectories are skipped and stay where they are.
                if (importFile.isFile()) {
                    Log.v("smma", "Importing file: " + importFile.getAbsolutePath() + "...");
                    boolean importSuccess = true;
                    File doneFile = null;
                    // Hidden files are moved to the error directory without being parsed and are
                    // not counted as errors, so they alone trigger no message.
                    if (importFile.getName().startsWith(".")) {
                        // ignoriere versteckte Dateien
                        doneFile = new File(errorDir.getAbsolutePath() + "/" + importFile.getName());
                    } else {
                        List<Track> tracks = null;
                        List<Waypoint> waypoints = null;

                        if (GpxFileChecker.isGpx(importFile)) {
                            try (Scanner scanner = new Scanner(importFile, "UTF-8")) {
                                // The "\A" delimiter matches only the start of input, so next()
                                // returns the whole file as one string.
                                String contents = scanner.useDelimiter("\\A").next();
                                // A file the parser cannot read counts as an error, and nothing of
                                // it is inserted.
                                GpsFileParser.GpxReader gpx = new GpsFileParser.GpxReader();
                                if (gpx.parseText(contents)) {
                                    tracks = gpx.getTracks();
                                    waypoints = gpx.getWaypoints();
                                } else importSuccess = false;
                            } catch (Exception e) {
                                // An empty file has no token and throws here as well.
                                e.printStackTrace();
                                importSuccess = false;
                            }
                        } else if (KmlFileChecker.isKml(importFile)) {
                            try {
                                FileInputStream contents = new FileInputStream(importFile);
                                GpsFileParser.KmlReader kml = new GpsFileParser.KmlReader();
                                if (kml.parse(contents)) {
                                    tracks = kml.getTracks();
                                    waypoints = kml.getWaypoints();
                                } else importSuccess = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                importSuccess = false;
                            }
                        } else {
                            // A file with any other extension is moved to the error directory.
                            Log.v("bwma", "ImportExportController: no handler for file found: " + importFile.getAbsolutePath());
                            importSuccess = false;
                        }

                        if ((tracks != null) && (waypoints != null)) {
                            Log.v("bwma", "ImportController: parsing finished numTracks:" + tracks.size() + "  numWaypoints:" + waypoints.size());
                        } else if (tracks != null) {
                            Log.v("bwma", "ImportController: parsing finished numTracks:" + tracks.size() + "  numWaypoints:0");
                        }

                        // Each non-null track is inserted and counted, so one file with three
                        // tracks adds three. importedTrack ends as the last inserted track of the
                        // whole run.
                        if (tracks != null) {
                            for (int j = 0; j < tracks.size(); j++) {
                                Track track = tracks.get(j);
                                if (track != null) {
                                    database.insertTrack(track);
                                    importSuccessCounter++;
                                    importedTrack = track;
                                }
                            }
                        }

                        Log.v("smma", "ImportController: tracks finished, waypoints ahead...");
                        if (waypoints != null) {
                            // Every waypoint entry is inserted and counted, null entries included.
                            for (int j = 0; j < waypoints.size(); j++) {
                                database.insertWaypoint(waypoints.get(j));
                                importWaypointsCounter++;
                            }
                        }

                        // The file keeps its name in the target directory.
                        if (importSuccess == true) {
                            Log.v("smma", "File: " + importFile.getAbsolutePath() + " imported successfully!");
                            doneFile = new File(doneDir.getAbsolutePath() + "/" + importFile.getName());
                        } else {
                            Log.v("smma", "File: " + importFile.getAbsolutePath() + " not imported due to an error!");
                            doneFile = new File(errorDir.getAbsolutePath() + "/" + importFile.getName());
                            importErrorCounter++;
                        }
                    }
                    // The copy comes before the delete so that the content is not lost first.
                    // Removing the file from the import directory keeps the next run from reading
                    // it again.
                    FileUtils.copyFile(importFile, doneFile);
                    importFile.delete();
                }
            }

            // Example: 2 tracks, 5 waypoints and 1 failed file give "2 tracks <and> 5 waypoints
            // <imported>.", then a new line and "1 errors encountered!". The bracketed words are
            // strings looked up through AssetController.
            if ((importSuccessCounter > 0) || (importWaypointsCounter > 0) || (importErrorCounter > 0)) {
                message = importSuccessCounter + " tracks " + AssetController.getInstance().getString("and") + " " + importWaypointsCounter + " waypoints " + AssetController.getInstance().getString("imported") + ".";
                if (importErrorCounter > 0) {
                    message += "\n" + importErrorCounter + " errors encountered!";
                }
                showMessage();

                if (importedTrack != null) {
                    Map3DActivity.getController().setActiveTrackId(importedTrack.getId());
                    // A track without points gives no point to center on.
                    final PointF point = importedTrack.getTrackpoints().isEmpty() ? null : ((TrackPoint) importedTrack.getTrackpoints().get(0)).getCoor();
                    if ((Map3DActivity.getController() != null) && (point != null)) {
                        // The worker thread has no Looper, so the delayed centering is posted to
                        // the main Looper. It runs 2500 ms later.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Map3DActivity.getController().setCenterPosition(point.x, point.y, false);
                            }
                        }, 2500);
                    }
                }
            }

            // Clearing the flag last lets the next startImport begin a new run.
            importing = false;
        }
    }
}
