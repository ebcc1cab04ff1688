package com.ralsaria.smma;

import static com.ralsaria.smma.LegacyApp.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.smma.gui.MainMenuActivity;
import com.ralsaria.smma.gui.Map3DActivity;
import com.ralsaria.smma.gui.ReportActivity;
import com.ralsaria.smma.gui.TrackActivity;
import com.ralsaria.smma.gui.WaypointActivity;
import com.ralsaria.smma.core.services.DownloadTask;
import com.ralsaria.smma.gui.sm.SMPoiActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import kotlin.io.FilesKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.db.Track;
import app.db.Waypoint;
import app.db.TrackDatabase;
import app.map.CoordinateConverter;
import app.map.DownloadManager;
import app.map.MapObjects;
import app.map.MapTestSupport;
import app.map.ObjectDb;
import app.map3d.MapController;
import app.map3d.MapPosition;
import app.resources.AssetController;
import app.util.FileUtils;
import app.map2.TileCounter;
import app.map2.TileMassDownloader;
import app.map2.TrailController;
import app.stubs.FileServer;
import app.util.LicenseManager;
import app.util.MapRecordListener;

/** The jobs of the legacy map screen, each started from Main as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMapTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private FileServer server;

    @Before public void serve() throws Exception {
        root = tmp.newFolder("www");
        server = MapTestSupport.INSTANCE.startServer(root);
    }

    @After public void stop() {
        server.stop();
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        MapTestSupport.INSTANCE.waitFor(what, condition::getAsBoolean);
    }

    @Test
    public void showsTheMapWithTilesFromTheStandInZoomsAndLeavesWithBack() throws Exception {
        Map3DActivity map = LegacyApp.start(root);
        MapView mapView = map.mapView;
        waitFor("the centre tile from the stand-in", () -> LegacyApp.centreTile(mapView).isFile() && mapView.mapBufferIsReady());
        // the top bar shows the centre's grid coordinates; a touch on them opens the map mode view
        assertTrue(map.getBottomBar().statusText.getText().toString().startsWith("E "));
        map.toggleWaypointPanel();
        assertEquals(50000, mapView.getLevel().getMapScale());
        mapView.zoomIn();
        waitFor("the next level", () -> mapView.getLevel().getMapScale() == 10000);

        // the menu key opens the main menu
        map.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(map).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Back closes the map mode view, then leaves the map with 99, and Main with it
        map.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(map.isFinishing());
        map.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(99, shadowOf(map).getResultCode());
        shadowOf(LegacyApp.main).receiveResult(LegacyApp.toMap, 99, null);
        assertTrue(LegacyApp.main.isFinishing());
    }

    @Test
    public void createsAWaypointAtTheCentre() throws Exception {
        Map3DActivity map = LegacyApp.start();
        PointF center = map.mapView.getCenter();
        LegacyApp.fromMenu(map, 13, null);
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        WaypointActivity waypoint = Robolectric.buildActivity(WaypointActivity.class, intent).setup().get();
        assertEquals(12, shadowOf(waypoint).getResultCode());
        PointF stored = null;
        for (Waypoint w : TrackDatabase.instance.getAllWaypoints())
            if (w.getName().startsWith("POI "))
                stored = w.getCoor();
        assertEquals(center.x, stored.x, 1e-6);
        assertEquals(center.y, stored.y, 1e-6);
    }

    @Test
    public void aMassDownloadAroundTheCentreStopsAtTheFreeQuota() throws Exception {
        Map3DActivity map = LegacyApp.start(root);
        TileCounter counter = TileCounter.getInstance();
        for (int i = counter.getRemainingTiles(); i > 3; i--)
            counter.incrementTileCounter();
        Intent data = new Intent().putExtra("resultIdentifier", 51).putExtra("com.ralsaria.smma.loadTiles.x", 500);
        LegacyApp.fromMenu(map, 11, data);
        waitFor("the free tiles", () -> counter.getRemainingTiles() <= 0);
        // no more tile downloads, and no pinch zoom, without a licence
        assertFalse(LicenseManager.getInstance().hasValidLicense());
        assertFalse(map.canDownload());
        assertFalse(map.hasPendingWork());
    }

    @Test
    public void aTileThatCannotBeWrittenIsReportedAsFailedOnly() throws Exception {
        String url = "http://tiles.example/disk/BWMM02/t.png";
        MapTestSupport.INSTANCE.serve(root, url, MapTestSupport.INSTANCE.png(Color.RED));
        // a file stands where the tile's folder would be
        File tile = new File(tmp.newFile("taken"), "t.png");
        List<String> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
        DownloadTask task = new DownloadTask(url, tile.getPath(), DownloadTask.ResourceType.pixelkarte256, false, false, false, new MapRecordListener() {
            public void onDownloadFailed(String u, String p, double t, String error) { reports.add("failed"); }
            public void onDownloadSaved(String u, String p, double t, boolean fromServer, boolean keep) { reports.add("stored"); }
            public void onDownloadReceived(String u, String p, double t, boolean f, boolean k, byte[] b, int x, int y) { reports.add("received"); }
        });
        task.start();
        task.join();
        assertEquals(Arrays.asList("failed"), reports);
    }

    @Test
    public void theMapResumedWithoutStorageShowsTheStorageError() throws Exception {
        LegacyApp.start();
        ActivityController<Map3DActivity> map = Robolectric.buildActivity(Map3DActivity.class, LegacyApp.toMap).setup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        map.pause().resume();
        assertEquals(AssetController.getInstance().getString("sdCardFailed"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void recordsAGpsTrackFromFedFixesAndStoresIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Map3DActivity map = LegacyApp.start();
        LegacyApp.fromMenu(map, 14, null);
        // the status bar tells of the recording
        assertTrue(map.getTrackBar().messageText.getText().toString().startsWith(AssetController.getInstance().getString("recording")));
        LocationManager platform = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.7758 + i * 0.001);
            fix.setLongitude(9.1829);
            fix.setTime(1_000_000L + i * 1000);
            fix.setAccuracy(5);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(platform).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // the left button ends the recording, stores the track and opens it
        map.getBottomBar().getChildAt(0).performClick();
        Intent opened = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(TrackActivity.class.getName(), opened.getComponent().getClassName());
        Track stored = TrackDatabase.instance.getTrack(opened.getIntExtra("_id", -1));
        assertEquals(3, stored.getTrackpoints().size());
        assertEquals(48.7778, stored.getTrackpoints().get(2).getCoor().y, 1e-4);
        // editing the active track; a tap on the edited track stores it and opens it again
        LegacyApp.fromMenu(map, 22, null);
        Track edited = map.mapView.getTrackToEdit();
        assertEquals(3, edited.getTrackpoints().size());
        map.onTrackTapped(edited);
        assertNull(map.mapView.getTrackToEdit());
        assertEquals(TrackActivity.class.getName(), shadowOf(map).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // in GPS mode a fix from the platform centres the map on it
        Map3DActivity.getController().setLocationMode(MapController.LocationMode.gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8);
        fix.setLongitude(9.25);
        fix.setTime(2_000_000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(platform).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // a buffer still being built around the track's start puts its centre back until the fix's own is built
        waitFor("the map centred on the fix", () -> Math.abs(Map3DActivity.getController().centerPos.lat - 48.8) < 1e-4);
        // switched off, the legacy updates stop (their receiver would outlive this test)
        Map3DActivity.getController().setLocationMode(MapController.LocationMode.allOff);
    }

    @Test
    public void anotherActiveTrackIsFollowedAndKeepsTheTrackStatus() throws Exception {
        Map3DActivity map = LegacyApp.start();
        MapController controller = Map3DActivity.getController();
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            Track t = new Track();
            t.addPoint(p(0.01f * i), 0, true, 0);
            ids[i] = (int) TrackDatabase.instance.insertTrack(t);
        }
        controller.setActiveTrackId(ids[0]);
        controller.setMapStatusInfo(MapController.StatusInfo.track);
        map.loadActiveTrack();
        // the new active track's first point becomes the target; the status stays on the track
        controller.setActiveTrackId(ids[1]);
        assertEquals(p(0.01f).x, controller.getTargetPos().lon, 1e-5);
        assertEquals(MapController.StatusInfo.track, controller.getMapStatusInfo());
        // without an active track the status leaves the track
        controller.setActiveTrackId(-1);
        assertEquals(MapController.StatusInfo.centerPosCH1903, controller.getMapStatusInfo());
    }

    /** Offers the overlay databases on start: bus stops later, the given one now (served by the stand-in). */
    private Map3DActivity startWithOverlay(String db, ObjectDb objects) throws Exception {
        objects.close();
        MapTestSupport.INSTANCE.serve(root, "https://maps.example/" + db, java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), db).toPath()));
        MapTestSupport.INSTANCE.serve(root, "https://maps.example/" + db + ".version", "1".getBytes());
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("show." + db, true).commit();
        Map3DActivity map = LegacyApp.start();
        List<Dialog> offers = ShadowDialog.getShownDialogs();
        ((AlertDialog) offers.get(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((AlertDialog) offers.get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("show.bw_haltestellen.db", true));
        waitFor(db, () -> MapObjects.Companion.getInstances().get(db).getLineTypes().size() == 1);
        return map;
    }

    private static final PointF C = new PointF(9.182932f, 48.775845f);

    private static PointF p(float dx) {
        return new PointF(C.x + dx, C.y);
    }

    @Test
    public void aTappedPoiOpensItsScreen() throws Exception {
        ObjectDb objects = new ObjectDb(new File(tmp.getRoot(), "bw_freizeit.db"));
        objects.poi(1, C, "Hütte");
        objects.getDb().execSQL("update PoiTypes set icon = ?", new Object[] {MapTestSupport.INSTANCE.png(Color.RED)});
        Map3DActivity map = startWithOverlay("bw_freizeit.db", objects);
        waitFor("the POI", () -> MapObjects.Companion.getInstances().get("bw_freizeit.db").getPois().size() == 1);
        map.mapView.onTouchCoordinate(C, false);
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(SMPoiActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Hütte", opened.getStringExtra("name"));
        assertFalse(Robolectric.buildActivity(SMPoiActivity.class, opened).setup().get().isFinishing());
    }

    @Test
    public void routesBetweenTwoTappedPointsOverTheTrailsDatabase() throws Exception {
        ObjectDb objects = new ObjectDb(new File(tmp.getRoot(), "bw_trails.db"));
        // trail nodes 0.003 degrees apart, more than a tap's reach at scale 50000
        objects.link(1, C, p(0.003f), 0);
        objects.link(2, p(0.003f), p(0.006f), 0);
        objects.link(3, p(0.006f), p(0.009f), 0);
        Map3DActivity map = startWithOverlay("bw_trails.db", objects);
        waitFor("the trails", () -> MapObjects.Companion.getInstances().get("bw_trails.db").getLines().size() > 0);
        // a tap on the trail's end: set it as goal
        map.mapView.onTouchCoordinate(p(0.006f), false);
        map.onContextItemSelected(new RoboMenuItem(0));
        // a tap on its start: route from here
        map.mapView.onTouchCoordinate(C, false);
        map.onContextItemSelected(new RoboMenuItem(1));
        Track route = TrackDatabase.instance.getTrack(Map3DActivity.getController().getActiveTrackId());
        assertEquals(C.x, route.getTrackpoints().get(0).getCoor().x, 1e-6);
        assertTrue(route.getTrackpoints().size() >= 2);
        // an intermediate goal goes first; clearing removes all goals
        map.mapView.onTouchCoordinate(p(0.003f), false);
        map.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(p(0.003f).x, map.mapView.getGoals().get(0).x, 1e-6);
        map.onContextItemSelected(new RoboMenuItem(3));
        assertNull(map.mapView.getGoals());
    }

    @Test
    public void eachResultCodeDoesWhatItsBranchSays() throws Exception {
        Map3DActivity map = LegacyApp.start(root);
        MapController controller = Map3DActivity.getController();
        // update maps: a stored tile far from the view comes again from the stand-in, one it does not serve stays
        MapView mapView = map.mapView;
        PointF t = CoordinateConverter.instance.wgsToTile(mapView.getCenter(), mapView.getProjection(), mapView.getLevel());
        int x = (int) Math.floor(t.x) + 20, y = (int) Math.floor(t.y);
        File served = LegacyApp.tile(mapView, x, y), unserved = LegacyApp.tile(mapView, x + 1, y);
        byte[] old = MapTestSupport.INSTANCE.png(Color.GREEN), red = MapTestSupport.INSTANCE.png(Color.RED);
        for (File stored : new File[] {served, unserved}) {
            stored.getParentFile().mkdirs();
            FilesKt.writeBytes(stored, old);
        }
        MapTestSupport.INSTANCE.serveTile(root, mapView, mapView.getLevel(), x, y, MapTestSupport.INSTANCE.encrypted(red));
        String unservedUrl = MapTestSupport.INSTANCE.tileUrl(mapView, mapView.getLevel(), x + 1, y);
        LegacyApp.fromMenu(map, 11, new Intent().putExtra("resultIdentifier", 53));
        // a failed download's URL is remembered by the download manager
        waitFor("the updated tile", () -> served.isFile() && Arrays.equals(red, FilesKt.readBytes(served))
                && DownloadManager.INSTANCE.isQueued(new DownloadManager.Download(unservedUrl, "", mapView, false, false, false))
                && mapView.mapBufferIsReady() && !mapView.isRecomputing());
        assertArrayEquals(old, FilesKt.readBytes(unserved));
        // a result without its data, and "centre on target" without a target, leave the map as it is
        PointF before = map.mapView.getCenter();
        LegacyApp.fromMenu(map, 11, null);
        LegacyApp.fromMenu(map, 21, null);
        assertEquals(before.x, map.mapView.getCenter().x, 1e-6);
        // centre the map on a position
        LegacyApp.fromMenu(map, 11, new Intent().putExtra("resultIdentifier", 50)
                .putExtra("com.ralsaria.smma.centerpos.x", 9.3f).putExtra("com.ralsaria.smma.centerpos.y", 48.7f));
        waitFor("the new centre", () -> Math.abs(map.mapView.getCenter().x - 9.3f) < 1e-4);
        // the centre becomes the target
        LegacyApp.fromMenu(map, 15, null);
        assertEquals(48.7, controller.getTargetPos().latitude, 1e-4);
        // measuring, drawing a new track
        LegacyApp.fromMenu(map, 24, null);
        assertTrue(map.mapView.isMeasuring());
        LegacyApp.fromMenu(map, 23, null);
        assertEquals(-1, controller.getActiveTrackId());
        // measuring with a track: two points either side of the centre
        LegacyApp.fromMenu(map, 25, null);
        List<app.db.TrackPoint> ends = map.mapView.getTrackToEdit().getTrackpoints();
        assertEquals(2, ends.size());
        assertTrue(ends.get(0).getCoor().x < 9.3f && ends.get(1).getCoor().x > 9.3f);
        // sector downloads start nothing without a purchased sector
        LegacyApp.fromMenu(map, 11, new Intent().putExtra("resultIdentifier", 52));
        assertFalse(TileMassDownloader.getInstance().isRunning());
        // a new GPS track without the location permission: the privacy dialog, whose OK asks for it
        LegacyApp.fromMenu(map, 14, null);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AssetController.getInstance().getString("MenuLocationPrivacy"), shadowOf(privacy).getMessage().toString());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // screenshot, then the report screen
        LegacyApp.fromMenu(map, 11, new Intent().putExtra("resultIdentifier", 55));
        assertTrue(new File(FileUtils.getStoragePath() + "report.png").isFile());
        assertEquals(ReportActivity.class.getName(), shadowOf(map).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // the hidden 3D unlock
        LegacyApp.fromMenu(map, 98, null);
        assertEquals(MapController.LocationMode.compassOnly, controller.getLocationMode());
    }

    /** Centres the map on a grid position as a returning screen does (11/50). */
    private static void centreOn(Map3DActivity map, int gridX, int gridY) {
        MapPosition at = new MapPosition(gridX, gridY);
        at.gridToWgs();
        LegacyApp.fromMenu(map, 11, new Intent().putExtra("resultIdentifier", 50)
                .putExtra("com.ralsaria.smma.centerpos.x", (float) at.lon).putExtra("com.ralsaria.smma.centerpos.y", (float) at.lat));
    }

    @Test
    public void theMenusRouteResultsPlanOverTheHikingTrails() throws Exception {
        Map3DActivity map = LegacyApp.start();
        MapController controller = Map3DActivity.getController();
        int x = controller.centerPos.gridX, y = controller.centerPos.gridY;
        // a hiking trail of three nodes 300 m apart, east of the centre
        PreferenceManager.getDefaultSharedPreferences(map).edit().putInt("com.ralsaria.bwma.doTrail", 2).commit();
        SQLiteDatabase trails = SQLiteDatabase.openOrCreateDatabase(FileUtils.getStoragePath() + "LGLtrails.db", null);
        trails.execSQL("create table wp (id integer primary key, x integer, y integer)");
        trails.execSQL("create table link (wp1 integer, wp2 integer)");
        for (int i = 1; i <= 3; i++)
            trails.execSQL("insert into wp values (?, ?, ?)", new Object[] {i, x + 300 * (i - 1), y});
        trails.execSQL("insert into link values (1, 2), (2, 3)");
        trails.close();
        // 17: the centre becomes the goal; at the trail's other end, 17 adds it and routes from there
        int none = controller.getActiveTrackId();
        LegacyApp.fromMenu(map, 17, null);
        waitFor("the first route", () -> controller.getActiveTrackId() != none);
        centreOn(map, x + 600, y);
        waitFor("the new centre", () -> controller.centerPos.gridX == x + 600);
        int first = controller.getActiveTrackId();
        LegacyApp.fromMenu(map, 17, null);
        waitFor("the route", () -> controller.getActiveTrackId() != first);
        Track route = TrackDatabase.instance.getTrack(controller.getActiveTrackId());
        assertEquals("Route", route.getName());
        assertEquals(3, route.getTrackpoints().size());
        assertEquals(controller.centerPos.lon, route.getTrackpoints().get(0).getCoor().x, 1e-4);
        // 20: the centre becomes the target; 19 (to the background) keeps it; 18 drops the route
        LegacyApp.fromMenu(map, 20, null);
        LegacyApp.fromMenu(map, 19, null);
        assertEquals(controller.centerPos.lat, controller.getTargetPos().latitude, 1e-4);
        LegacyApp.fromMenu(map, 18, null);
        assertEquals(-1, controller.getActiveTrackId());
        assertFalse(TrailController.getSharedInstance().hasViaPoints());
        // nodes stored off the whole metre have no id for the nearest trail point: no route, and the map says so
        trails = SQLiteDatabase.openDatabase(FileUtils.getStoragePath() + "LGLtrails.db", null, SQLiteDatabase.OPEN_READWRITE);
        trails.execSQL("update wp set x = x + 0.5");
        trails.close();
        LegacyApp.fromMenu(map, 17, null);
        waitFor("the no-route message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AssetController.getInstance().getString("noroute").equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void theGridIsUtmZone32() throws Exception {
        // the map's default centre in Stuttgart; UTM 32N (ETRS89) worked out by hand from the Krüger series
        MapPosition there = new MapPosition(48.775845, 9.182932);
        there.wgsToGrid();
        assertEquals(513440, there.gridX, 1);
        assertEquals(5402554, there.gridY, 1);
        MapPosition back = new MapPosition(513440, 5402554);
        back.gridToWgs();
        assertEquals(48.775845, back.lat, 1e-5);
        assertEquals(9.182932, back.lon, 1e-5);
    }
}
