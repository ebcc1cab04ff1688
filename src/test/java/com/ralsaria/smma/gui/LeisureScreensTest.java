/*
 * Robolectric tests of the leisure overlays, the Limes and leisure-point databases. Each test
 * writes an `ObjectDb` into the app's external files directory and switches it on in preferences,
 * starts the map, and waits until `MapObjects` has loaded the database's POI types. It then drives
 * menus through `MenuTestSupport` helpers. The checks cover stored visibility preferences, HTML
 * loaded into detail pages, the chosen route type, and that a found route centres the map on it.
 */
package com.ralsaria.smma.gui;

import static com.ralsaria.smma.gui.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralsaria.smma.gui.sm.SMActivity;
import com.ralsaria.smma.gui.sm.SMPoiActivity;
import com.ralsaria.smma.gui.sm.SMTrackActivity;
import com.ralsaria.smma.gui.sm.SMTrackSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

import app.map.MapObjects;
import app.map.ObjectDb;
import app.map2.MapOverlayPrefs;
import app.ui3.CheckRowLayout;
import app.ui3.SearchBox;
import app.util.PurchaseControllerTest;
import search.RouteCursorAdapter;

@RunWith(RobolectricTestRunner.class)
public class LeisureScreensTest {

    /** An overlay database on the device, switched on, as downloaded before. */
    private static ObjectDb overlay(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // The file name of package name plus `_preferences` is the one
        // `getDefaultSharedPreferences` uses. The key is "show." plus the database file name.
        // `commit` writes synchronously, so the map sees the switch when it starts.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("show." + name, true).commit();
        return new ObjectDb(new File(app.getExternalFilesDir(null), name));
    }

    /**
     * `MapObjects` loads in the background. This polls up to 200 times at 50 ms, about 10 seconds,
     * until at least `poiTypes` types are loaded. It returns the instance even if the count is
     * never reached, leaving the failure to later asserts.
     */
    private static MapObjects opened(String name, int poiTypes) throws InterruptedException {
        MapObjects objects = MapObjects.Companion.getInstances().get(name);
        for (int i = 0; i < 200 && objects.getPoiTypes().size() < poiTypes; i++) {
            Thread.sleep(50);
        }
        return objects;
    }

    @Test
    public void theLimesSettingsHideTheFortsAndOpenTheWatchtowerPage() throws Exception {
        ObjectDb limes = overlay("bw_limes.db");
        for (int type = 2; type <= 4; type++) {
            // Types 2, 3 and 4 are all named "Kastell"; the settings test below expects the forts
            // row to switch off types 3 and 4.
            limes.getDb().execSQL("insert into PoiTypes values(?, 'Kastell', null, 8, 8, 16, 0, 1000, 100000, null, 1)", new Object[] {type});
        }
        limes.close();
        Map3DActivity map = startMap();
        opened("bw_limes.db", 4);
        LimesSettingsActivity settings = open(open(mainMenu(map), 0, ShowMenuActivity.class), 4, LimesSettingsActivity.class);
        // Child 2 of the settings list is the forts row.
        CheckRowLayout forts = (CheckRowLayout) settings.getListView().getChildAt(2);
        forts.getCheckBox0().performClick();
        SharedPreferences prefs = settings.getSharedPreferences(settings.getPackageName() + "_preferences", 0);
        // A default of true means only an explicitly stored false passes, for each of the types 3
        // and 4.
        assertFalse(prefs.getBoolean("show.bw_limes.db.p.3", true));
        assertFalse(prefs.getBoolean("show.bw_limes.db.p.4", true));
        LegendActivity towers = open(settings, 3, LegendActivity.class);
        WebView page = (WebView) ((ViewGroup) content(towers)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Wachtürme"));
    }

    @Test
    public void aTappedLeisurePointOpensItsDetailPageWithItsTypeName() throws Exception {
        ObjectDb objects = overlay("bw_freizeit.db");
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The update has no WHERE clause, so every POI type gets the 4×4 PNG as its icon.
        objects.getDb().execSQL("update PoiTypes set icon = ?", new Object[] {png.toByteArray()});
        objects.poi(1, new PointF(9.2f, 48.8f), "Hütte");
        objects.close();
        Map3DActivity map = startMap();
        // the map view reports the point the user tapped
        map.onObjectsSelected(Collections.singletonList(opened("bw_freizeit.db", 1).loadPoiDetail(1)), false);
        Intent detail = shadowOf(map).getNextStartedActivity();
        SMPoiActivity poi = Robolectric.buildActivity(SMPoiActivity.class, detail).setup().get();
        WebView page = (WebView) ((ViewGroup) content(poi)).getChildAt(0);
        // The page shows the generated type label "Freizeitpunkt Typ 1" for type 1.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(">Freizeitpunkt Typ 1</span>"));
    }

    @Test
    public void withALicenceTheLeisureOverlayPicksTheRouteTypeAndARouteFoundLeadsToTheMap() throws Exception {
        ObjectDb objects = overlay("bw_freizeit.db");
        objects.route(7, new PointF(8.9f, 48.6f), "Albsteig");
        objects.close();
        Map3DActivity map = startMap();
        // The full version is bought only after the map has started; the later screens are
        // expected to see the licence.
        PurchaseControllerTest.payFullVersion();
        opened("bw_freizeit.db", 1);
        Application app = RuntimeEnvironment.getApplication();

        SMActivity overlay = open(open(mainMenu(map), 0, ShowMenuActivity.class), 5, SMActivity.class);
        click(overlay, 2);
        // Clicking row 2 of the overlay screen stores line type 2 in the default preferences.
        assertEquals(2, MapOverlayPrefs.getSelectedLineType(overlay.getSharedPreferences(app.getPackageName() + "_preferences", 0)));
        click(overlay, 1);

        MainMenuActivity menu = mainMenu(map);
        SearchMenuActivity search = open(menu, 1, SearchMenuActivity.class);
        SMTrackSearchActivity routes = open(search, 5, SMTrackSearchActivity.class);
        ViewGroup layout = (ViewGroup) content(routes);
        ((SearchBox) layout.getChildAt(1)).setText("Alb");
        RouteCursorAdapter found = (RouteCursorAdapter) layout.getChildAt(2);
        // The route query finishes asynchronously; idling lets its result reach the list before
        // the count is read.
        idle();
        assertEquals(1, found.getCount());
        found.performItemClick(null, 0, 0);
        SMTrackActivity route = next(routes, SMTrackActivity.class);
        WebView page = (WebView) ((ViewGroup) content(route)).getChildAt(0);
        // The route page is filled in the background, so this polls up to 10 seconds, idling the
        // main looper each time, until HTML is loaded.
        for (int i = 0; i < 200 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Albsteig"));
        // the search screen's banner keeps its own handler, which offers the route types
        ((ViewGroup) content(routes)).getChildAt(0).performClick();
        // The banner click on the search screen must not close the route screen. The next activity
        // started from the search screen is the route-type overlay.
        assertFalse(route.isFinishing());
        next(routes, SMActivity.class);
        // the banner leads back to the map, centred on the route
        ((ViewGroup) content(route)).getChildAt(1).performClick();
        // Walks back from the route screen through the search screens and menu to the map. The
        // map's controller is then expected to be centred on the route's point, lon 8.9 and lat
        // 48.6 within 1e-4.
        back(route, routes, search, menu, map);
        assertEquals(8.9, Map3DActivity.getController().centerPos.lon, 1e-4);
        assertEquals(48.6, Map3DActivity.getController().centerPos.lat, 1e-4);
    }
}
