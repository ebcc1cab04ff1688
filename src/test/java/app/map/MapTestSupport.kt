/*
 * Shared fixtures for the map tests. openMap builds a MapView inside a fresh activity the way the
 * map screen sets one up. waitFor pumps the main looper while polling a condition. The tile
 * helpers work out the URL the map will request and write data at the matching place under a root
 * folder, which startServer then serves. TestDelegate records what the map reports back, and
 * ObjectDb writes SQLite databases in the schema MapObjects reads.
 */
package app.map

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Looper
import android.view.ViewGroup
import app.db.Track
import app.db.Waypoint
import app.stubs.FileServer
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.ZoomLevelDesc
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A screen's side of the map: records what MapView reports and answers the download gate. */
class TestDelegate : MapView.MapViewDelegate {
    /**
     * Returned by canDownload; setting it to false makes the map refuse downloads.
     */
    var allowDownload = true
    /**
     * Both onDownloadComplete and countDownload add to this one counter.
     */
    var counted = 0
    /**
     * The last list passed to onObjectsSelected; null until something is selected.
     */
    var selected: List<Any>? = null
    override fun onDownloadComplete() { counted++ }
    override fun hasPendingWork() = true
    override fun loadActiveTrack(): Track? = null
    override fun onObjectsSelected(list: List<Any>, allowSingleUse: Boolean) { selected = list }
    override fun onCenterUpdated(newCenter: PointF?, newScale: Float?) {}
    override fun onMeasuringStopped() {}
    override fun loadPoisInArea(center: PointF, bufferCenter: PointF): List<Waypoint>? = null
    override fun onMoveFinished() {}
    override fun onTouchConsumed(lngLat: PointF) = false
    override fun onCenterChanged() {}
    override fun onLongPressAt(coordinate: PointF) {}
    override fun showTrackLength(text: String) {}
    override fun onTrackTapped(trackToEdit: Track) {}
    override fun canDownload() = allowDownload
    override fun countDownload() { counted++ }
    override fun onScaleChanged(newCenter: PointF?, scaleFactor: Float) {}
}

object MapTestSupport {
    /** Sets up a MapView as MapActivity does: region JSON, delegate, tile folder, centre and scale. */
    fun openMap(region: String, scale: Int, center: PointF, delegate: TestDelegate, tileDir: File,
                focus: Boolean = true): MapView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The path is first cleared and then recomputed for this activity, and finally set to the
        // tile folder's parent, so storage sits next to the tiles.
        StorageHelper.setStoragePath(null)
        StorageHelper.getStoragePath(activity)
        StorageHelper.setStoragePath(tileDir.parent)
        val mapView = MapView(activity)
        mapView.setup(activity, region, delegate, tileDir.path)
        mapView.setCenterAndScale(center, scale)
        // A fixed 400 × 400 size; the idle that follows lets layout run.
        activity.setContentView(mapView, ViewGroup.LayoutParams(400, 400))
        idle()
        // Window focus is given only when the caller asks for it, and the default is to ask.
        if (focus) mapView.onWindowFocusChanged(true)
        return mapView
    }

    /**
     * Runs every task queued on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, condition: () -> Boolean) {
        // At most 300 rounds of 50 ms, about 15 s. The looper is idled before each check so that
        // posted callbacks can change the state being waited for.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    fun png(color: Int): ByteArray {
        // A 16 × 16 bitmap of one colour. PNG is lossless, so the quality value has no effect.
        val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** A PNG as the LGL/BEV tile servers send it: "LGL" in place of "PNG", then byte-reversed. */
    fun encrypted(png: ByteArray): ByteArray {
        // Works on a copy so the caller's array is left unchanged. Bytes 1 to 3 are the letters of
        // the PNG signature.
        val b = png.copyOf()
        b[1] = 'L'.code.toByte(); b[2] = 'G'.code.toByte(); b[3] = 'L'.code.toByte()
        return b.reversedArray()
    }

    fun serve(root: File, url: String, data: ByteArray) {
        val file = File(root, url.substringAfter("://"))
        file.parentFile!!.mkdirs()
        file.writeBytes(data)
    }

    /** Serves [data] as the 5 x 5 tiles around the map's centre at its level. */
    fun serveTilesAround(root: File, mapView: MapView, data: ByteArray) {
        // The floor of the centre's fractional tile, with offsets of -2 to 2 on each axis, gives
        // 25 tiles.
        val level = mapView.level
        val center = CoordinateConverter.instance.wgsToTile(mapView.center, mapView.projection, level)
        for (dx in -2..2) for (dy in -2..2) {
            val x = Math.floor(center.x.toDouble()).toInt() + dx
            val y = Math.floor(center.y.toDouble()).toInt() + dy
            serveTile(root, mapView, level, x, y, data)
        }
    }

    /** Serves [data] as tile [x], [y] of [level], at the URL the map asks for it. */
    fun serveTile(root: File, mapView: MapView, level: ZoomLevelDesc, x: Int, y: Int, data: ByteArray) =
        serve(root, tileUrl(mapView, level, x, y), data)

    /** The URL the map asks for tile [x], [y] of [level]. */
    fun tileUrl(mapView: MapView, level: ZoomLevelDesc, x: Int, y: Int): String {
        // Columns run east from x0 and rows run south from y0. With 3584 m tiles, column 2 gives
        // x0 + 7168. Each value is truncated to an int before multiplying.
        val kmx = level.x0.toInt() + level.tileMeters.toInt() * x
        val kmy = level.y0.toInt() - level.tileMeters.toInt() * y
        return mapView.tileHandler.buildTileUrl(x, y, level.tilematrix, kmx, kmy, level.layerName, level.format, "")
    }

    fun startServer(root: File): FileServer {
        val server = FileServer.start(root)
        FileServer.trust()
        return server
    }
}

/** Writes an object database in the schema MapObjects reads; coordinates are lon/lat. */
class ObjectDb(file: File) {
    /**
     * Opens the file, or creates it if it is missing. The create table statements in init fail if
     * the file already holds these tables, so each ObjectDb needs a new file.
     */
    val db: android.database.sqlite.SQLiteDatabase =
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)

    init {
        // The inserts in link() and in the tests list values by position, so they rely on this
        // column order.
        db.execSQL("create table PoiTypes(_id integer primary key, name text, icon blob, left int, right int, top int, bottom int, minScale int, maxScale int, mapicon blob, show_at_start int)")
        db.execSQL("create table LinkTypes(_id integer primary key, name text, red int, green int, blue int, alpha int, width real, minScale int, maxScale int, icon blob, decoration int, show_at_start int)")
        db.execSQL("create table AreaTypes(_id integer primary key, name text, redLine int, greenLine int, blueLine int, alphaLine int, redFill int, greenFill int, blueFill int, alphaFill int, width real, minScale int, maxScale int, show_at_start int)")
        db.execSQL("create table POI(_id integer primary key, type int, lat real, lon real, name text, description text, url text, foto_url text, parm1 text, parm2 text, parm3 text, parm4 text, parm5 text, parm6 text, parm7 text, parm8 text, parm9 text, parm10 text)")
        db.execSQL("create table link(_id integer primary key, lon real, lat real, lon1 real, lat1 real, type int, route_id int, etappe_id int)")
        db.execSQL("create table Area(_id integer primary key, lon real, lat real, type int, areaid int)")
        db.execSQL("create table Route(_id integer primary key, type int, lat real, lon real, name text, description text, url text, foto_url text, parm1 text, parm2 text, parm3 text, icon blob)")
        db.execSQL("insert into PoiTypes values(1, 'Hütte', null, 8, 8, 16, 0, 1000, 100000, null, 1)")
        db.execSQL("insert into LinkTypes values(1, 'Weg', 255, 0, 0, 255, 4, 1000, 100000, null, 0, 1)")
        db.execSQL("insert into AreaTypes values(1, 'Park', 0, 128, 0, 255, 0, 255, 0, 255, 1, 1000, 100000, 1)")
    }

    /**
     * Binds lat from p.y and lon from p.x, matching the column names.
     */
    fun poi(id: Int, p: PointF, name: String) =
        db.execSQL("insert into POI(_id, type, lat, lon, name) values(?, 1, ?, ?, ?)", arrayOf(id, p.y, p.x, name))

    /**
     * The link table takes lon before lat at both ends; the type is 1 and etappe_id is 0.
     */
    fun link(id: Int, a: PointF, b: PointF, route: Int) =
        db.execSQL("insert into link values(?, ?, ?, ?, ?, 1, ?, 0)", arrayOf(id, a.x, a.y, b.x, b.y, route))

    fun route(id: Int, p: PointF, name: String) =
        db.execSQL("insert into Route(_id, type, lat, lon, name) values(?, 1, ?, ?, ?)", arrayOf(id, p.y, p.x, name))

    /**
     * Writes one row per corner. SQLite assigns the ids, and all rows share areaId.
     */
    fun area(areaId: Int, corners: List<PointF>) = corners.forEach {
        db.execSQL("insert into Area(lon, lat, type, areaid) values(?, ?, 1, ?)", arrayOf(it.x, it.y, areaId))
    }

    fun close() = db.close()
}
