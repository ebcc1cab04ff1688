/*
 * Walks the rows of the legacy main menu on a freshly started map: show, search, new, map
 * material, settings and about. Each test goes down the screen chain with open(), acts on rows,
 * then hands results back with back() so the map can react. It then checks the map controller, the
 * track database, preferences or the intents the screens start. Map state is read only after
 * back() has reached the map, since results reach it no earlier.
 */
package com.ralsaria.smma.gui;

import static com.ralsaria.smma.gui.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

import app.db.TrackDatabase;
import app.map2.TileCounter;
import app.map3d.MapPosition;
import app.ui2.NamesListView;
import app.ui3.CheckRowLayout;
import app.ui3.RadioRowLayout;
import app.ui3.SearchBox;
import app.ui3.SearchInputView;
import app.ui3.SeekBarRow;
import app.util.FileUtils;
import app.util.LicenseManager;
import app.util.PurchaseControllerTest;
import app.util.PurchaseController;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * The map and its main menu, rebuilt for each test so screens never share state across tests.
     */
    private Map3DActivity map;
    private MainMenuActivity menu;

    @Before
    public void start() throws Exception {
        map = startMap();
        menu = mainMenu(map);
    }

    @Test
    public void showMenuTogglesStopsAndOpensTheLimesPageWhileLicenceRowsStayLocked() throws Exception {
        // Row 0 of the main menu is the show menu, with eight rows.
        ShowMenuActivity show = open(menu, 0, ShowMenuActivity.class);
        ListView list = show.getListView();
        assertEquals(8, list.getCount());
        // the stops row switches bus and rail stops
        boolean stops = show.prefs.getBoolean("show.bw_haltestellen.db", true);
        click(show, 3);
        assertEquals(!stops, show.prefs.getBoolean("show.bw_haltestellen.db", true));
        // leisure overlay, hiking and bike legends: marked, no check box, nothing opens
        // without a route row 0 is disabled; its view reused for the waypoint or Limes row works again
        for (int row : new int[] {2, 4})
            assertTrue(((CheckRowLayout) show.adapter.getView(row, show.adapter.getView(0, null, list), list)).getCheckBox0().isEnabled());
        for (int row = 5; row <= 7; row++) {
            CheckRowLayout r = (CheckRowLayout) show.adapter.getView(row, null, list);
            assertTrue(r.getTextView0().getText().toString().endsWith("(nur mit Vollversion)"));
            assertEquals(View.INVISIBLE, r.getCheckBox0().getVisibility());
            click(show, row);
            // getNextStartedActivityForResult takes the next start off the queue, so null means
            // this click started nothing.
            assertNull(shadowOf(show).getNextStartedActivityForResult());
        }
        // the Limes overlay is not loaded: its description page opens
        LegendActivity legend = open(show, 4, LegendActivity.class);
        // The legend's content is a layout whose first child is the WebView; the page goes in as
        // data with a base URL, which the shadow records.
        WebView page = (WebView) ((ViewGroup) content(legend)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Obergermanisch-Raetischer Limes"));
        // with a licence the hiking legend opens
        PurchaseControllerTest.payFullVersion();
        legend = open(show, 6, LegendActivity.class);
        assertEquals("Fernwanderwege", legend.getTitle());
        // shown before the map has made its controller, the waypoint row is off as the route row is
        java.lang.reflect.Field controller = Map3DActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        controller.set(null, null);
        assertFalse(((CheckRowLayout) show.adapter.getView(2, null, list)).getCheckBox0().isEnabled());
    }

    @Test
    public void coordinatesTypedInTheSearchMenuCentreTheMap() {
        SearchMenuActivity search = open(menu, 1, SearchMenuActivity.class);
        // Child 1 is the coordinate row with two text fields, latitude then longitude as the
        // asserts show; its second image view submits them.
        SearchInputView wgs = (SearchInputView) search.getListView().getChildAt(1);
        wgs.getEditText0().setText("48.5");
        wgs.getEditText1().setText("9.25");
        wgs.getImageView1().performClick();
        // The coordinates reach the map only as a result, so back() must run before the centre is
        // read; 1e-4 degrees allows for float rounding.
        back(search, menu, map);
        assertEquals(9.25, Map3DActivity.getController().centerPos.lon, 1e-4);
        assertEquals(48.5, Map3DActivity.getController().centerPos.lat, 1e-4);
    }

    @Test
    public void placeNameSearchFindsTheTownAndCentresTheMapOnIt() {
        SearchMenuActivity search = open(menu, 1, SearchMenuActivity.class);
        // Row 2 of the search menu is the place-name search, a search box above its result list.
        NamesdbSearchActivity names = open(search, 2, NamesdbSearchActivity.class);
        ViewGroup layout = (ViewGroup) content(names);
        SearchBox box = (SearchBox) layout.getChildAt(0);
        NamesListView list = (NamesListView) layout.getChildAt(1);
        // too short a text finds nothing
        box.setText("St");
        assertEquals(0, list.getCount());
        // Five letters narrow the names to one town.
        box.setText("Freib");
        assertEquals(1, list.getCount());
        // A null view is enough; the list's item listener only needs the position.
        list.performItemClick(null, 0, 0);
        back(names, search, menu, map);
        // Freiburg, grid 413000 / 5318000
        assertEquals(7.84, Map3DActivity.getController().centerPos.lon, 0.02);
        assertEquals(48.01, Map3DActivity.getController().centerPos.lat, 0.02);
    }

    @Test
    public void newPoiFromTheNewMenuStoresAWaypointAtTheMapCentre() {
        // Counting before and after keeps the test independent of waypoints already stored.
        int before = TrackDatabase.instance.getAllWaypoints().size();
        NewMenuActivity create = open(menu, 2, NewMenuActivity.class);
        // Row 0 of the new menu creates a point of interest; once the result reaches the map it
        // stores a waypoint and starts the waypoint screen for it.
        click(create, 0);
        back(create, menu, map);
        WaypointActivity poi = next(map, WaypointActivity.class);
        assertEquals(before + 1, TrackDatabase.instance.getAllWaypoints().size());
        // The waypoint screen has set result code 12 by the time it is created and shown, before
        // any tap.
        assertEquals(12, shadowOf(poi).getResultCode());
    }

    @Test
    public void setTargetFromTheNewMenuPutsTheTargetAtTheMapCentre() {
        NewMenuActivity create = open(menu, 2, NewMenuActivity.class);
        // Row 1 sets the target; back() delivers it so the map places the target at its own
        // centre.
        click(create, 1);
        back(create, menu, map);
        MapPosition target = Map3DActivity.getController().getTargetPos();
        assertEquals(Map3DActivity.getController().centerPos.lon, target.lon, 1e-4);
        assertEquals(Map3DActivity.getController().centerPos.lat, target.lat, 1e-4);
    }

    @Test
    public void mapMaterialStaysUnpaidShowsFreeTilesOrdersADownloadAndDeletesMaps() throws Exception {
        MapMaterialActivity material = open(menu, 3, MapMaterialActivity.class);
        // buying needs the store: without one nothing is bought
        click(material, 0);
        // Clicking the buy row without a store leaves the licence invalid and the label unchanged.
        assertFalse(LicenseManager.getInstance().hasValidLicense());
        assertEquals("Vollversion kaufen", material.adapter.getLabel(0));
        int limit = TileCounter.getInstance().getTileLimit();
        // No tiles used yet, so the free row shows the limit over itself, e.g. "500 / 500" for a
        // limit of 500.
        assertEquals("Freie Kartenkacheln:\n" + limit + " / " + limit, material.adapter.getLabel(1));
        // delete all maps empties the tile folder
        File tile = new File(FileUtils.getTilesDir(), "LGL/1/2/3.png");
        tile.getParentFile().mkdirs();
        assertTrue(tile.createNewFile());
        // Row 7 deletes all maps once confirmed; the tiles folder stays but is emptied.
        click(material, 7);
        confirm();
        assertEquals(0, FileUtils.getTilesDir().list().length);
        // a 5 km download goes back to the map
        click(material, 2);
        confirm();
        // The download order returns with result code 11, identifier 51 and the size in metres in
        // the x extra, 5000 for 5 km.
        assertEquals(11, shadowOf(material).getResultCode());
        Intent order = shadowOf(material).getResultIntent();
        assertEquals(51, order.getIntExtra("resultIdentifier", 0));
        assertEquals(5000, order.getIntExtra("com.ralsaria.smma.loadTiles.x", 0));
        // an unlocked sector adds its row after the first two; the last keys still follow
        TileCounter.getInstance().unlockSectors("3");
        // changePath still being last shows the sector row was inserted, not appended.
        assertEquals("changePath", material.adapter.getKey(material.adapter.getCount() - 1));
    }

    @Test
    public void settingsStoreMapSourceCoordinateFormatAndVolume() {
        // Row 4 of the main menu is the settings screen.
        SettingsMenuActivity settings = open(menu, 4, SettingsMenuActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Rows 1 and 2 choose the map source: row 1 sets the openMap flag, row 2 clears it;
        // opposite defaults make a missing write fail.
        click(settings, 1);
        assertTrue(prefs.getBoolean("com.ralsaria.bwma.openMap", false));
        click(settings, 2);
        assertFalse(prefs.getBoolean("com.ralsaria.bwma.openMap", true));
        click(settings, 4);
        // The default 2 differs from the expected 0, so only a real write passes.
        assertEquals(0, prefs.getInt("com.ralsaria.smma.latLonSecondsStringFormat", 2));
        ListView list = settings.getListView();
        assertTrue(((RadioRowLayout) list.getChildAt(4)).getRadioButton0().isChecked());
        // Row 8 is built from the adapter since it may not be among the drawn children; its
        // listener stores the value only when tracking stops, which the test calls by hand.
        SeekBar volume = ((SeekBarRow) list.getAdapter().getView(8, null, list)).getSeekBar();
        volume.setProgress(30);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(30, prefs.getInt("com.ralsaria.smma.volume", 50));
    }

    @Test
    public void aboutOpensTheHelpPdfThroughTheFileProviderAndShowsTheDeviceId() throws Exception {
        // Row 5 opens the about screen.
        AboutActivity about = open(menu, 5, AboutActivity.class);
        about.findViewById(207).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.ralsaria.bwma.provider", view.getData().getAuthority());
        // Reading through the content resolver shows the provider serves the file; a PDF starts
        // with the bytes "%PDF".
        try (InputStream pdf = about.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF", new String(FileUtils.readAllBytes(pdf), 0, 4, "US-ASCII"));
        }
        // The id comes from the purchase controller, so the test does not depend on the device's
        // value.
        String id = PurchaseController.getInstance().getUdid(about);
        assertEquals("ID: " + id, ((TextView) about.findViewById(209)).getText().toString());
    }
}
