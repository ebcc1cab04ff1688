/*
 * Covers the track and waypoint screens reached from the show and search menus. Each test stores
 * an item in the shared track database, finds its row by name, renames it through the text field
 * screen, shares it as GPX, shows it on the map and deletes it. sharedGpx reads the shared file
 * back through the content resolver; rowOf maps a name to a list row. Renames are checked in the
 * database right after type(), since that step already delivered the new name to the screen.
 */
package com.ralsaria.smma.gui;

import static com.ralsaria.smma.gui.MenuTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import app.db.Track;
import app.db.TrackDatabase;
import app.db.Waypoint;
import app.map3d.MapController;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class TrackWaypointScreensTest {

    private Map3DActivity map;
    private MainMenuActivity menu;
    /**
     * The same database instance the screens read, so items inserted here appear in their lists.
     */
    private final TrackDatabase db = TrackDatabase.instance;

    @Before
    public void start() throws Exception {
        map = startMap();
        menu = mainMenu(map);
    }

    /** The GPX text that a share chooser started by the screen offers. */
    private static String sharedGpx(android.app.Activity screen) throws Exception {
        // The screen starts a chooser; the send intent inside it carries the GPX as a stream URI.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = screen.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return FileUtils.readStream(in);
        }
    }

    /** The list row of a stored track or waypoint; the waypoint list has the current target above. */
    private static int rowOf(android.app.ListActivity list, String name) {
        // The waypoint list's first row is the target, which is not among the adapter's items, so
        // adapter positions shift by one there.
        int header = list instanceof WaypointListActivity ? 1 : 0;
        // No upper bound: the loop runs until the name is found, so a name not in the list has no
        // fallback value.
        for (int i = 0; ; i++) {
            Cursor c = (Cursor) list.getListAdapter().getItem(i);
            if (name.equals(c.getString(c.getColumnIndex("name")))) return i + header;
        }
    }

    @Test
    public void aTrackFromTheListIsRenamedSharedAsGpxShownOnTheMapAndDeleted() throws Exception {
        Track t = new Track();
        t.setName("Runde");
        t.addPoint(new PointF(9.1f, 48.7f), 400f, false, 1000L);
        t.addPoint(new PointF(9.2f, 48.8f), 450f, false, 61000L);
        // Counted before the insert, so the final delete check compares against it.
        int tracks = db.getAllTracks().size();
        db.insertTrack(t);

        ShowMenuActivity show = open(menu, 0, ShowMenuActivity.class);
        // Row 1 of the show menu is the track list.
        TrackListActivity list = open(show, 1, TrackListActivity.class);
        TrackActivity track = open(list, rowOf(list, "Runde"), TrackActivity.class);
        type(track, "Abendrunde");
        assertEquals("Abendrunde", db.getTrack(t.getId()).getName());
        // Row 7 shares the track; a trkpt element shows its points were written into the GPX.
        click(track, 7);
        assertTrue(sharedGpx(track).contains("<trkpt"));
        // back to map: the track becomes the active one and the map centres on its first point
        click(track, 5);
        // The result travels through all four screens to the map, which makes the track active and
        // centres on it.
        back(track, list, show, menu, map);
        MapController controller = Map3DActivity.getController();
        assertEquals(t.getId(), controller.getActiveTrackId());
        assertEquals(9.1, controller.centerPos.lon, 1e-4);
        assertEquals(48.7, controller.centerPos.lat, 1e-4);

        // the active track row of the show menu opens it again; delete removes it
        show = open(mainMenu(map), 0, ShowMenuActivity.class);
        track = open(show, 0, TrackActivity.class);
        // Row 8 deletes once confirmed; the active id falls back to -1 because the deleted track
        // was the active one.
        click(track, 8);
        confirm();
        assertEquals(tracks, db.getAllTracks().size());
        assertEquals(-1, controller.getActiveTrackId());
    }

    @Test
    public void aWaypointFromTheListIsRenamedSharedShownOnTheMapAndDeleted() throws Exception {
        Waypoint w = new Waypoint();
        w.setName("Quelle");
        w.setCoor(new PointF(8.5f, 48.2f));
        db.insertWaypoint(w);

        // Minus the waypoint just inserted, so after deleting it the count should return to this.
        int defaults = db.getAllWaypoints().size() - 1;
        SearchMenuActivity search = open(menu, 1, SearchMenuActivity.class);
        WaypointListActivity list = open(search, 3, WaypointListActivity.class);
        // row 0 is the current target: there is none, so it does nothing
        click(list, 0);
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        WaypointActivity poi = open(list, rowOf(list, "Quelle"), WaypointActivity.class);
        type(poi, "Brunnen");
        assertEquals("Brunnen", db.getWaypoint(w.getPointId()).getName());
        // Row 4 shares the waypoint with its new name in the GPX; row 3 then shows it on the map.
        click(poi, 4);
        assertTrue(sharedGpx(poi).contains("Brunnen"));
        click(poi, 3);
        back(poi, list, search, menu, map);
        assertEquals(8.5, Map3DActivity.getController().centerPos.lon, 1e-4);
        assertEquals(48.2, Map3DActivity.getController().centerPos.lat, 1e-4);

        // A new chain from the map's menu opens the list again, now showing the renamed point.
        list = open(open(mainMenu(map), 1, SearchMenuActivity.class), 3, WaypointListActivity.class);
        poi = open(list, rowOf(list, "Brunnen"), WaypointActivity.class);
        click(poi, 5);
        confirm();
        assertEquals(defaults, db.getAllWaypoints().size());
    }
}
