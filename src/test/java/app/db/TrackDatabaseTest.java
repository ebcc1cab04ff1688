/*
 * Tests TrackDatabase on a database re-initialised before each test. The tests cover insert, list,
 * read, update and delete of tracks and waypoints, the order in which names are listed, and that
 * segment breaks survive storage. track() builds a test track from flat lon/lat pairs, and
 * withIdsReset lets stored points be compared with the points a track was built from.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {
    private final TrackDatabase db = TrackDatabase.instance;

    @Before
    public void openFreshDatabase() {
        TrackDatabase.database = null;
        db.init(RuntimeEnvironment.getApplication());
    }

    /**
     * lonLat holds lon,lat pairs, and i steps by 2, so the second point gets elevation 402 and
     * time 2000 ms. With no values the track has no points; an odd count reads past the end of the
     * array and throws.
     */
    private static Track track(String name, float... lonLat) {
        Track t = new Track();
        t.setName(name);
        for (int i = 0; i < lonLat.length; i += 2) {
            t.addPoint(new PointF(lonLat[i], lonLat[i + 1]), 400f + i, false, 1000L * i);
        }
        return t;
    }

    @Test
    public void storesListsEditsAndDeletesTracksAndWaypoints() {
        Track b = track("Bergtour", 9.1f, 48.7f, 9.2f, 48.8f, 9.3f, 48.9f);
        Track a = track("Albweg", 9.5f, 48.5f);
        // Bergtour is inserted before Albweg, but the list below returns Albweg first, so tracks
        // are listed by name, not in insert order.
        db.insertTrack(b);
        db.insertTrack(a);

        List<Track> all = db.getAllTracks();
        assertEquals(Arrays.asList("Albweg", "Bergtour"), Arrays.asList(all.get(0).getName(), all.get(1).getName()));
        // insertTrack has set b's id, which is what lets the stored track be found here.
        Track read = db.getTrack(b.getId());
        assertEquals(b.getTrackpoints(), withIdsReset(read.getTrackpoints()));
        assertEquals(9.3f, read.getTrackpoints().get(2).getCoor().x, 0f);

        read.setName("Bergtour neu");
        int oldId = read.getId();
        // updateTrack returns a different id. Afterwards the new id holds all three points and the
        // old id holds none, so callers must switch to the returned id.
        int newId = db.updateTrack(read);
        assertNotEquals(oldId, newId);
        assertEquals("Bergtour neu", db.getTrack(newId).getName());
        assertEquals(3, db.getTrack(newId).getTrackpoints().size());
        assertEquals(0, db.getTrack(oldId).getTrackpoints().size());

        // After the delete only Albweg is left, and the track's points are gone as well.
        db.deleteTrack(db.getTrack(newId));
        assertEquals(1, db.getAllTracks().size());
        assertEquals(0, db.getTrackPoints(newId).size());

        Waypoint w = new Waypoint();
        w.setName("Hütte");
        w.setCoor(new PointF(9.0f, 48.0f));
        db.insertWaypoint(w);
        Waypoint w2 = new Waypoint();
        w2.setName("Aussicht");
        // w2 gets no coordinates; it is inserted only to check the order in which waypoints are
        // listed.
        db.insertWaypoint(w2);
        w.setDescription("offen");
        // updateWaypoint returns 1 here, the count of rows it changed.
        assertEquals(1, db.updateWaypoint(w));
        assertEquals(w, db.getWaypoint(w.getPointId()));
        assertEquals("Aussicht", db.getAllWaypoints().get(0).getName());
        db.deleteWaypoint(w);
        assertEquals(1, db.getAllWaypoints().size());
        // Looking up a deleted waypoint gives a waypoint whose id is -1, not null.
        assertEquals(-1, db.getWaypoint(w.getPointId()).getPointId());
    }

    // Stored points get new ids; compare what the track holds
    private static List<TrackPoint> withIdsReset(List<TrackPoint> read) {
        List<TrackPoint> out = new ArrayList<>();
        for (TrackPoint p : read) {
            // Id 0 matches the id that points built with addPoint compare with, so only the
            // track's own data is compared.
            out.add(new TrackPoint(0, p.isNewPart(), p.getCoor(), p.getElevation(), p.getTimestamp()));
        }
        return out;
    }

    @Test
    public void umlautsAndSharpSSortAfterTheirBaseLetters() {
        // Mixed case, an umlaut at the start, and ß next to ss and Ss spellings.
        for (String name : new String[] {"Pfad", "öl", "Ozon", "ober", "straße", "Strassen", "strasse"}) {
            db.insertTrack(track(name));
            Waypoint w = new Waypoint();
            w.setName(name);
            db.insertWaypoint(w);
        }
        // Case is ignored (ober before Ozon), ö sorts after every o word, and ß sorts after ss.
        // Tracks and waypoints must both come out in this order.
        List<String> expected = Arrays.asList("ober", "Ozon", "öl", "Pfad", "strasse", "Strassen", "straße");
        assertEquals(expected, names(db.queryTracks()));
        assertEquals(expected, names(db.queryWaypoints()));
    }

    /**
     * Reads the name column of every row and closes the cursor before returning.
     */
    private static List<String> names(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return out;
    }

    @Test
    public void segmentBreaksSurviveStorage() {
        Track t = track("Zwei Teile", 9.1f, 48.7f, 9.2f, 48.8f);
        // This point starts a second part, so the stored track has exactly one break.
        t.addPoint(new PointF(9.4f, 48.6f), 500f, true, 5000L);
        t.addPoint(new PointF(9.5f, 48.6f), 510f, false, 6000L);
        // A track built only with new-part false has no break.
        assertFalse(track("Ein Teil", 9.1f, 48.7f, 9.2f, 48.8f).hasBreak());
        db.insertTrack(t);

        Track read = db.getTrack(t.getId());
        assertTrue(read.hasBreak());
        List<Boolean> parts = new ArrayList<>();
        for (TrackPoint p : read.getTrackpoints()) {
            parts.add(p.isNewPart());
        }
        // The first point comes back flagged as a new part even though it was added with false.
        // The only other true is the break at the third point.
        assertEquals(Arrays.asList(true, false, true, false), parts);
    }
}
