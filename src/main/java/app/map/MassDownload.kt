/*
 * Downloads map tiles in bulk around a point or along a track, for one zoom level or for every
 * level in the map view's zoom range. The download methods reset the shared counters and launch
 * work on a background coroutine scope, and that work calls the tile handler for a square block of
 * tiles on each level. Each tile the handler reports as present is counted as existing, and each
 * other tile adds to the pending total. The download callbacks then update the done count and show
 * progress or completion in the map view's message bar.
 */
package app.map

import android.graphics.PointF
import app.db.Track
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.ZoomLevelDesc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.math.round

/****************************************************************************
 *  Object  :           A utility-class to download a set of map tiles with just one call.
 */


class MassDownload( val mapView : MapView ) : DownloadManager.DownloadListener
{
    // Number of tiles still expected from the download manager; it is incremented per requested
    // tile and decremented for each failed download.
    var tilesToDownload = 0
    var tilesDownloaded = 0
        private set
    var tilesExisting = 0
    val zoomRange = mapView.zoomRange
    val levels = mapView.levels
    // Center used by downloadLevel; it must be set before downloadLevel runs, because reading it
    // before the first assignment throws.
    lateinit var centerPos : PointF;
    val tileHandler = mapView.tileHandler
    private val projector = CoordinateConverter.instance
    val projection = mapView.projection
    // The SupervisorJob keeps one failed launch from cancelling later ones started on this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    //******************************************************************************
    // downloadArea
    //
    // downloads all MapTiles within a certain radius around pos
    // if getAllZoomlevels == true => downloading all Zoomlevels as defined in zoomRange
    // else only the current Zoomlevel
    //******************************************************************************

    fun downloadArea(
        pos: PointF,
        radius : Int,
        getAllZoomlevels : Boolean,
    )
    {
        // Resetting here means a new call restarts progress even if downloads from an earlier call
        // still report back.
        tilesToDownload = 0
        tilesDownloaded = 0
        tilesExisting = 0
        // Assigned before launching so the coroutine reads the new center.
        centerPos = pos
        val radiusf = radius.toFloat()

        val umtPosition = projector.wgsToProjected( pos, projection )

        val topRight = PointF( umtPosition.x + radiusf , umtPosition.y + radiusf )
        val bottomLeft = PointF( umtPosition.x - radiusf , umtPosition.y - radiusf )

        val topRightWGS = projector.umtToWgsByProjection(
            topRight,

            projection
        )
        val bottomLeftWGS = projector.umtToWgsByProjection(
            bottomLeft,

            projection
        )

        if( getAllZoomlevels )
        {
            scope.launch {
                iterateAreaAllLevels(radiusf)
            }
        }
        else
        {
            scope.launch {
                downloadLevel(radiusf, mapView.level)
            }
        }
    }

    //******************************************************************************
    // downloadAreaAroundTrack
    //
    // downloads all MapTiles within a radius of 500 around all points in a track
    // will download all zoomlevels as defined in zoomRange
    //******************************************************************************

    fun downloadAreaAroundTrack(
        track : Track
    )
    {
        tilesToDownload = 0
        tilesDownloaded = 0
        tilesExisting = 0

        // The track's points are processed one after another in a single coroutine, and the
        // counters add up across all of them.
        scope.launch {
            for (point in track.trackpoints) {
                // Each point overwrites centerPos before its levels are processed, because
                // downloadLevel reads the field rather than taking a parameter.
                centerPos = point.coor
                iterateAreaAllLevels(500.0f);
            }
        }
    }


    //******************************************************************************
    // iterateAreaAllLevels
    //
    // utility method
    //******************************************************************************

    suspend fun iterateAreaAllLevels(
        radius: Float
    )
    {
        for( zoom in zoomRange )
        {
            // Throws if zoomRange holds a level with no entry in levels.
            val descr : ZoomLevelDesc = levels[ zoom.toString() ]!!
            downloadLevel( radius, descr)
        }
    }

    //******************************************************************************
    // downloadLevel
    //
    // utility method
    //******************************************************************************

    suspend fun downloadLevel(
        radius: Float,
        descr: ZoomLevelDesc
    )
    {
        val zoom = descr.tilematrix
        val layerName = descr.layerName
        val format = descr.format
        val oX = descr.x0.toInt()
        val oY = descr.y0.toInt()
        val res = descr.tileMeters.toInt()

        // The center is converted to fractional tile coordinates, and floor selects the tile that
        // contains it.
        val centerTile = CoordinateConverter.instance.wgsToTile(centerPos, projection,descr)
        var centerTileX = floor(centerTile.x).toInt()
        var centerTileY = floor(centerTile.y).toInt()
        // Example: radius 500 with tileMeters 200 gives floor(2.5) = 2 tiles; a radius smaller
        // than one tile gives 0, which the next line raises to 1.
        val tilesForRadius = floor(radius / descr.tileMeters).toInt()
        val nrOfTilesInEachDirection = if (tilesForRadius == 0) 1 else tilesForRadius;
        logError(this,{descr.mapScale.toString() + ": NrOfTilesInEachDirection = " + nrOfTilesInEachDirection})

        // The range runs from -n to n+1 inclusive, giving 2n+2 tiles per axis: n = 2 gives x from
        // -2 to 3, which is 6 columns and 36 tiles per level.
        for (x in -nrOfTilesInEachDirection..nrOfTilesInEachDirection+1) {
            for (y in -nrOfTilesInEachDirection..nrOfTilesInEachDirection+1) {
                // A true result means the tile is already available; a false result means a
                // download was queued with this object as its listener.
                if (tileHandler.requestTile(
                        centerTileX + x,
                        centerTileY + y,
                        zoom,
                        oX,
                        oY,
                        res,
                        layerName,
                        format,
                        projection,
                        descr,
                        descr.time,
                        this)
                )
                    tilesExisting++
                else
                    tilesToDownload++
            }
        }
        // When every tile already exists, no callbacks will arrive, so completion is reported
        // here.
        if (tilesToDownload == 0)
            mapView.showMessageBarText(mapView.context.getString(R.string.massloadingdone) ,4000)
    }

    override fun onDownloadProgress(dataLength: Long?, progress: Long) {
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
        // The failed tile is removed from the total so that progress can still reach the
        // completion threshold.
        tilesToDownload--
        if (tilesDownloaded >= tilesToDownload-2)
            mapView.showMessageBarText(mapView.context.getString(R.string.massloadingdone),4000)
        else {
            val nrOfFinishedDownloadsInPercent = tilesDownloaded.toDouble() / tilesToDownload * 100
            mapView.showMessageBarText(tilesDownloaded.toString() + " / " + tilesToDownload.toString() + " (" + round(nrOfFinishedDownloadsInPercent).toInt() + "%)")
        }
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        tilesDownloaded++
        logSilentC(this,{"Download finished: NrOfTilesDownloaded = " + tilesDownloaded + " NrOfTilesToDownload = " + tilesToDownload + " NrOfTilesExisting = " + tilesExisting})
        if (download.mustBeCounted)
            mapView.delegate.countDownload();
        // Completion is shown once the done count is within two of the total: with 60 expected, 58
        // finished downloads already counts as done.
        if (tilesDownloaded >= tilesToDownload-2)
            mapView.showMessageBarText(mapView.context.getString(R.string.massloadingdone),4000)
        else {
            // Example: 30 of 60 gives 50.0, which is shown as "30 / 60 (50%)".
            val nrOfFinishedDownloadsInPercent = tilesDownloaded.toDouble() / tilesToDownload * 100
            mapView.showMessageBarText(tilesDownloaded.toString() + " / " + tilesToDownload.toString() + " (" + round(nrOfFinishedDownloadsInPercent).toInt() + "%)")
        }
    }

}
