package com.ralsaria.smma.gui;

import static com.ralsaria.smma.gui.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PointF;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralsaria.smma.gui.sm.SMActivity;
import com.ralsaria.smma.gui.sm.SMTrackActivity;
import com.ralsaria.smma.gui.sm.SMTrackSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.map.MapObjects;
import app.map.ObjectDb;
import app.map2.MapOverlayPrefs;
import app.ui3.SearchBox;
import app.util.LicenseManager;
import search.RouteCursorAdapter;

@RunWith(RobolectricTestRunner.class)
public class LeisureScreensTest {

    @Test
    public void withALicenceTheLeisureOverlayPicksTheRouteTypeAndARouteFoundLeadsToTheMap() throws Exception {
        // the leisure overlay database is on the device and switched on
        Application app = RuntimeEnvironment.getApplication();
        ObjectDb objects = new ObjectDb(new File(app.getExternalFilesDir(null), "bw_freizeit.db"));
        objects.route(7, new PointF(8.9f, 48.6f), "Albsteig");
        objects.close();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("show.bw_freizeit.db", true).commit();
        Map3DActivity map = startMap();
        LicenseManager.getInstance().createLicense("GPA.test", false);
        MapObjects leisure = MapObjects.Companion.getInstances().get("bw_freizeit.db");
        for (int i = 0; i < 200 && leisure.getLineTypes().isEmpty(); i++) {
            Thread.sleep(50);
        }

        SMActivity overlay = open(open(mainMenu(map), 0, ShowMenuActivity.class), 5, SMActivity.class);
        click(overlay, 2);
        assertEquals(2, MapOverlayPrefs.getSelectedLineType(overlay.getSharedPreferences(app.getPackageName() + "_preferences", 0)));
        click(overlay, 1);

        MainMenuActivity menu = mainMenu(map);
        SearchMenuActivity search = open(menu, 1, SearchMenuActivity.class);
        SMTrackSearchActivity routes = open(search, 5, SMTrackSearchActivity.class);
        ViewGroup layout = (ViewGroup) content(routes);
        ((SearchBox) layout.getChildAt(1)).setText("Alb");
        RouteCursorAdapter found = (RouteCursorAdapter) layout.getChildAt(2);
        idle();
        assertEquals(1, found.getCount());
        found.performItemClick(null, 0, 0);
        SMTrackActivity route = next(routes, SMTrackActivity.class);
        WebView page = (WebView) ((ViewGroup) content(route)).getChildAt(0);
        for (int i = 0; i < 200 && shadowOf(page).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Albsteig"));
        // the banner leads back to the map, centred on the route
        ((ViewGroup) content(route)).getChildAt(1).performClick();
        back(route, routes, search, menu, map);
        assertEquals(8.9, Map3DActivity.getController().centerPos.lon, 1e-4);
        assertEquals(48.6, Map3DActivity.getController().centerPos.lat, 1e-4);
    }
}
