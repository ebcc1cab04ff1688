/*
 * Robolectric tests of the geology feature: the search screen, POI detail screens, reading
 * `geology2.db` and the overlay settings menu. Each test starts from a fresh legacy app, restarted
 * `GeologyController` and `ImportController` singletons, and no cached helper for `geology2.db`.
 * It also starts a file server rooted in a temporary folder, so downloads are answered from files
 * under it. `writeDb` builds a small database holding a quarry with a track link and a panorama.
 * Tests place it either where the server serves it or directly where the controller reads it, and
 * some then alter its tables to probe failing queries.
 */
package com.ralsaria.smma.geology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralsaria.smma.gui.LegendActivity;
import com.ralsaria.smma.gui.TrackChartTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.Singletons;
import app.db.TrackDatabase;
import app.geology.ui.GeologyListView;
import app.importer.ImportController;
import app.map.MapTestSupport;
import app.stubs.FileServer;
import app.ui3.CheckRowLayout;
import app.ui3.IconTextIconRow;
import app.ui3.TextImageRow;
import app.ui3.WebRow;
import app.util.DatabaseHelper;
import app.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class GeologyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private FileServer server;
    /**
     * The legacy app's activity, used as the context for strings, preferences, database opening
     * and imports.
     */
    private Activity app;

    @Before
    public void setUp() throws Exception {
        app = TrackChartTest.legacyApp();
        // Singletons and the static importing flag live for the whole test process. Without this
        // reset a test could inherit the previous test's loaded database, overlay settings or an
        // unfinished import.
        Singletons.restart(GeologyController.class, ImportController.class);
        ImportController.importing = false;
        // `DatabaseHelper` keeps its helpers in a private static map keyed by file name. Removing
        // the `geology2.db` entry by reflection makes the next open read the file this test
        // writes, not a helper left over from an earlier test.
        java.lang.reflect.Field f = DatabaseHelper.class.getDeclaredField("instances");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).remove("geology2.db");
        root = tmp.newFolder("www");
        // The server answers requests from files under `root`, laid out by host and path, as the
        // first test shows with `downloads.example/iPhone/2012/geology/geology2.db`.
        server = MapTestSupport.INSTANCE.startServer(root);
    }

    @After
    public void stop() {
        // Runs in `@After`, so the server is stopped even when a test fails.
        server.stop();
    }

    /** geology2.db with a quarry (with a track) and a panorama, both named "... Blauen"; codes in German. */
    private static void writeDb(File file) {
        // The target path can lie several directories deep under the server root, and SQLite will
        // not create missing parent directories.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // `codetable` maps an (attribute, code) pair to German text. The inserted rows cover the
        // quarry's `nameCode` 1, `groupCode` 2 and `descCode` 3, plus codes 5100 and 5108 for its
        // `typ`. From these the second test expects the title "Rohstoffe: Granite".
        db.execSQL("CREATE TABLE codetable (attribute INTEGER, code INTEGER, de TEXT)");
        db.execSQL("CREATE TABLE pois (origID INTEGER, name TEXT, descCode INTEGER, url TEXT, foto_url TEXT, nameCode INTEGER,"
                + " kanton TEXT, gmdCode INTEGER, productCode INTEGER, groupCode INTEGER, track_url TEXT, subtitleCode INTEGER,"
                + " contact TEXT, typ INTEGER, x INTEGER, y INTEGER)");
        db.execSQL("CREATE TABLE objectpart (id INTEGER, name TEXT, groupCode INTEGER, poiID INTEGER, productCode INTEGER,"
                + " placeCode INTEGER, age TEXT, reference TEXT, url TEXT)");
        // The `|` in the description text is expected to become a line break in the summary row,
        // as the second test asserts.
        db.execSQL("INSERT INTO codetable VALUES (6, 1, 'Steinbruch Blauen'), (1, 2, 'Granit'), (3, 3, 'Ein alter|Steinbruch'),"
                + " (5, 5100, 'Rohstoffe'), (5, 5108, 'Granite')");
        // The quarry's x and y are expected to come back from a search tap as about lon 7.67, lat
        // 47.84. Its `track_url` is the link the detail page offers as TRACK.
        db.execSQL("INSERT INTO pois VALUES (101, 'Granitsteinbruch Blauen', 3, 'www.geo.example/blauen', '', 1, 'BS', 0, 0, 2,"
                + " 'http://downloads.example/geology/Blauen.gpx', 0, '', 5108, 400000, 5300000)");
        // The panorama stores `west.jpg` in `url` and `ost.jpg` in `foto_url`. The long-tap test
        // expects `ost.jpg` as the first image.
        db.execSQL("INSERT INTO pois VALUES (102, 'Panorama Blauen', 0, 'west.jpg', 'ost.jpg', 1, '', 0, 0, 2, '', 0, '', 7000, 401000, 5301000)");
        db.close();
    }

    /**
     * Depth-first search that returns the first view matching the type, the root included, or
     * null. A match deep in an earlier child wins over a later sibling.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theMissingDatabaseIsDownloadedFromTheServerAndSearched() throws Exception {
        writeDb(new File(root, "downloads.example/iPhone/2012/geology/geology2.db"));
        GeologySearchActivity search = Robolectric.buildActivity(GeologySearchActivity.class).setup().get();
        // With no database on the device, opening the search screen offers its download in an
        // alert dialog.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.example.mapapp.R.string.downloadgeopois), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts an asynchronous download, so the test waits for the file
        // before typing.
        MapTestSupport.INSTANCE.waitFor("geology2.db", () -> GeologyController.databaseFile().exists());

        View content = search.findViewById(android.R.id.content);
        EditText box = find(content, EditText.class);
        GeologyListView list = find(content, GeologyListView.class);
        // Fewer than 3 letters search nothing
        box.setText("Bl");
        assertNull(list.getAdapter());
        // The trailing newline submits the query. Both POI names contain "Blauen", so there are
        // two rows and the quarry comes first.
        box.setText("Blauen\n");
        assertEquals(2, list.getAdapter().getCount());
        IconTextIconRow row = (IconTextIconRow) list.getAdapter().getView(0, null, list);
        assertEquals("Granitsteinbruch Blauen", row.getTextView0().getText().toString());

        // A long tap on the panorama opens its images
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Intent panorama = shadowOf(search).getNextStartedActivity();
        // Only the file name comes from the database; the test expects the host and directory
        // prefix to be added by the code under test.
        assertEquals("http://content.example/iPhone/2012/geology/panoramen/ost.jpg", panorama.getStringExtra("url0"));
        PanoramaActivity images = Robolectric.buildActivity(PanoramaActivity.class, panorama).setup().get();
        assertTrue(shadowOf(find(images.findViewById(android.R.id.content), WebView.class)).getLastLoadDataWithBaseURL().data.contains("ost.jpg"));

        // A tap shows the quarry's layer and returns its position (lon/lat) to the map
        list.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        // Result code 11 and `resultIdentifier` 50 are what the map receives. The centre extras
        // are compared with a tolerance of 0.05 degrees.
        assertEquals(11, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(50, result.getIntExtra("resultIdentifier", 0));
        assertEquals(7.67, result.getFloatExtra("com.ralsaria.smma.centerpos.x", 0), 0.05);
        assertEquals(47.84, result.getFloatExtra("com.ralsaria.smma.centerpos.y", 0), 0.05);
        assertTrue(GeologyController.getInstance().hasGeologyBit(8));
    }

    @Test
    public void aPoisDetailIsShownAndItsTrackDownloadedIntoTheImportDirectoryAndImported() throws Exception {
        writeDb(GeologyController.databaseFile());
        // The track's GPX is registered on the server before any screen asks for it, so the TRACK
        // link can download it.
        MapTestSupport.INSTANCE.serve(root, "http://downloads.example/geology/blauen.gpx",
                "<gpx><trk><name>Blauen-Rundweg</name><trkseg><trkpt lat=\"47.5\" lon=\"7.6\"></trkpt></trkseg></trk></gpx>"
                        .getBytes(StandardCharsets.UTF_8));
        // The map screen has its import and its controller
        ImportController.getInstance(app);
        TrackChartTest.legacyMap(app);

        // A long tap on the quarry found by the search
        GeologySearchActivity search = Robolectric.buildActivity(GeologySearchActivity.class).setup().get();
        // "Granit" matches only "Granitsteinbruch Blauen", so position 0 in the list is the
        // quarry.
        find(search.findViewById(android.R.id.content), EditText.class).setText("Granit\n");
        GeologyListView list = find(search.findViewById(android.R.id.content), GeologyListView.class);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        GeologyPoiActivity poi = Robolectric.buildActivity(GeologyPoiActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("Rohstoffe: Granite", poi.getTitle().toString());
        ListView rows = poi.getListView();
        // Row 0 is a web header whose HTML holds the bold name from `nameCode`, the canton
        // followed by a line break, and the TRACK link. Row 1 is the text summary.
        WebView header = ((WebRow) rows.getAdapter().getView(0, null, rows)).getWebView();
        String html = shadowOf(header).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Steinbruch Blauen</b>") && html.contains("BS<br>") && html.contains(">TRACK</a>"));
        TextImageRow summary = (TextImageRow) rows.getAdapter().getView(1, null, rows);
        assertEquals("Ein alter\nSteinbruch", summary.getTextView().getText().toString());

        // The TRACK link
        shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "http://downloads.example/geology/Blauen.gpx");
        // The import starts half a second after the download
        MapTestSupport.INSTANCE.waitFor("the import", () -> {
            // Idling the main looper 100 ms per check advances Robolectric's clock, so the delayed
            // import actually runs while the test waits.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return TrackDatabase.instance.getAllTracks().size() == 1 && !ImportController.importing;
        });
        assertEquals("Blauen-Rundweg", TrackDatabase.instance.getAllTracks().get(0).getName());
        // The downloaded file is named after the POI's name text "Steinbruch Blauen", not after
        // the URL's file name.
        assertTrue(new File(FileUtils.getImportedDir(), "Steinbruch Blauen.gpx").exists());
        // The progress dialog shown during download and import must be dismissed once the import
        // finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMonumentPartListsItsReferencesWithAnArrowOnlyForThoseWithALink() throws Exception {
        writeDb(GeologyController.databaseFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(GeologyController.databaseFile().getPath(), null, 0);
        // The monument is inserted with only id, name and `typ`; the other columns stay null. Its
        // two parts differ only in reference text and link.
        db.execSQL("INSERT INTO pois (origID, name, typ) VALUES (201, 'Münster', 4001)");
        db.execSQL("INSERT INTO objectpart VALUES (1, 'Portal', 2, 201, 0, 1, 'Jura', 'Buch', 'www.geo.example/portal'),"
                + " (2, 'Portal', 2, 201, 0, 2, 'Jura', 'Heft', '')");
        db.close();
        // The rows were written behind the controller's back, so it reopens the database before
        // the detail screen reads it.
        GeologyController.getInstance().openPoiDatabase(app);
        GeologyPoiActivity poi = Robolectric.buildActivity(GeologyPoiActivity.class,
                new Intent(app, GeologyPoiActivity.class).putExtra("id", 201)).setup().get();
        // The group "Granit", then its part
        poi.getListView().performItemClick(null, 2, 2);
        GeologyPoiActivity part = Robolectric.buildActivity(GeologyPoiActivity.class, shadowOf(poi).getNextStartedActivity()).setup().get();
        ListView refs = part.getListView();
        TextImageRow row = (TextImageRow) refs.getAdapter().getView(2, null, refs);
        // This row shows an arrow bitmap, which is expected only for a reference with a link.
        assertNotNull(((BitmapDrawable) row.getImageView().getDrawable()).getBitmap());
        // The row reused for the reference without a link
        refs.getAdapter().getView(4, row, refs);
        assertNull(((BitmapDrawable) row.getImageView().getDrawable()).getBitmap());
    }

    @Test
    public void aMonumentWhosePartsCannotBeReadLoadsWithoutThem() throws Exception {
        writeDb(GeologyController.databaseFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(GeologyController.databaseFile().getPath(), null, 0);
        db.execSQL("DROP TABLE objectpart");
        // This rebuilt `objectpart` lacks the `productCode`, `placeCode`, `age`, `reference` and
        // `url` columns, so each part-related query can be made to fail in turn.
        db.execSQL("CREATE TABLE objectpart (id INTEGER, name TEXT, groupCode INTEGER, poiID INTEGER)");
        db.execSQL("INSERT INTO objectpart VALUES (1, 'Portal', 0, 201), (2, 'Turm', 0, 202)");
        db.execSQL("INSERT INTO pois (origID, name, typ) VALUES (201, 'Münster', 4001), (202, 'Burg', 4007), (203, 'Brücke', 4003)");
        db.close();
        GeologyController geo = GeologyController.getInstance();
        // The helper returned here is the same one the controller queries, so the `ALTER` and
        // `DROP` statements below change what later loads see.
        DatabaseHelper opened = geo.getPoiDatabase(app);
        // Each part's own query fails (no productCode, placeCode or age column)
        geo.loadPoi(201, app);
        // The POI's own row still loads, with zero parts listed.
        assertEquals("Münster", geo.getPoiDetails().name);
        assertEquals(0, geo.getPoiDetails().count());
        // The references' query fails (no reference column): the part is listed without them
        opened.execute("ALTER TABLE objectpart ADD COLUMN productCode INTEGER");
        opened.execute("ALTER TABLE objectpart ADD COLUMN placeCode INTEGER");
        opened.execute("ALTER TABLE objectpart ADD COLUMN age TEXT");
        geo.loadPoi(202, app);
        assertEquals(2, geo.getPoiDetails().count());
        // The parts' query fails
        opened.execute("DROP TABLE objectpart");
        // With no `objectpart` table at all, the POI still loads with its name.
        geo.loadPoi(203, app);
        assertEquals("Brücke", geo.getPoiDetails().name);
    }

    @Test
    public void theOverlaySettingsAreStoredAndALegendRowOpensItsLegend() throws Exception {
        // No database exists yet, so opening the menu shows the download offer first.
        GeologyActivity menu = Robolectric.buildActivity(GeologyActivity.class).setup().get();
        // No database yet: "later" downloads nothing
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView rows = menu.getListView();
        ((CheckRowLayout) rows.getAdapter().getView(1, null, rows)).getCheckBox0().performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("com.ralsaria.bwma.doGeologyMap", false));
        // The glacier map replaces the geology map
        ((CheckRowLayout) rows.getAdapter().getView(2, null, rows)).getCheckBox0().performClick();
        ((CheckRowLayout) rows.getAdapter().getView(6, null, rows)).getCheckBox0().performClick();

        // Restarting the controller makes it read only what was stored. The map overlay is then
        // off, the glacier map is on and geology bit 2 is set, all from the preferences.
        Singletons.restart(GeologyController.class);
        GeologyController restarted = GeologyController.getInstance();
        assertFalse(restarted.isMapOverlayEnabled());
        assertTrue(restarted.isGlacierVisible());
        assertTrue(restarted.hasGeologyBit(2));
        // Declining the offer must not have started a download.
        assertFalse(GeologyController.databaseFile().exists());

        // Tapping row 6 itself, not its checkbox, opens the legend titled "Geotope".
        rows.performItemClick(null, 6, 6);
        Intent legend = shadowOf(menu).getNextStartedActivity();
        assertEquals(LegendActivity.class.getName(), legend.getComponent().getClassName());
        assertEquals("Geotope", legend.getStringExtra("title"));
    }
}
