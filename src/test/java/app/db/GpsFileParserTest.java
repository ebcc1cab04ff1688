/*
 * Round-trips tracks and waypoints through GPX export and GpsFileParser, checks how GPX times and
 * segments are read, and imports KML, a KML entry inside a zip, and a LOC file into TrackDatabase.
 * Before each test, setUp fixes the default time zone, points StorageHelper at the new activity
 * and re-initialises the shared database. After each test, restoreZone puts back the zone and
 * locale, because both are JVM-wide defaults that would otherwise carry into later tests.
 * importKml is the one path from parsed KML into the database: tracks first, then waypoints.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;

import app.map.StorageHelper;
import app.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsFileParserTest {
    /**
     * Captured when the instance is built; JUnit 4 builds one instance per test, so this is the
     * default from before setUp changes it.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private final Locale defaultLocale = Locale.getDefault();
    private Activity activity;
    /**
     * The shared TrackDatabase instance; every test and setUp work on this one object, not a new
     * one.
     */
    private final TrackDatabase db = TrackDatabase.instance;

    @Before
    public void setUp() {
        // Away from UTC, so times read as local time would show
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the path and then asking for it with this test's activity keeps the storage
        // path from pointing at an earlier test's activity.
        StorageHelper.setStoragePath(null);
        StorageHelper.getStoragePath(activity);
        // The static database handle is dropped before init, so no handle from an earlier test is
        // reused.
        TrackDatabase.database = null;
        db.init(activity);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
        Locale.setDefault(defaultLocale);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportedTrackAndWaypointAreReadBack() throws Exception {
        // times are written in ASCII digits whatever the device's locale
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        // Three points; the third is added as the start of a new part, so the export has to keep a
        // segment break.
        Track track = new Track();
        track.setName("Berg & Tal");
        track.setDescription("Über <Gipfel> & zurück");
        track.setColor(Color.RED);
        track.addPoint(new PointF(9.1f, 48.7f), 400f, false, 1_600_000_000_000L);
        track.addPoint(new PointF(9.2f, 48.8f), 420f, false, 1_600_000_060_000L);
        track.addPoint(new PointF(9.3f, 48.9f), 410f, true, 1_600_000_600_000L);
        File file = new File(FileUtils.getExportDir() + "/" + FileUtils.sanitizeFileName(track.getName()) + ".gpx");
        // exportGpx returns the file it wrote; the assert checks that it is the same path it was
        // given.
        assertEquals(file, track.exportGpx(file, activity));

        // The name and description contain &, < and >, so getting them back unchanged shows the
        // writer escapes XML text.
        Track back = new GpsFileParser().parseGpx(read(file)).getTracks().get(0);
        assertEquals("Berg & Tal", back.getName());
        assertEquals(track.getDescription(), back.getDescription());
        assertEquals(Color.RED, back.getColor());
        // List equality covers coordinates, elevation, time and the new-part flag of every point.
        assertEquals(track.getTrackpoints(), back.getTrackpoints());
        // 1_600_000_000_000 ms after the epoch is 2020-09-13T12:26:40Z, so the time is written in
        // UTC with Z even though the default zone is UTC+2.
        assertTrue(read(file).contains("<time>2020-09-13T12:26:40Z</time>"));

        // One text field holds ]]>, the sequence that ends an XML CDATA section, and the name
        // holds < and &; comparing the whole parsed list with the original checks that both
        // survive.
        Waypoint wp = new Waypoint(-1, new PointF(9.5f, 48.5f), 812.5f, "Hütte <A&B>", 1_600_000_000_000L, "a]]>b", 0, 0L);
        File wpFile = new File(FileUtils.getExportDir(), "wp.gpx");
        assertEquals(wpFile, wp.exportGpx(wpFile, activity));
        assertEquals(Arrays.asList(wp), new GpsFileParser().parseGpx(read(wpFile)).getWaypoints());
        assertTrue(read(wpFile).contains("<time>2020-09-13T12:26:40Z</time>"));

    }

    @Test
    public void gpxTimesHonourTheirZoneAndSegmentsStartNewParts() {
        // The first point is in UTC, the second is the same instant plus 500 ms written with a
        // +02:00 offset, and the third has no zone at all.
        String gpx = "<gpx><trk><name>T</name><trkseg>"
            + "<trkpt lat=\"48.0\" lon=\"9.0\"><time>2020-09-13T12:26:40Z</time></trkpt>"
            + "<trkpt lat=\"48.1\" lon=\"9.1\"><time>2020-09-13T14:26:40.500+02:00</time></trkpt>"
            + "</trkseg><trkseg>"
            + "<trkpt lat=\"48.2\" lon=\"9.2\"><time>2020-09-13T14:26:40</time></trkpt>"
            + "</trkseg></trk></gpx>";
        Track t = new GpsFileParser().parseGpx(gpx).getTracks().get(0);
        List<TrackPoint> p = t.getTrackpoints();
        assertEquals(1_600_000_000_000L, p.get(0).getTimestamp());
        // 14:26:40.500+02:00 is 12:26:40.500Z, which is 500 ms after the first point.
        assertEquals(1_600_000_000_500L, p.get(1).getTimestamp());
        // no zone: local time (Berlin, UTC+2 in September)
        assertEquals(1_600_000_000_000L, p.get(2).getTimestamp());
        // The first point of each trkseg starts a new part, so the points read true, false, true.
        assertEquals(Arrays.asList(true, false, true),
            Arrays.asList(p.get(0).isNewPart(), p.get(1).isNewPart(), p.get(2).isNewPart()));
        assertTrue(t.hasBreak());
    }

    /**
     * KML colours are aabbggrr, so ff0000ff is opaque red. Each coordinate tuple is
     * lon,lat,elevation.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
        + "<Style id=\"rot\"><LineStyle><color>ff0000ff</color><width>4.5</width></LineStyle></Style>"
        + "<Placemark><name>Weg</name><styleUrl>#rot</styleUrl>"
        + "<LineString><coordinates>9.1,48.7,400 9.2,48.8,420</coordinates></LineString></Placemark>"
        + "<Placemark><name>Gipfel</name><Point><coordinates>9.3,48.9,700</coordinates></Point></Placemark>"
        + "</Document></kml>";

    // As the map screen imports a shared KML
    private void importKml(java.io.InputStream in) {
        // Parses the stream as it comes and stores tracks before waypoints.
        GpsFileParser.KmlReader kml = new GpsFileParser().parseKml(in);
        for (Track t : kml.getTracks()) db.insertTrack(t);
        for (Waypoint w : kml.getWaypoints()) db.insertWaypoint(w);
    }

    @Test
    public void importsKmlKmzAndLoc() throws Exception {
        importKml(new ByteArrayInputStream(KML.getBytes(StandardCharsets.UTF_8)));
        Track t = db.getAllTracks().get(0);
        assertEquals("Weg", t.getName());
        assertEquals(Color.RED, t.getColor());
        // The line width comes from the LineStyle that the Placemark refers to through styleUrl
        // #rot.
        assertEquals(4.5f, t.getLineWidth(), 0f);
        // The third value of the second tuple, 9.2,48.8,420, becomes that point's elevation.
        assertEquals(420f, t.getTrackpoints().get(1).getElevation(), 0f);
        Waypoint w = db.getAllWaypoints().get(0);
        assertEquals("Gipfel", w.getName());
        // Lon becomes x and lat becomes y.
        assertEquals(new PointF(9.3f, 48.9f), w.getCoor());

        // KMZ: the first .kml entry of the zip
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A non-KML entry comes first, so the import cannot simply take the first entry.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("images/x.png"));
            out.write(1);
            out.putNextEntry(new ZipEntry("doc.kml"));
            out.write(KML.replace("Weg", "Zweg").getBytes(StandardCharsets.UTF_8));
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry e;
            // Skips entries until one ends in .kml. ZipInputStream is then positioned at that
            // entry's data and reports end of stream where the entry ends, so importKml sees only
            // doc.kml.
            while ((e = in.getNextEntry()) != null && !e.getName().endsWith(".kml")) { }
            importKml(in);
        }
        assertEquals("Zweg", db.getAllTracks().get(1).getName());

        // LOC, Latin-1 bytes without a declared encoding are read again as ISO-8859-1
        byte[] loc = ("<?xml version=\"1.0\"?><loc><waypoint><name id=\"GC1\"><![CDATA[Schöne Höhle]]></name>"
            + "<coord lat=\"48.5\" lon=\"9.25\"/></waypoint></loc>").getBytes(StandardCharsets.ISO_8859_1);
        // The coordinates are given as lat 48.5 and lon 9.25 and must come back as x 9.25 and y
        // 48.5.
        Waypoint fromLoc = new GpsFileParser().parseLoc(new ByteArrayInputStream(loc));
        db.insertWaypoint(fromLoc);
        // The waypoint is read back through its id from insert, so the name is checked after
        // storage as well as after parsing.
        Waypoint stored = db.getWaypoint(fromLoc.getPointId());
        assertEquals("Schöne Höhle", stored.getName());
        assertEquals(new PointF(9.25f, 48.5f), stored.getCoor());
    }
}
