/*
 * Loads points, lines and areas for one map layer from a local SQLite database and keeps in-memory
 * lists of the ones around the current map center. On construction an instance registers itself by
 * database name. checkForUpdate, also reached through initialize, compares a remote version file
 * with the stored one and then either queues a download or opens the local copy; the download
 * callbacks rename the finished file and open it. Opening fixes the schema, loads the POI, line
 * and area type tables, then calls refreshIfMoved, which recomputes the query window and reloads
 * all three object lists on a background coroutine when the map moved, zoomed or visibility
 * changed. Coordinates are kept in the database's own projection: toDisplayPoint converts map
 * coordinates into it for query bounds, and toMapProjection converts rows back.
 */
package app.map

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView
import java.io.File
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Also acts as the listener for its own database download, so progress and completion arrive back
 * on this instance.
 */
open class MapObjects(private val mapActivity: Activity, val dbName: String, val displayName: String) :
    DownloadManager.DownloadListener {

    companion object {
        /**
         * Registry of created instances keyed by dbName; a second instance with the same name
         * replaces the first, and iteration follows insertion order.
         */
        private val mInstances = LinkedHashMap<String, MapObjects>()

        /**
         * Exposes the registry typed as a read-only Map; it is the same backing map, so later
         * registrations show up through it.
         */
        val instances: Map<String, MapObjects>
            get() = mInstances
    }

    // Database location data
    private var basePath: String

    // Map Objects
    var pois = mutableListOf<PointObject>()
    /**
     * The type lists are filled by the load*Types methods in _id order and indexed everywhere as
     * type - 1, so type ids are expected to run 1, 2, 3 without gaps.
     */
    var poiTypes = mutableListOf<PointType>()
    var lines = mutableListOf<LineObject>()
    var lineTypes = mutableListOf<LineType>()
    var areas = mutableListOf<AreaObject>()
    var areaTypes = mutableListOf<AreaType>()

    // Projection
    val converter: CoordinateConverter = CoordinateConverter.instance
    /**
     * Projection of the stored coordinates; it selects the conversion in toMapProjection and
     * toDisplayPoint and is replaced by initialize.
     */
    private var projection: MapView.Projection = MapView.Projection.MERCATOR

    /**
     * Null until openDatabase succeeds; most query methods dereference it with !! and so must not
     * be called before that.
     */
    var database: SQLiteDatabase? = null
        private set
    /**
     * Map center at the last reload; both the query window and the movement test in refreshIfMoved
     * are measured from it.
     */
    private var lastCenter = PointF(0f, 0f)
    lateinit var mapView: MapView
    private val prefs: SharedPreferences
    /**
     * Scale seen at the last tolerance computation; a difference from mapView.level.mapScale
     * counts as a zoom in refreshIfMoved.
     */
    private var lastMapScale: Int = 0
    var selectedId = 0

    // Variables to check for needed update and update after download
    private var downloadUrl: String = ""
    /**
     * downloadUrl, localPath and versionKey are filled in by checkForUpdate, which therefore has
     * to run before downloadDatabase or the download callbacks.
     */
    private var localPath: String = ""
    private var versionKey = ""
    /**
     * Version text fetched from the server with spaces removed; it is written to preferences under
     * versionKey once a download finishes.
     */
    private var remoteVersion = ""

    // Window around center to load objects
    private var latTolerance = 0.001f
    /**
     * Half-widths of the query window in map degrees. The starting value 0.001 also tells
     * refreshIfMoved that real tolerances have not been computed yet.
     */
    private var lonTolerance = 0.001f
    /**
     * Set by refreshVisibility to force the next refreshIfMoved to reload even when the map has
     * not moved.
     */
    private var refreshPending = false

    /**
     * Background scope on the IO dispatcher; the SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // packageName + "_preferences" is the file Android's default shared preferences use, so
        // settings screens writing default preferences share these keys.
        prefs = mapActivity.getSharedPreferences(mapActivity.packageName + "_preferences", Context.MODE_PRIVATE)
        val initialShow = prefs.getBoolean("show.$dbName", false)
        // Writes the stored layer flag back, so a missing value gets saved as false.
        saveShowState(initialShow)
        // Throws if the storage helper returns null; initialize may later replace this path.
        basePath = StorageHelper.getStoragePath(mapActivity)!!
        // Registers itself so other code can find this layer through instances by database name.
        mInstances[dbName] = this
    }

    /**
     * Queues the file download and, in parallel, fetches the remote version text so
     * onDownloadFinished can store it; a failed version fetch is ignored and leaves remoteVersion
     * as it was.
     */
    private fun downloadFile(url: String, path: String) {
        scope.launch {
            try {
                val myUrl = URL(versionKey)
                val bytesUrl = myUrl.readBytes()
                remoteVersion = String(bytesUrl, Charset.forName("UTF-8")).replace(" ", "")
            } catch (_: Exception) {
            }
        }
        val download = DownloadManager.Download(url, path, this)
        DownloadManager.addDownload(download)
    }

    /**
     * Returns the name of the POI closest to pos by converter.distanceBetween within a square of
     * 50/550 (about 0.091) map units around it, or an empty string when no row lies inside or no
     * database is open.
     */
    fun findNearestPoiName(pos: PointF): String {
        var poiName = ""
        var distance: Float
        // The start value only has to exceed any distance inside the window.
        var nearestDistance = 999999f
        // Window edges are converted into the stored projection because the lat and lon columns
        // hold stored coordinates; x is longitude and y latitude throughout.
        val minLon = toDisplayPoint(PointF(pos.x - 50 / 550f, pos.y)).x
        val maxLon = toDisplayPoint(PointF(pos.x + 50 / 550f, pos.y)).x
        val minLat = toDisplayPoint(PointF(pos.x, pos.y - 50 / 550f)).y
        val maxLat = toDisplayPoint(PointF(pos.x, pos.y + 50 / 550f)).y
        val cur = database?.rawQuery(
            "SELECT name, lat, lon FROM poi WHERE lon>? and lon<? and lat>? and lat<?",
            arrayOf(
                minLon.toString(),
                maxLon.toString(),
                minLat.toString(),
                maxLat.toString()
            )
        )
        if (cur != null) {
            while (cur.moveToNext()) {
                val lat = cur.getDouble(1).toFloat()
                val lon = cur.getDouble(2).toFloat()
                val storedCoor = PointF(lon, lat)
                // Rows are converted back to map coordinates so the distance is measured in the
                // same system as pos.
                val coor = toMapProjection(storedCoor)
                val name = cur.getString(0)
                distance = converter.distanceBetween(pos, coor)
                // Strict less-than keeps the first of equally near POIs in cursor order.
                if (distance < nearestDistance) {
                    nearestDistance = distance
                    poiName = name
                }
            }
        }
        return poiName
    }

    /**
     * Stores the view and projection before checkForUpdate so the database open and the reloads
     * use them; returns true when no local database exists and a download is needed.
     */
    fun initialize(
        mapView: MapView, projection: MapView.Projection, basePath: String
    ): Boolean {
        this.mapView = mapView
        this.projection = projection
        this.basePath = basePath
        return checkForUpdate()
    }

    /**
     * Appends every AreaTypes row to areaTypes in _id order, building line and fill colours from
     * separate 0–255 channels with Color.argb and reading width from a REAL column.
     */
    fun loadAreaTypes() {
        var i: Int
        val cur = database!!.rawQuery(
            "select _id,name,redLine,greenLine,blueLine,alphaLine,redFill,greenFill,blueFill,alphaFill,width,minScale,maxScale,show_at_start from AreaTypes order by _id",
            null
        )
        while (cur.moveToNext()) {
            i = cur.getInt(0)
            val name = cur.getString(1)
            val redLine = cur.getInt(2)
            val greenLine = cur.getInt(3)
            val blueLine = cur.getInt(4)
            val alphaLine = cur.getInt(5)
            val lineColor = Color.argb(alphaLine, redLine, greenLine, blueLine)
            val redFill = cur.getInt(6)
            val greenFill = cur.getInt(7)
            val blueFill = cur.getInt(8)
            val alphaFill = cur.getInt(9)
            val fillColor = Color.argb(alphaFill, redFill, greenFill, blueFill)
            val width = cur.getDouble(10).toFloat()
            val minScale = cur.getInt(11)
            val maxScale = cur.getInt(12)
            val isShowAtStart = cur.getInt(13)
            // The first time a type id is seen, its preference is seeded from show_at_start (1
            // means shown); after that the stored user choice wins over the database column.
            if (!prefs.contains("show.$dbName.a.$i")) {
                var show = false
                if (isShowAtStart == 1) {
                    show = true
                }
                saveAreaVisible(i, show)
            }
            // Read back from preferences so either the value just seeded or an earlier user choice
            // is used.
            val show = isAreaVisible(i)
            val areaType = AreaType(i, name, lineColor, fillColor, width, minScale, maxScale, show)
            areaTypes.add(areaType)
            cur.logError { areaType.toString() }
        }
    }

    /**
     * Appends LinkTypes rows to lineTypes in _id order; the icon blob is decoded only when
     * non-empty, and the decoration column is the one fixDatabaseSchema adds.
     */
    fun loadLineTypes() {
        var i: Int
        var icon: Bitmap?
        val cur = database!!.rawQuery(
            "select _id,name,red,green,blue,alpha,width,minScale,maxScale,icon,decoration,show_at_start from LinkTypes order by _id",
            null
        )
        while (cur.moveToNext()) {
            i = cur.getInt(0)
            val name = cur.getString(1)
            val red = cur.getInt(2)
            val green = cur.getInt(3)
            val blue = cur.getInt(4)
            val alpha = cur.getInt(5)
            val width = cur.getDouble(6).toFloat()
            val color = Color.argb(alpha, red, green, blue)
            val minScale = cur.getInt(7)
            val maxScale = cur.getInt(8)
            val blob = cur.getBlob(9)
            // BitmapFactory returns null for bytes it cannot decode, so icon can still be null
            // here.
            icon = if (blob != null && blob.isNotEmpty()) {
                BitmapFactory.decodeByteArray(blob, 0, blob.size)
            } else {
                null
            }
            val decoration = cur.getInt(10)
            val isShowAtStart = cur.getInt(11)
            // Same first-seen seeding as for areas, under the .l. key.
            if (!prefs.contains("show.$dbName.l.$i")) {
                var show = false
                if (isShowAtStart == 1) {
                    show = true
                }
                saveLineVisible(i, show)
            }
            val show = isLineVisible(i)
            val lineType =
                LineType(i, name, color, icon, width, minScale, maxScale, decoration, show)
            lineTypes.add(lineType)
        }
    }

    /**
     * Loads one POI with all its text fields by _id; returns null when no row matches or any read
     * fails, since the whole lookup sits inside the try.
     */
    fun loadPoiDetail(num: Int): PointObjectFull? {
        var i: Int
        var poiDetail: PointObjectFull? = null
        var coor: PointF
        val args = arrayOf(num.toString())
        try {
            val elements = "_id,type,lat,lon,name,description,url,foto_url"
            // Column order here matches the ++i reads below; adding or moving a column means
            // changing both.
            val elements1 = "$elements,parm1,parm2,parm3,parm4,parm5,parm6,parm7,parm8,parm9,parm10"
            val cur = database!!.rawQuery(
                "select $elements1 from POI where _id=?",
                args
            )
            if (cur.moveToNext()) {
                // i starts at -1 so the first ++i reads column 0 and each later read takes the
                // next column.
                i = -1
                val id = cur.getInt(++i)
                val type = cur.getInt(++i)
                val lat = cur.getDouble(++i)
                val lon = cur.getDouble(++i)
                coor = PointF(lon.toFloat(), lat.toFloat())
                coor = toMapProjection(coor)
                val poiName = cur.getString(++i)
                // Null text columns become empty strings so PointObjectFull always receives
                // non-null values.
                val detail = cur.getString(++i) ?: ""
                val website = cur.getString(++i) ?: ""
                val imgUrl = cur.getString(++i) ?: ""
                val parm1 = cur.getString(++i) ?: ""
                val parm2 = cur.getString(++i) ?: ""
                val parm3 = cur.getString(++i) ?: ""
                val parm4 = cur.getString(++i) ?: ""
                val parm5 = cur.getString(++i) ?: ""
                val parm6 = cur.getString(++i) ?: ""
                val parm7 = cur.getString(++i) ?: ""
                val parm8 = cur.getString(++i) ?: ""
                val parm9 = cur.getString(++i) ?: ""
                val parm10 = cur.getString(++i) ?: ""
                // POI type ids map to list positions one lower: type 1 is poiTypes[0]. An
                // out-of-range type throws and ends in the catch below.
                val pointType = poiTypes[type - 1]
                poiDetail = PointObjectFull(
                    id, coor, pointType, poiName, detail, website, imgUrl,
                    parm1, parm2, parm3, parm4, parm5,
                    parm6, parm7, parm8, parm9, parm10, this
                )
            }
        } catch (ex: Exception) {
            logError { "Exception while loading PointObject: ${ex.message}" }
        }
        return poiDetail
    }

    /**
     * Appends PoiTypes rows to poiTypes in _id order with two optional bitmaps, icon and mapicon;
     * left, right, top and bottom are integer columns widened to Float.
     */
    fun loadPoiTypes() {
        var i: Int
        var icon: Bitmap?
        val cur = database!!.rawQuery(
            "select _id,name, icon, left, right, top, bottom, minScale, maxScale, mapicon, show_at_start from PoiTypes order by _id",
            null
        )
        while (cur.moveToNext()) {
            i = cur.getInt(0)
            val name = cur.getString(1)
            val blob = cur.getBlob(2)
            val left = cur.getInt(3).toFloat()
            val right = cur.getInt(4).toFloat()
            val top = cur.getInt(5).toFloat()
            val bottom = cur.getInt(6).toFloat()
            val minScale = cur.getInt(7)
            val maxScale = cur.getInt(8)
            icon = if (blob != null && blob.isNotEmpty()) {
                BitmapFactory.decodeByteArray(blob, 0, blob.size)
            } else {
                null
            }
            val mapIconBlob = cur.getBlob(9)
            var mapIcon: Bitmap? = null
            if (mapIconBlob != null && mapIconBlob.isNotEmpty()) {
                mapIcon = BitmapFactory.decodeByteArray(mapIconBlob, 0, mapIconBlob.size)
            }
            val isShowAtStart = cur.getInt(10)
            // Same first-seen seeding as for areas, under the .p. key.
            if (!prefs.contains("show.$dbName.p.$i")) {
                var show = false
                if (isShowAtStart == 1) {
                    show = true
                }
                savePoiVisible(i, show)
            }
            val show = isPoiVisible(i)
            val poiType =
                PointType(i, name, icon, mapIcon, left, right, top, bottom, minScale, maxScale, show)
            poiTypes.add(poiType)
        }
    }

    /**
     * Loads one Route row by _id the same way loadPoiDetail does, taking its type from lineTypes;
     * returns null when nothing matches or a read fails.
     */
    fun loadRouteDetail(num: Int): RouteObject? {
        var i: Int
        var icon: Bitmap?
        var routeDetail: RouteObject? = null
        var coor: PointF
        val args = arrayOf(num.toString())
        try {
            val cur = database!!.rawQuery(
                "select _id,type,lat,lon,name,description,url,foto_url,parm1,parm2,parm3, icon from Route where _id=?",
                args
            )
            if (cur.moveToNext()) {
                i = -1
                val id = cur.getInt(++i)
                val type = cur.getInt(++i)
                val lat = cur.getDouble(++i).toFloat()
                val lon = cur.getDouble(++i).toFloat()
                coor = PointF(lon, lat)
                coor = toMapProjection(coor)
                val name = cur.getString(++i)
                // Null strings are replaced by empty ones before RouteObject is built.
                var comment = cur.getString(++i)
                if (comment == null) comment = ""
                var url = cur.getString(++i)
                if (url == null) url = ""
                var imgUrl = cur.getString(++i)
                if (imgUrl == null) imgUrl = ""
                var difficulty = cur.getString(++i)
                if (difficulty == null) difficulty = ""
                var etappe = cur.getString(++i)
                if (etappe == null) etappe = ""
                var etappenDesc = cur.getString(++i)
                if (etappenDesc == null) etappenDesc = ""
                val blob = cur.getBlob(++i)
                icon = if (blob != null && blob.isNotEmpty()) {
                    BitmapFactory.decodeByteArray(blob, 0, blob.size)
                } else {
                    null
                }
                // Type 1 maps to lineTypes[0].
                val lineType = lineTypes[type - 1]
                routeDetail = RouteObject(
                    id, type, coor, lineType, name, comment,
                    icon, url, imgUrl, difficulty, etappe, etappenDesc, this
                )
            }
        } catch (ex: Exception) {
            logError { "Exception wile loading RouteObject: ${ex.message}" }
        }
        return routeDetail
    }

    /**
     * Opens or creates the file at path and prepares it. The schema fix comes first because
     * loadLineTypes selects the decoration column. The three type lists come next because the
     * reload methods index them by type, and refreshIfMoved does the first object load. Any
     * exception is logged and leaves whatever state was reached.
     */
    open fun openDatabase(path: String) {
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY)
            fixDatabaseSchema()
            loadPoiTypes()
            loadLineTypes()
            loadAreaTypes()
            refreshIfMoved()
        } catch (ex: Exception) {
            logError {
                "Exception wile opening DB $dbName: ${ex.message}"
            }
        }
    }

    /**
     * Rebuilds areas from the Area table for the current window. Each row is one vertex, and
     * consecutive rows with the same areaid, in _id order, form one outline.
     */
    fun reloadAreas() {
        var showSomething = false
        for (areaType in areaTypes) {
            // A type counts as visible when its minScale is at or below the current scale or below
            // mapScaleOut, its maxScale is at or above the scale or above mapScaleIn, and the user
            // has it switched on. If no type qualifies, the query is skipped.
            if ((areaType.minScale <= mapView.level.mapScale
                        || areaType.minScale > mapView.level.mapScale && areaType.minScale < mapView.level.mapScaleOut)
                && (areaType.maxScale >= mapView.level.mapScale
                        || areaType.maxScale < mapView.level.mapScale && areaType.maxScale > mapView.level.mapScaleIn)
                && areaType.isShow
            ) {
                showSomething = true
            }
        }
        if (showSomething && database != null) {
            var type: Int
            var a: AreaType
            var canvasLine: MutableList<PointF>
            val sql =
                "select lon, lat, type, areaid from Area where lon>? and lon <? and lat>? and lat<?" +
                        " order by _id"
            // Window corners are built around lastCenter in map coordinates, then converted to
            // stored coordinates to match the columns.
            val minLon = toDisplayPoint(PointF(lastCenter.x - lonTolerance, lastCenter.y)).x
            val maxLon = toDisplayPoint(PointF(lastCenter.x + lonTolerance, lastCenter.y)).x
            val minLat = toDisplayPoint(PointF(lastCenter.x, lastCenter.y - latTolerance)).y
            val maxLat = toDisplayPoint(PointF(lastCenter.x, lastCenter.y + latTolerance)).y
            val cur = database!!.rawQuery(
                sql,
                arrayOf(
                    minLon.toString(),
                    maxLon.toString(),
                    minLat.toString(),
                    maxLat.toString()
                )
            )
            val areaMap = LinkedHashMap<Int, MutableList<PointF>>()
            var canvasKey = 0
            var lastId = 0
            canvasLine = mutableListOf()
            while (cur.moveToNext()) {
                type = cur.getInt(2)
                // Rows whose type is above the number of loaded types are skipped.
                if (type <= areaTypes.size) {
                    a = areaTypes[type - 1]
                    if ((a.minScale <= mapView.level.mapScale || a.minScale > mapView.level.mapScale && a.minScale < mapView.level.mapScaleOut) && (a.maxScale >= mapView.level.mapScale || a.maxScale < mapView.level.mapScale && a.maxScale > mapView.level.mapScaleIn) && a.isShow
                    ) {
                        val lon = cur.getDouble(0).toFloat()
                        val lat = cur.getDouble(1).toFloat()
                        val areaId = cur.getInt(3)
                        // Key combines the area id with the area type
                        val key = areaId * 100 + type

                        // With areaId 42 and type 3 the key is 4203; the decoding after the loop
                        // gets type 4203 % 100 = 3 and id 4203 / 100 = 42, which holds while type
                        // stays below 100.
                        var coor: PointF = PointF(lon, lat)
                        coor = toMapProjection(coor)

                        // A new area id starts a new outline
                        if (areaId == lastId) {
                            canvasLine.add(coor)
                        } else {
                            // On a new id the finished outline is stored under the previous row's
                            // key, which canvasKey still holds at this point.
                            if (canvasLine.isNotEmpty()) {
                                areaMap[canvasKey] = canvasLine
                            }
                            canvasLine = mutableListOf(coor)
                        }
                        lastId = areaId
                        // canvasKey is updated after the flush so it always belongs to the outline
                        // being built.
                        canvasKey = key
                    }
                }
            }
            cur.close()
            // Save the last area
            if (canvasLine.isNotEmpty()) {
                areaMap[canvasKey] = canvasLine
            }
            areas = mutableListOf()
            // One AreaObject per distinct key, in the order its outline was first stored; the area
            // id is passed as the second argument.
            for ((currentKey, canvas) in areaMap) {
                val thisType = currentKey % 100
                a = areaTypes[thisType - 1]
                val thisId = currentKey / 100
                areas.add(AreaObject(0, thisId, canvas, a, this))
            }
        } else {
            areas = mutableListOf()
        }
    }

    /**
     * Rebuilds lines from the link table. Each row is one segment from (lon, lat) to (lon1, lat1);
     * segments are chained into polylines and grouped under a key made of route, stage and type.
     */
    fun reloadLines() {
        logError { "Reloading line objects" }
        var showSomething = false
        // showAllTypes stays true only when every line type is switched on; in that case the SQL
        // needs no type filter.
        var showAllTypes = true
        var type = 1
        val showLineTypes = mutableListOf<Int>()
        for (lineType in lineTypes) {
            if ((lineType.minScale <= mapView.level.mapScale || lineType.minScale > mapView.level.mapScale && lineType.minScale < mapView.level.mapScaleOut)
                && (lineType.maxScale >= mapView.level.mapScale || lineType.maxScale < mapView.level.mapScale && lineType.maxScale > mapView.level.mapScaleIn)
                && lineType.isShow
            ) {
                showLineTypes.add(lineType.type)
                showSomething = true
            }
            if (!lineType.isShow) {
                showAllTypes = false
            }
        }
        if (showSomething && database != null) {
            // For databases whose name starts with chm_ or bazl, or when all types are on, no type
            // IN clause is added; the per-row visibility test below still filters. The list joined
            // into the SQL holds only Int values.
            val sql =
                "select lon, lat, lon1, lat1, type, route_id, etappe_id from link where lon>? and lon <? and lat >? and lat<?" +
                        (if (dbName.startsWith("chm_") || dbName.startsWith("bazl")) "" else if (showAllTypes) "" else " and type in (" + showLineTypes.joinToString(",") + ")") +
                        " order by _id"
            val minLon = toDisplayPoint(PointF(lastCenter.x - lonTolerance, lastCenter.y)).x
            val maxLon = toDisplayPoint(PointF(lastCenter.x + lonTolerance, lastCenter.y)).x
            val minLat = toDisplayPoint(PointF(lastCenter.x, lastCenter.y - latTolerance)).y
            val maxLat = toDisplayPoint(PointF(lastCenter.x, lastCenter.y + latTolerance)).y
            val cur = database!!.rawQuery(
                sql, arrayOf(
                    minLon.toString(), maxLon.toString(), minLat.toString(),
                    maxLat.toString()
                )
            )
            var lon: Float
            var lat: Float
            var lon1: Float
            var lat1: Float
            var start: PointF
            var end: PointF
            var key: Long
            // lastLon and lastLat hold the end of the previous accepted segment and are used to
            // detect a continuing polyline.
            var lastKey = 0L
            var route_id: Int
            var etappen_id: Int
            var lastRoute = -1
            var lastEtappe = -1
            var lastLon = 0f
            var lastLat = 0f
            var canvasLine = mutableListOf<PointF>()
            val lineMap = mutableMapOf<Long, MutableList<MutableList<PointF>>>()
            logError { "Cursor length: ${cur.count}" }
            while (cur.moveToNext()) {
                type = cur.getInt(4)
                if (type <= lineTypes.size) {
                    val a = lineTypes[type - 1]
                    if ((a.minScale <= mapView.level.mapScale || a.minScale > mapView.level.mapScale && a.minScale < mapView.level.mapScaleOut)
                        && (a.maxScale >= mapView.level.mapScale || a.maxScale < mapView.level.mapScale && a.maxScale > mapView.level.mapScaleIn)
                        && a.isShow
                    ) {
                        cur.logDebug { "LineType: ${a.name}" }
                        lon = cur.getDouble(0).toFloat()
                        lat = cur.getDouble(1).toFloat()
                        lon1 = cur.getDouble(2).toFloat()
                        lat1 = cur.getDouble(3).toFloat()
                        route_id = cur.getInt(5)
                        etappen_id = cur.getInt(6)
                        // Example: route 12, stage 34, type 5 gives 12000000 + 3400 + 5 =
                        // 12003405. The decoding below yields type 12003405 % 100 = 5, route /
                        // 1000000 = 12 and stage / 100 % 10000 = 34. This holds while type is
                        // below 100 and stage below 10000.
                        key = (route_id * 1000000L) + (etappen_id * 100L) + type
                        end = toMapProjection(PointF(lon1, lat1))
                        // Continue the current line if this segment starts where the last one ended
                        if (lon == lastLon && lat == lastLat && etappen_id == lastEtappe && route_id == lastRoute) {
                            // Only the new end point is added, because the start equals the
                            // previous end.
                            canvasLine.add(end)
                        } else {
                            start = toMapProjection(PointF(lon, lat))
                            // The finished polyline is added to its key's list before a new one
                            // starts, so one key can collect several polylines, for example when a
                            // route has gaps.
                            if (canvasLine.size > 0) {
                                if (lineMap[lastKey] == null) lineMap[lastKey] = mutableListOf()
                                lineMap[lastKey]!!.add(canvasLine)
                            }
                            // A new polyline begins with both ends of this segment.
                            canvasLine = mutableListOf(start, end)
                        }
                        lastLon = lon1
                        lastLat = lat1
                        lastEtappe = etappen_id
                        lastRoute = route_id
                        lastKey = key
                    }
                }
            }
            cur.close()
            if (canvasLine.size > 0) {
                if (lineMap[lastKey] == null) lineMap[lastKey] = mutableListOf()
                lineMap[lastKey]!!.add(canvasLine)
            }
            val tempLines = mutableListOf<LineObject>()
            // One LineObject per key, holding all polylines collected for it.
            for ((currentKey, canvasLines) in lineMap) {
                val thisType = (currentKey % 100).toInt()
                val a = lineTypes[thisType - 1]
                val thisRoute = (currentKey / 1000000L).toInt()
                val thisEtappe = (currentKey / 100L % 10000L).toInt()
                val line = LineObject(0, canvasLines, a, thisRoute, thisEtappe, this)
                tempLines.add(line)
            }
            // Assigning a new list, instead of clearing in place, leaves any list a reader already
            // holds unchanged.
            lines = tempLines
        } else {
            lines = mutableListOf()
        }
    }


    /**
     * Rebuilds pois for the current window using the same scale and switch test as the other
     * reloads; when called from refreshIfMoved it runs on the background coroutine.
     */
    fun reloadPois() {
        var showSomething = false
        for (poiType in poiTypes) {
            val visible =
                (poiType.minScale <= mapView.level.mapScale || poiType.minScale > mapView.level.mapScale && poiType.minScale < mapView.level.mapScaleOut) && (poiType.maxScale >= mapView.level.mapScale || poiType.maxScale < mapView.level.mapScale && poiType.maxScale > mapView.level.mapScaleIn) && poiType.isShow
            if (visible) {
                showSomething = true
            }
        }
        if (showSomething && database != null) {
            logDebug { "Reloading points" }
            var coor: PointF
            val minLon = toDisplayPoint(PointF(lastCenter.x - lonTolerance, lastCenter.y)).x
            val maxLon = toDisplayPoint(PointF(lastCenter.x + lonTolerance, lastCenter.y)).x
            val minLat = toDisplayPoint(PointF(lastCenter.x, lastCenter.y - latTolerance)).y
            val maxLat = toDisplayPoint(PointF(lastCenter.x, lastCenter.y + latTolerance)).y
            val cur = database!!.rawQuery(
                "select _id, lon, lat, type from POI where lon>? and lon <? and lat >? and lat<?",
                arrayOf(
                    minLon.toString(), maxLon.toString(), minLat.toString(),
                    maxLat.toString()
                )
            )
            val tempPois = mutableListOf<PointObject>()
            while (cur.moveToNext()) {
                val type = cur.getInt(3)
                if (type <= poiTypes.size) {
                    val p = poiTypes[type - 1]
                    // hidden is the exact negation of the visible test: the min part reduces to
                    // minScale > scale and minScale >= mapScaleOut, and the max part to maxScale <
                    // scale and maxScale <= mapScaleIn.
                    val hidden =
                        (p.minScale > mapView.level.mapScale && (p.minScale <= mapView.level.mapScale || p.minScale >= mapView.level.mapScaleOut)) || (p.maxScale < mapView.level.mapScale && (p.maxScale >= mapView.level.mapScale || p.maxScale <= mapView.level.mapScaleIn)) || !p.isShow
                    if (!hidden) {
                        val id = cur.getInt(0)
                        val lon = cur.getDouble(1)
                        val lat = cur.getDouble(2)
                        coor = PointF(lon.toFloat(), lat.toFloat())
                        coor = toMapProjection(coor)
                        val po = PointObject(id, coor, p, this)
                        tempPois.add(po)
                    }
                }
            }
            cur.close()
            pois = tempPois
        } else {
            pois = mutableListOf()
        }
    }

    /**
     * Stores the layer-wide on/off flag with apply, which writes asynchronously.
     */
    fun saveShowState(state: Boolean) {
        prefs.edit().putBoolean("show.$dbName", state).apply()
    }

    /**
     * Returns true only when no local file exists, leaving the download to the caller. Otherwise
     * it returns false at once while a coroutine compares versions and then downloads or opens the
     * database.
     */
    fun checkForUpdate(): Boolean {
        // Takes the view from the activity when possible, so openDatabase and refreshIfMoved have
        // a mapView.
        if (mapActivity is MapActivity) {
            mapView = mapActivity.mapView
        }
        downloadUrl = "https://maps.example/$dbName"
        localPath = "$basePath/$dbName"
        // The version file sits at the database URL plus .version; versionKey also serves as the
        // preference key for the stored version.
        versionKey = "$downloadUrl.version"
        // open Database if exists
        if (File(localPath).exists()) {
            // check for version
            scope.launch {
                try {
                    val myUrl = URL(versionKey)
                    val bytesUrl = myUrl.readBytes()
                    remoteVersion = String(bytesUrl, Charset.forName("UTF-8")).replace(" ", "")

                    // Now read stored version
                    val storedVersion = prefs.getString(versionKey, "notexisting")!!.replace(" ", "")

                    if (remoteVersion != storedVersion) {
                        downloadDatabase()
                    } else {
                        openDatabase(localPath)
                    }
                } catch (ex: Exception) {
                    // Any network or read failure falls back to opening the local copy, so the
                    // layer still loads without a connection.
                    openDatabase(localPath)
                }
            }
            return false
        }
        // database doesn't exist, try to download it
        else {
            return true
        }
    }

    /**
     * Defaults to shown when no key exists; the load*Types methods seed keys on first sight, so
     * the default applies only to ids that were never loaded.
     */
    fun isAreaVisible(id: Int): Boolean {
        return prefs.getBoolean("show.$dbName.a.$id", true)
    }

    fun isLineVisible(id: Int): Boolean {
        return prefs.getBoolean("show.$dbName.l.$id", true)
    }

    fun isPoiVisible(id: Int): Boolean {
        return prefs.getBoolean("show.$dbName.p.$id", true)
    }

    /**
     * commit writes synchronously, so the value is stored before the isXVisible read that follows
     * it in the load*Types methods.
     */
    fun saveAreaVisible(id: Int, show: Boolean) {
        prefs.edit().putBoolean("show.$dbName.a.$id", show).commit()
    }

    fun saveLineVisible(id: Int, show: Boolean) {
        prefs.edit().putBoolean("show.$dbName.l.$id", show).commit()
    }

    fun savePoiVisible(id: Int, show: Boolean) {
        prefs.edit().putBoolean("show.$dbName.p.$id", show).commit()
        logDebug { "ShowPointType: show.$dbName.p.$id: $show" }
    }

    /**
     * Converts a stored coordinate into the map's system. Mercator data is used as is, Swiss data
     * goes through swissToWgs, and BEV and LGL data go through umtToWgsByProjection with the
     * projection passed along.
     */
    fun toMapProjection(pos: PointF): PointF {
        var coor = pos
        when (projection) {
            MapView.Projection.MERCATOR -> {}
            MapView.Projection.SWISS -> coor = converter.swissToWgs(coor)
            MapView.Projection.BEV -> coor = converter.umtToWgsByProjection(
                coor,
                projection
            )
            MapView.Projection.LGL -> coor = converter.umtToWgsByProjection(
                coor,
                projection
            )
        }
        return coor
    }

    /**
     * Decides whether the object lists need reloading and, if so, reloads them off the calling
     * thread; only logs while the database is missing or closed.
     */
    fun refreshIfMoved() {
        var mapScaleChanged = false
        if (database != null && database!!.isOpen) {
            if (mapView.level.mapScale != lastMapScale) {
                mapScaleChanged = true
            }
            // Tolerances are recomputed on zoom, or while still at the starting value, but only
            // once the map buffer is ready.
            if ((mapScaleChanged || lonTolerance == 0.001f) && mapView.mapBufferIsReady()) {
                lastMapScale = mapView.level.mapScale
                val pixelSize = mapView.mapBuffer.level.pixelsx / mapView.mapBuffer.level.scaleCorr
                // Number of tiles from center to window edge, plus one. For example, iSize 1000
                // and pixelSize 256 give 1000 / 2 / 256 = 1.95, truncated to 1, plus 1 = 2.
                val tilesCount = (mapView.iSize / 2f / pixelSize).toInt() + 1
                val startTileX = mapView.mapBuffer.tileX + mapView.mapBuffer.inTileX
                val startTileY = mapView.mapBuffer.tileY + mapView.mapBuffer.inTileY
                // The WGS corner tilesCount tiles up and left of the buffer origin sets the
                // window; the tolerances are its distances from the center on each axis.
                val corner = CoordinateConverter.instance.tileToWgs(
                    PointF(startTileX - tilesCount.toFloat(), startTileY - tilesCount.toFloat()),
                    mapView.projection,
                    mapView.mapBuffer.level
                )
                lonTolerance = Math.abs(mapView.center.x - corner.x)
                latTolerance = Math.abs(mapView.center.y - corner.y)
                logError {
                    "Area: $lonTolerance, $latTolerance"
                }
            }
            // A move counts only past 20% of the window half-width, for example 0.002 of 0.01
            // degrees, so small pans reuse the loaded objects.
            val moved = (Math.abs(lastCenter.x - mapView.center.x) > lonTolerance * 0.2
                    || Math.abs(lastCenter.y - mapView.center.y) > latTolerance * 0.2)
            if ((moved || mapScaleChanged || refreshPending)) {
                logDebug { "Reloading points" }
                // The flag and center are updated before the reload starts, so a repeated call at
                // the same position does not schedule it again.
                refreshPending = false
                lastCenter = mapView.center
                // Runs on a new IO scope rather than on scope. An exception in one reload skips
                // the remaining ones, yet the map buffer is redrawn in every case.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        reloadPois()
                        reloadLines()
                        reloadAreas()
                    } catch (ex: Exception) {
                        logError {
                            "Exception while reloading MapObjects: ${ex.message}"
                        }
                    }
                    mapView.redrawMapBuffer(null, null)
                }
            }
        } else {
            logDebug { "Database is null, not drawing" }
        }
    }

    /**
     * Syncs each type's isShow with its preference; a change empties that object list at once and
     * sets refreshPending, so refreshIfMoved reloads it even without movement. Lines and POIs are
     * matched by type, areas by id.
     */
    fun refreshVisibility() {
        for (l in lineTypes) {
            val stateBefore = prefs.getBoolean("show.$dbName.l.${l.type}", true)
            if (l.isShow != stateBefore) {
                l.isShow = prefs.getBoolean("show.$dbName.l.${l.type}", true)
                lines = mutableListOf()
                refreshPending = true
            }
        }
        for (p in poiTypes) {
            val stateBefore = prefs.getBoolean("show.$dbName.p.${p.type}", true)
            logDebug { "Checking: show.$dbName.p.${p.type}" }
            if (p.isShow != stateBefore) {
                p.isShow = prefs.getBoolean("show.$dbName.p.${p.type}", true)
                pois = mutableListOf()
                refreshPending = true
                logError {
                    "ShowTypeChanged: show.$dbName.p.${p.type}"
                }
            }
        }
        for (a in areaTypes) {
            val stateBefore = prefs.getBoolean("show.$dbName.a.${a.id}", true)
            if (a.isShow != stateBefore) {
                a.isShow = prefs.getBoolean("show.$dbName.a.${a.id}", true)
                areas = mutableListOf()
                refreshPending = true
            }
        }
        refreshIfMoved()
    }

    /**
     * Does nothing when no database was opened; database keeps the closed reference, so
     * refreshIfMoved then sees isOpen as false.
     */
    fun closeDatabase() {
        database?.close()
    }

    /**
     * Downloads to localPath.tmp; onDownloadFinished renames it over the database, so the old file
     * stays in place while the download runs.
     */
    fun downloadDatabase() {
        downloadFile(downloadUrl, "$localPath.tmp")
    }

    /**
     * Returns every link that shares an end point with link id, comparing the four start/end
     * pairings exactly; type 0 means any type. Each result is a single two-point segment with
     * route and stage 0.
     */
    fun findConnectedLines(id: Int, type: Int): List<LineObject> {
        val lineObjects = mutableListOf<LineObject>()
        var linkId: Int
        var linkType: Int
        var coor: PointF
        var cur: Cursor
        var lon: Float
        var lat: Float
        var lon1: Float
        var lat1: Float
        var sql: String
        val args = arrayOf(id.toString())
        if (type != 0) {
            sql =
                "select l2._id, l2.lon, l2.lat, l2.lon1, l2.lat1, l2.type from link l1, link l2 where l1._id=? and " +
                        "((l1.lat=l2.lat1 and l1.lon=l2.lon1) or (l1.lat=l2.lat and l1.lon=l2.lon) or " +
                        "(l1.lat1=l2.lat1 and l1.lon1=l2.lon1) or (l1.lat1=l2.lat and l1.lon1=l2.lon)) and l2.type=" +
                        type
        } else {
            sql =
                "select l2._id, l2.lon, l2.lat, l2.lon1, l2.lat1, l2.type from link l1, link l2 where l1._id=? and " +
                        "((l1.lat=l2.lat1 and l1.lon=l2.lon1) or (l1.lat=l2.lat and l1.lon=l2.lon) or " +
                        "(l1.lat1=l2.lat1 and l1.lon1=l2.lon1) or (l1.lat1=l2.lat and l1.lon1=l2.lon))"
        }
        cur = database!!.rawQuery(sql, args)
        while (cur.moveToNext()) {
            linkId = cur.getInt(0)
            // The self-join also matches l1 with itself, so its own id is skipped.
            if (linkId == id) continue
            lon = cur.getDouble(1).toFloat()
            lat = cur.getDouble(2).toFloat()
            lon1 = cur.getDouble(3).toFloat()
            lat1 = cur.getDouble(4).toFloat()
            linkType = cur.getInt(5)
            coor = PointF(lon, lat)
            coor = toMapProjection(coor)
            var coorEnd = PointF(lon1, lat1)
            coorEnd = toMapProjection(coorEnd)
            val line = LineObject(linkId, listOf(listOf(coor, coorEnd)), lineTypes[linkType - 1], 0, 0, this)
            lineObjects.add(line)
        }
        return lineObjects
    }

    /**
     * Returns the link whose start point is nearest to coor within ±0.002 map units, or null when
     * none lies inside. Only start points are compared, and the result holds just that one point.
     */
    fun findNearestLine(coor: PointF, type: Int): LineObject? {
        var lon: Float
        var lat: Float
        var distance: Float
        // 10^9, larger than any distance inside the window.
        var nearestDistance = 1000f * 1000f * 1000f
        var linkStart: PointF
        val cur: Cursor
        var nearestObject: LineObject? = null
        val sql: String
        if (type != 0) {
            sql = "select lon, lat, _id, type from Link where lon>? and lon <? and lat >? and lat<? and type=$type"
        } else {
            sql = "select lon, lat, _id, type from Link where lon>? and lon <? and lat >? and lat<?"
        }
        val minLon = toDisplayPoint(PointF(coor.x - 0.002f, coor.y)).x
        val maxLon = toDisplayPoint(PointF(coor.x + 0.002f, coor.y)).x
        val minLat = toDisplayPoint(PointF(coor.x, coor.y - 0.002f)).y
        val maxLat = toDisplayPoint(PointF(coor.x, coor.y + 0.002f)).y
        cur = database!!.rawQuery(
            sql, arrayOf(
                minLon.toString(), maxLon.toString(),
                minLat.toString(), maxLat.toString()
            )
        )
        while (cur.moveToNext()) {
            lon = cur.getDouble(0).toFloat()
            lat = cur.getDouble(1).toFloat()
            linkStart = PointF(lon, lat)
            linkStart = toMapProjection(linkStart)
            val lineId = cur.getInt(2)
            val lineType = cur.getInt(3)
            distance = converter.distanceBetween(coor, linkStart)
            if (distance < nearestDistance) {
                val lineObject = LineObject(
                    lineId, listOf(listOf(linkStart)),
                    lineTypes[lineType - 1],
                    0, 0, this
                )
                nearestDistance = distance
                nearestObject = lineObject
            }
        }
        return nearestObject
    }

    // DownloadListener Methods
    override fun onDownloadFinished(download: DownloadManager.Download) {
        logInfo {
            "Download of MapObjects-DB finished"
        }
        // Moves the finished temp file onto the database path before it is opened.
        File(download.path).renameTo(File(localPath))
        // record updated version to preferences
        prefs.edit().putString(versionKey, remoteVersion).apply()
        openDatabase(localPath)
        mapView.showMessageBarText("$displayName geladen", 5000L)
    }

    /**
     * A failed download leaves the existing file and the stored version as they were.
     */
    override fun onDownloadFailed(download: DownloadManager.Download) {}
    override fun onDownloadProgress(total: Long?, progress: Long) {
        if (total != null) {
            // Rounds to one decimal: progress 1 of 3 gives 333.3, rint gives 333, divided by 10 is
            // 33.3%. Nothing is shown while the total size is unknown.
            val percent = Math.rint((progress.toFloat() / total * 1000f).toDouble()).toFloat() / 10f
            mapView.showMessageBarText("$displayName $percent" + "%")
        }
    }

    /**
     * Adds the decoration column to LinkTypes; on databases that already have it the ALTER fails
     * and is only logged, so it can run on every open.
     */
    fun fixDatabaseSchema() {
        try {
            database!!.execSQL("alter table LinkTypes add column decoration INTEGER NOT NULL DEFAULT 0;")
        } catch (ex: Exception) {
            logError {
                "Exception wile trying to fix DB $dbName: ${ex.message}"
            }
        }
    }

    /**
     * The inverse of toMapProjection: turns map coordinates into the stored projection so query
     * bounds compare directly with the lat and lon columns.
     */
    fun toDisplayPoint(pos: PointF): PointF {
        var coor = pos
        when (projection) {
            MapView.Projection.MERCATOR -> {}
            MapView.Projection.SWISS -> coor = converter.wgsToSwiss(coor)
            MapView.Projection.BEV, MapView.Projection.LGL -> coor = converter.wgsToProjected(
                coor,
                projection
            )
        }
        return coor
    }

    /**
     * Returns up to 50 POIs of type 1 whose name starts with searchString or, if none do, whose
     * name contains it. The caller owns the returned cursor and must close it; the result is null
     * when no database is open.
     */
    suspend fun searchPois(searchString: String?): Cursor? {
        val table = "POI"
        val poiType = "1"
        if (database == null) {
            return null
        }
        // ordername lowercases the name and replaces umlauts and ß with the base letter plus zz,
        // giving a sort key that places them after the plain letter; this query itself orders by
        // name.
        val sql = "SELECT lat, lon, name, description, parm1, parm2, " +
                "(REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername " +
                "FROM " + table + " WHERE name LIKE ? and type=? order by name limit 50"
        val cur = database?.rawQuery(
            sql,
            arrayOf(
                "$searchString%", poiType
            )
        )
        logError {
            "SearchString = $searchString ; Cursor-Length: ${cur?.count}"
        }
        if (cur != null && cur.count > 0) {
            return cur
        }
        // The empty first cursor is closed before the second query replaces it.
        cur?.close()
        // If nothing found, search again with a leading wildcard
        return database?.rawQuery(
            sql,
            arrayOf(
                "%$searchString%", poiType
            )
        )
    }

    /**
     * Returns up to 600 routes of the given type whose name contains searchString, sorted by
     * ordername so that, for example, "öl" sorts as "ozzl" after most o-words. The caller must
     * close the cursor.
     */
    fun searchRoutes(searchString: String, type: Int): Cursor {
        var sql: String?
        sql =
            "SELECT _id, name, " +
                "(REPLACE(REPLACE(REPLACE(REPLACE(LOWER(name), 'ö', 'ozz'), 'ü', 'uzz'), 'ä', 'azz'), 'ß', 'sszz')) AS ordername " +
                "FROM Route WHERE name LIKE ? and type=? ORDER BY ordername limit 600"
        val cur =
            database!!.rawQuery(
                sql,
                arrayOf("%$searchString%", type.toString())
            )
        logError {
            "SearchString = $searchString ; Type: $type ; Cursor-Length: ${cur.count}"
        }
        return cur
    }

}
