package com.ralsaria.mapslibrary

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.PointF
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import app.db.TrackDatabase
import app.map.CoordinateConverter
import app.map.MapObjects
import app.map.MapTestSupport.waitFor
import app.map.ObjectDb
import app.ui.TrackEditFragment
import com.ralsaria.mapslibrary.Screen.fragment
import com.ralsaria.mapslibrary.Screen.settle
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A file manager's content provider: content://files.test/PATH gives the file at PATH with the type set here. */
class FilesProvider : ContentProvider() {
    /**
     * Static, so the file types registered by one open call stay for later calls in the same
     * process. A path without an entry gets a null type.
     */
    companion object { val types = mutableMapOf<String, String>() }
    override fun onCreate() = true
    override fun getType(uri: Uri) = types[uri.path]
    /**
     * The mode is ignored and the file is opened read-only. uri.path is the file's absolute path,
     * because open builds the URI from file.path.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Queries, inserts, deletes and updates do nothing; only the type and the file are served.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class RoutingImportTest {
    private lateinit var storage: File
    private val db get() = TrackDatabase.instance
    private val c = PointF(16.37f, 48.21f)
    /**
     * Offsets from c in degrees, with dx along the longitude and dy along the latitude.
     */
    private fun p(dx: Float, dy: Float) = PointF(c.x + dx, c.y + dy)

    @Before fun setUp() { storage = Screen.reset() }

    /** Moves the map to [at]. A move asked for while a redraw ends on another thread can be dropped (MapView.finishedCreating), so it is asked again. */
    private fun moveTo(map: MapView, at: PointF, ready: () -> Boolean = { true }) = waitFor("the map at $at") {
        // Exact float comparison works because the centre is set from these very values.
        val there = map.center.x == at.x && map.center.y == at.y
        // Asks for the move again on each poll while the map is idle and not yet there, so a
        // dropped request is repeated.
        if (!map.isRecomputing && !there) map.center = PointF(at.x, at.y)
        !map.isRecomputing && there && ready()
    }

    /** Centres the map on [at], taps the centre and picks row [choice] of the offered targets. */
    private fun tapAndPick(activity: MapActivity, at: PointF, choice: Int) {
        val map = activity.mapView
        // Also waits until the trail database has lines loaded, so the tap finds a link to offer
        // targets on.
        moveTo(map, at) { MapObjects.instances["ch_trails.db"]!!.lines.isNotEmpty() }
        map.onSingleTapUp(Screen.touch(MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f))
        settle()
        // The dialog that the tap opened is the target picker. performItemClick selects row choice
        // in its list.
        val picker = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        picker.listView.performItemClick(null, choice, 0)
        settle()
    }

    @Test
    fun routesFromATappedPointOverAnIntermediateGoalAndSavesTheRoute() {
        // A - B - C - D on the trail network
        ObjectDb(File(storage, "ch_trails.db")).apply {
            // Three links of 0.001 degree of longitude each, joining A to B, B to C and C to D
            // along one latitude.
            link(1, c, p(0.001f, 0f), 0)
            link(2, p(0.001f, 0f), p(0.002f, 0f), 0)
            link(3, p(0.002f, 0f), p(0.003f, 0f), 0)
            close()
        }
        Screen.prefs.edit().putInt("mapScale", 25000).putFloat("lat", c.x).putFloat("lon", c.y).commit()
        val activity = Screen.start()
        // the host registers the trail network as the region's object data
        val trails = MapObjects(activity, "ch_trails.db", "Wanderwege")
        // The trail data is set up in Mercator projection and read from the test's storage folder.
        trails.initialize(activity.mapView, MapView.Projection.MERCATOR, storage.path)
        waitFor("the trail types") { trails.lineTypes.isNotEmpty() }
        // away and back again, so the trails load around the taps
        moveTo(activity.mapView, p(0.05f, 0f))

        // D with row 0 sets the first goal. B with row 2 adds a second goal. A with row 1 then
        // computes the route from A, saves it and opens it in the track editor.
        tapAndPick(activity, p(0.003f, 0f), 0)
        assertEquals(1, activity.mapView.goals!!.size)
        tapAndPick(activity, p(0.001f, 0f), 2)
        assertEquals(2, activity.mapView.goals!!.size)
        tapAndPick(activity, c, 1)
        // single fails unless the route is the one and only stored track.
        val route = db.allTracks.single()
        assertTrue(route.name.startsWith("Route "))
        // Only x is compared, since all points share one latitude. distinct drops repeated values
        // where consecutive points coincide.
        val points = db.getTrack(route.id).trackpoints.map { it.coor.x }
        // the route runs over B up to the start of the goal's link
        assertEquals(listOf(c.x, p(0.001f, 0f).x, p(0.002f, 0f).x), points.distinct())
        assertTrue(fragment<Any>(activity) is TrackEditFragment)

        // Row 3 of the picker clears all goals.
        tapAndPick(activity, c, 3)
        assertNull(activity.mapView.goals)
    }

    private fun open(file: File, type: String?): MapActivity {
        // Registers the provider under the authority files.test. Each open call registers it again
        // before starting.
        Robolectric.setupContentProvider(FilesProvider::class.java, "files.test")
        type?.let { FilesProvider.types[file.path] = it }
        return Screen.start(Intent(Intent.ACTION_VIEW, Uri.parse("content://files.test" + file.path)))
    }

    @Test
    fun importsGpxKmlKmzAndLocFilesSentToIt() {
        val dir = File(storage, "downloads").apply { mkdirs() }
        val gpx = File(dir, "tour.gpx").apply { writeText("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\">\n" +
            "<wpt lat=\"48.3\" lon=\"16.3\"><name>Quelle</name></wpt>\n<trk><name>Tour</name><trkseg>\n" +
            "<trkpt lat=\"48.21\" lon=\"16.37\"></trkpt>\n<trkpt lat=\"48.22\" lon=\"16.38\"></trkpt>\n</trkseg></trk>\n</gpx>\n") }
        var activity = open(gpx, "application/gpx+xml")
        assertEquals("Tour", fragment<TrackEditFragment>(activity).track.name)
        // The toast reports the number of tracks imported, here one.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 tracks"))
        // Settles twice, then polls until the map is centred on the imported track's first
        // latitude.
        Screen.settle(); settle()
        waitFor("the map at the track") { activity.mapView.center.y == 48.21f }

        val kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" +
            "<Placemark><name>Gipfel</name><Point><coordinates>16.3,48.9,700</coordinates></Point></Placemark></Document></kml>"
        open(File(dir, "gipfel.kml").apply { writeText(kml) }, "application/vnd.google-earth.kml+xml")
        val kmz = File(dir, "hütte.kmz")
        // A KMZ file here is a zip holding doc.kml, with the same placemark renamed.
        ZipOutputStream(kmz.outputStream()).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(kml.replace("Gipfel", "Hütte").toByteArray()) }
        open(kmz, "application/vnd.google-earth.kmz")
        // a LOC file is told by its contents
        open(File(dir, "hoehle.loc").apply { writeText("<?xml version=\"1.0\"?>\n<loc version=\"1.0\">\n" +
            "<waypoint><name id=\"GC1\"><![CDATA[Höhle]]></name><coord lat=\"48.5\" lon=\"16.25\"/></waypoint></loc>") }, null)

        // Sorted, because the order of the stored waypoints is not fixed. One waypoint comes from
        // the GPX file and one each from the KML, KMZ and LOC files.
        assertEquals(listOf("Gipfel", "Höhle", "Hütte", "Quelle"), db.allWaypoints.map { it.name }.sorted())
    }

    @Test
    fun movesTheLegacyDatabaseOverOnTheFirstStart() {
        // An SQLite file in storage with the older waypoint, track and trackCoors tables. Its
        // positions are whole-number BEV coordinates of c.
        val legacy = File(storage, "smma.db.png")
        val xy = CoordinateConverter.instance.wgsToProjected(c, MapView.Projection.BEV)
        SQLiteDatabase.openOrCreateDatabase(legacy, null).use { old ->
            old.execSQL("create table waypoint(_id integer primary key, x int, y int, imageName text, name text, timestamp int)")
            old.execSQL("create table track(_id integer primary key, name text, description text, lineColorAlpha int, lineColorRed int, lineColorGreen int, lineColorBlue int, lineSize int)")
            old.execSQL("create table trackCoors(_id integer primary key, track_id int, x int, y int, z real, latitude real, longitude real, name text, description text, imageName text, timestamp int, accuracy real, speed real)")
            // The stored timestamp 1500 is expected back as 1_500_000, so the migration multiplies
            // it by 1000.
            old.execSQL("insert into waypoint(x, y, name, timestamp) values(?, ?, 'Alte Hütte', 1500)", arrayOf(xy.x.toInt(), xy.y.toInt()))
            old.execSQL("insert into track values(1, 'Alte Runde', '', 255, 255, 0, 0, 3)")
            // Three track points 100 units apart in x, all with elevation 500, for the three-point
            // check below.
            for (i in 0..2) old.execSQL("insert into trackCoors(track_id, x, y, z, timestamp) values(1, ?, ?, 500, 1500)",
                arrayOf(xy.x.toInt() + i * 100, xy.y.toInt()))
        }
        val activity = Screen.start()
        // The test treats the appearance of smma_old.db.png in storage as the end of the
        // migration.
        waitFor("the migration") { File(storage, "smma_old.db.png").exists() }

        val waypoint = db.allWaypoints.single()
        assertEquals("Alte Hütte", waypoint.name)
        // The x coordinate comes back in degrees within 0.0001 of c, even though the projected
        // values were cut to whole numbers.
        assertEquals(c.x, waypoint.coor.x, 0.0001f)
        assertEquals(1_500_000L, waypoint.timestamp)
        assertEquals(3, db.getTrack(db.allTracks.single { it.name == "Alte Runde" }.id).trackpoints.size)
        // After the migration, the migrationDownloadDone preference is set to true.
        assertTrue(Screen.prefs.getBoolean(activity.getString(R.string.migrationDownloadDone), false))
    }
}
