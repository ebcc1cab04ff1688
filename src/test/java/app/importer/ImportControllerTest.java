/*
 * Runs ImportController's import over the import folder and checks where each file ends up, what
 * reaches TrackDatabase, the toast summary and the map's active track. setUp wires the static
 * state the import reaches: AppUtil's activity, the storage path, assets, a reset database handle
 * and fresh ImportController and MapController singletons. It also builds a Map3DActivity and puts
 * its MapController into that class's static controller field. runImport starts the import, runs
 * the main looper, polls the static importing flag until it clears, and then runs the looper once
 * more.
 */
package app.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.smma.core.services.importExport.FileImportActivity;
import com.ralsaria.smma.gui.Map3DActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.Singletons;
import app.db.TrackDatabase;
import app.map.StorageHelper;
import app.map3d.MapController;
import app.resources.AssetController;
import app.util.AppUtil;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ImportControllerTest {

    private Activity activity;
    private MapController controller;

    /**
     * FileWriter uses the platform's default charset.
     */
    private static void write(File f, String s) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(s);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.activity = activity;
        StorageHelper.setStoragePath(null);
        StorageHelper.getStoragePath(activity);
        AssetController.initialize(activity);
        TrackDatabase.database = null;
        // Drops the static instances, so getInstance builds new controllers for this test.
        Singletons.restart(ImportController.class, MapController.class);
        // A flag left set by an earlier test would make runImport's wait end at once or fail.
        ImportController.importing = false;
        // The map screen as far as the import uses it: its controller and its map view
        Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class).get();
        map.mapView = new MapView(activity);
        controller = MapController.getInstance(map);
        // The field is static (it is set with a null target), and that is how the import finds the
        // map's controller.
        java.lang.reflect.Field f = Map3DActivity.class.getDeclaredField("controller");
        f.setAccessible(true);
        f.set(null, controller);
    }

    private void runImport() throws Exception {
        ImportController.getInstance(activity).startImport();
        // 600 ms of main-looper time lets posted and delayed work start.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Then it waits at most 100 × 50 ms, 5 s of real time, for the flag to clear. Without the
        // final idle, UI work posted at the end of the import, such as the toast, would not have
        // run when the test checks.
        for (int i = 0; i < 100 && ImportController.importing; i++) {
            Thread.sleep(50);
        }
        assertFalse(ImportController.importing);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A sorted set, so the order of the directory listing does not matter.
     */
    private static TreeSet<String> names(File dir) {
        return new TreeSet<>(Arrays.asList(dir.list()));
    }

    @Test
    public void importsGpxAndKmlFromTheImportDir() throws Exception {
        File in = FileUtils.getImportDir();
        // The test files are one GPX with a track and a waypoint, a KML whose extension is upper
        // case, a trkpt without lat, and an empty file.
        write(new File(in, "a.gpx"), "<gpx><trk><name>A</name><trkseg><trkpt lat=\"48\" lon=\"9\"></trkpt></trkseg></trk>"
                + "<wpt lat=\"48.5\" lon=\"9.5\"><name>W</name></wpt></gpx>");
        write(new File(in, "b.KML"), "<kml><Placemark><name>B</name><LineString><coordinates>9,48 9.1,48.1</coordinates>"
                + "</LineString></Placemark></kml>");
        write(new File(in, "broken.gpx"), "<gpx><trk><trkpt lon=\"9\"></trkpt></trk></gpx>");
        write(new File(in, "empty.gpx"), "");

        runImport();

        // Every file leaves the import folder: parsed files go to imported, the other two go to
        // not-imported.
        assertEquals(0, in.list().length);
        assertEquals(new TreeSet<>(Arrays.asList("a.gpx", "b.KML")), names(FileUtils.getImportedDir()));
        assertEquals(new TreeSet<>(Arrays.asList("broken.gpx", "empty.gpx")), names(FileUtils.getNotImportedDir()));
        assertEquals(2, TrackDatabase.instance.getAllTracks().size());
        assertEquals(1, TrackDatabase.instance.getAllWaypoints().size());
        // The toast counts the two tracks from a.gpx and b.KML, the one waypoint, and the two
        // files that failed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 tracks und 1 waypoints importiert.\n2 errors"));
        // The last imported track becomes the map's active track
        assertTrue(controller.hasActiveTrack());
    }

    @Test
    public void aTrackWithoutPointsIsImportedAndTheImportEnds() throws Exception {
        // The track has no trkseg and no points.
        write(new File(FileUtils.getImportDir(), "e.gpx"), "<gpx><trk><name>Leer</name></trk></gpx>");

        runImport();

        assertEquals(new TreeSet<>(Arrays.asList("e.gpx")), names(FileUtils.getImportedDir()));
        assertEquals(1, TrackDatabase.instance.getAllTracks().size());
    }

    @Test
    public void aGpxFileOpenedFromAFolderWithASpaceInItsNameIsImported() throws Exception {
        // The folder name has a space and the file name a non-ASCII letter, and the file lies
        // outside the import folder.
        File gpx = new File(activity.getCacheDir(), "Meine Touren/ä.gpx");
        gpx.getParentFile().mkdirs();
        write(gpx, "<gpx><trk><name>A</name><trkseg><trkpt lat=\"48\" lon=\"9\"></trkpt></trkseg></trk></gpx>");
        // Opening the file's URI with ACTION_VIEW is all it takes for the following import to find
        // and store it under its own name.
        Robolectric.buildActivity(FileImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup();

        runImport();

        assertEquals(new TreeSet<>(Arrays.asList("ä.gpx")), names(FileUtils.getImportedDir()));
        assertEquals(1, TrackDatabase.instance.getAllTracks().size());
    }
}
