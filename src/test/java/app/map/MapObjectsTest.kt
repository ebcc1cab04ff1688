/*
 * Builds small object databases with ObjectDb and runs MapObjects against a real MapView. The
 * tests cover name search and the nearest POI, lines loaded per type with BEV coordinates turned
 * back into lon/lat, and a database downloaded from a local server, drawn, and hit by a tap.
 * Native graphics mode gives the map buffer real pixels to read. The server, when a test starts
 * one, is stopped after the test.
 */
package app.map

import android.graphics.Color
import android.graphics.PointF
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.serve
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.stubs.FileServer
import com.ralsaria.mapslibrary.MapView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapObjectsTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: FileServer? = null
    private val center = PointF(16.37f, 48.21f)

    @After fun stop() { server?.stop() }

    /**
     * Offsets are in degrees from the centre: dx in lon, dy in lat.
     */
    private fun p(dx: Float, dy: Float) = PointF(center.x + dx, center.y + dy)

    @Test
    fun searchesPoiAndRouteNamesAndNamesTheNearestPoi() {
        val storage = tmp.newFolder("storage")
        // Two POIs of the type ObjectDb always creates, and one route named Weg.
        ObjectDb(File(storage, "names.db")).apply {
            poi(1, center, "Hütte")
            poi(2, p(0.01f, 0.01f), "Naturpark")
            route(7, center, "Weg")
            close()
        }
        val mapView = openMap("BEV.json", 25000, center, TestDelegate(), File(tmp.root, "tiles"), focus = false)
        val objects = MapObjects(mapView.activity, "names.db", "Ortsdaten")
        objects.initialize(mapView, MapView.Projection.MERCATOR, storage.path)
        // ObjectDb always writes exactly one POI type, so one loaded type means the database has
        // been read.
        waitFor("the database") { objects.poiTypes.size == 1 }

        // Reads the given column of every row; use closes the cursor.
        fun names(cursor: android.database.Cursor, column: Int) =
            cursor.use { generateSequence { if (it.moveToNext()) it.getString(column) else null }.toList() }
        // prefix match first, then a match anywhere in the name
        assertEquals(listOf("Hütte"), names(runBlocking { objects.searchPois("Hüt") }!!, 2))
        assertEquals(listOf("Naturpark"), names(runBlocking { objects.searchPois("park") }!!, 2))
        assertEquals(listOf("Weg"), names(objects.searchRoutes("e", 1), 1))
        // The tap point is 0.001° from Naturpark in each axis but about 0.013° from Hütte.
        assertEquals("Naturpark", objects.findNearestPoiName(p(0.009f, 0.009f)))
    }

    @Test
    fun loadsTheLinesOfEachShownTypeAndPutsBevObjectsAtTheirPlace() {
        val storage = tmp.newFolder("storage")
        // This database stores BEV projected coordinates, not lon/lat.
        fun bev(p: PointF) = CoordinateConverter.instance.wgsToProjected(p, MapView.Projection.BEV)
        ObjectDb(File(storage, "bev.db")).apply {
            // Type 2 is shown at start; type 3 is not.
            db.execSQL("insert into LinkTypes values(2, 'Steig', 0, 0, 255, 255, 4, 1000, 100000, null, 0, 1)")
            db.execSQL("insert into LinkTypes values(3, 'Piste', 0, 255, 0, 255, 4, 1000, 100000, null, 0, 0)")
            poi(1, bev(center), "Hütte")
            link(1, bev(center), bev(p(0.0005f, 0f)), 7)
            val end = bev(p(0f, 0.0005f))
            // A second link, of type 2, running from the centre north.
            db.execSQL("insert into link values(2, ?, ?, ?, ?, 2, 8, 0)", arrayOf(bev(center).x, bev(center).y, end.x, end.y))
            close()
        }
        val mapView = openMap("BEV.json", 25000, center, TestDelegate(), File(tmp.root, "tiles"), focus = false)
        val objects = MapObjects(mapView.activity, "bev.db", "Ortsdaten")
        objects.initialize(mapView, MapView.Projection.BEV, storage.path)

        // type 3 is switched off, so types 1 and 2 are shown; stored UTM coordinates come back as lon/lat
        waitFor("the objects") { objects.pois.size == 1 && objects.lines.size == 2 }
        // The loaded lines are of types 1 and 2, and the POI lies within 0.0001° of where it was
        // put.
        assertEquals(listOf(1, 2), objects.lines.map { it.lineType.type }.sorted())
        assertEquals(center.x, objects.pois[0].coor.x, 0.0001f)
        assertEquals(center.y, objects.pois[0].coor.y, 0.0001f)
    }

    @Test
    fun downloadsTheObjectDatabaseDrawsItsObjectsAndHitsThemOnATap() {
        val root = tmp.newFolder("www")
        val dbFile = File(tmp.root, "freizeit.db")
        // Naturpark lies 0.5° away. Two links cross the centre east to west on route 7, and a
        // square area spans ±0.004° around it.
        ObjectDb(dbFile).apply {
            poi(1, center, "Hütte")
            poi(2, p(0.5f, 0.5f), "Naturpark")
            link(1, p(-0.003f, 0f), center, 7)
            link(2, center, p(0.003f, 0f), 7)
            route(7, center, "Weg")
            area(2, listOf(p(-0.004f, -0.004f), p(0.004f, -0.004f), p(0.004f, 0.004f), p(-0.004f, 0.004f)))
            close()
        }
        serve(root, "https://maps.example/freizeit.db", dbFile.readBytes())
        // A version file is served next to the database.
        serve(root, "https://maps.example/freizeit.db.version", "3".toByteArray())
        server = startServer(root)
        val delegate = TestDelegate()
        val mapView = openMap("BEV.json", 25000, center, delegate, File(tmp.root, "tiles"))
        val storage = tmp.newFolder("storage")

        val objects = MapObjects(mapView.activity, "freizeit.db", "Freizeit-Daten")
        // The download is started only when initialize returns true.
        if (objects.initialize(mapView, MapView.Projection.MERCATOR, storage.path)) objects.downloadDatabase()

        // The wait ends when exactly one POI, one line and one area are loaded.
        waitFor("the objects around the centre") { objects.pois.size == 1 && objects.lines.size == 1 && objects.areas.size == 1 }
        val mid = (mapView.iSize / 2).toInt()
        waitFor("the line drawn through the centre") {
            // The buffer may not exist yet, so failures count as not yet drawn. Red is the colour
            // ObjectDb gives link type 1.
            runCatching { mapView.mapBuffer.bitmap.getPixel(mid, mid) }.getOrNull() == Color.RED
        }
        // Green matches the fill of area type 1 (0, 255, 0, opaque).
        assertEquals(Color.GREEN, mapView.mapBuffer.bitmap.getPixel(mid, mid - 30))

        mapView.onTouchCoordinate(center, false)
        val touched = delegate.selected!!
        // The delegate gets the hits in this order: the POI, the route, then Naturpark.
        assertEquals(listOf("Hütte", "Weg", "Naturpark"), touched.map {
            when (it) { is PointObjectFull -> it.name; is RouteObject -> it.name; else -> it.toString() }
        })
    }
}
