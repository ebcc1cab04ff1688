package com.ralsaria.smma;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;

import com.ralsaria.mapslibrary.LocationUpdatesService;
import com.ralsaria.mapslibrary.MapView;
import com.ralsaria.smma.core.services.LocationManager;
import com.ralsaria.smma.gui.Map3DActivity;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.Singletons;
import app.db.TrackDatabase;
import app.importer.ImportController;
import app.map.CoordinateConverter;
import app.map.DownloadManager;
import app.map.LocationController;
import app.map.MapObjects;
import app.map.MapTestSupport;
import app.map.StorageHelper;
import app.map2.TileCounter;
import app.map2.TrailController;
import app.map3d.MapController;
import app.resources.AssetController;
import app.util.LicenseManager;
import app.util.PurchaseController;

/** Starts the legacy program from Main's launcher intent and follows Main into the map. */
public final class LegacyApp {

    public static Main main;
    public static Intent toMap;

    private LegacyApp() {}

    public static Map3DActivity start() throws Exception {
        return start(null);
    }

    /** With tiles: the stand-in serves tiles around the centre before the map window gets focus. */
    public static Map3DActivity start(File tiles) throws Exception {
        // a new run of the app: no singleton or open database is left from an earlier one
        Singletons.restart(MapController.class, TrailController.class, PurchaseController.class, LicenseManager.class,
                TileCounter.class, AssetController.class, ImportController.class, LocationManager.class,
                LocationController.class);
        TrackDatabase.database = null;
        StorageHelper.setStoragePath(null);
        MapObjects.Companion.getInstances().clear();
        for (String queue : new String[] {"pendingQueue", "activeQueue", "queuedMapUrls"}) {
            java.lang.reflect.Field f = DownloadManager.class.getDeclaredField(queue);
            f.setAccessible(true);
            ((java.util.Collection<?>) f.get(null)).clear();
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        // storage is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the location service binds as on a device
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(new Intent()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class);
        main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        toMap = shadowOf(main).getNextStartedActivityForResult().intent;
        Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class, toMap).setup().get();
        if (tiles != null)
            serveTiles(tiles, map.mapView, Color.BLUE);
        map.mapView.onWindowFocusChanged(true);
        MapTestSupport.INSTANCE.waitFor("the map", () -> map.mapView.mapBufferIsReady() && !map.mapView.isRecomputing());
        return map;
    }

    /** Opens the main menu, which returns the given result to the map. */
    public static void fromMenu(Map3DActivity map, int resultCode, Intent data) {
        map.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** The tile file of the shown level at the map's centre. */
    public static File centreTile(MapView mapView) {
        PointF t = CoordinateConverter.instance.wgsToTile(mapView.getCenter(), mapView.getProjection(), mapView.getLevel());
        return tile(mapView, (int) Math.floor(t.x), (int) Math.floor(t.y));
    }

    /** The file of tile x, y of the shown level. */
    public static File tile(MapView mapView, int x, int y) {
        return new File(mapView.tileHandler.buildTilePath(mapView.getLevel().getLayerName(), x, y,
                mapView.getLevel().getTilematrix(), "png"));
    }

    /** Serves one-colour tiles of the shown level, 5 x 5 around the centre, from the stand-in. */
    public static void serveTiles(File root, MapView mapView, int color) {
        PointF t = CoordinateConverter.instance.wgsToTile(mapView.getCenter(), mapView.getProjection(), mapView.getLevel());
        byte[] data = MapTestSupport.INSTANCE.encrypted(MapTestSupport.INSTANCE.png(color));
        for (int x = (int) Math.floor(t.x) - 2; x <= (int) Math.floor(t.x) + 2; x++)
            for (int y = (int) Math.floor(t.y) - 2; y <= (int) Math.floor(t.y) + 2; y++)
                MapTestSupport.INSTANCE.serveTile(root, mapView, mapView.getLevel(), x, y, data);
    }

    public static void idle() {
        MapTestSupport.INSTANCE.idle();
    }
}
