/*
 * Samples ground altitude from a grid of cached tiles covering a fixed rectangle of projected
 * coordinates. altitudeAt turns a point into a tile name and a grid cell, and if that tile is not
 * in memory it calls requestTile and returns 0. requestTile either reads the tile file from
 * storage on the IO scope or hands it to DownloadManager. In both cases the name stays in
 * pendingTiles until the job ends and callback fires. After a download only the file exists, so
 * the next lookup reads it from disk.
 */
package app.map

import android.graphics.PointF
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DhmTileCache : DownloadManager.DownloadListener {

    /**
     * These are the bounds of the covered area; altitudeAt returns -1 for any point outside them.
     */
    private var originX = 0.0f
    private var originY = 5100000.0f
    private var maxX = 700000.0f
    private var maxY = 5500000.0f
    /**
     * Each tile spans 10000 units each way with cells of 25, so a tile holds a 400 by 400 grid.
     */
    private var tileWidth = 10000
    private var tileHeight = 10000
    private var cellSize = 25

    private var baseUrl = "http://dhm-tiles.example/DHM/"
    private var tileNameTemplate = "{mx}_{my}"
    /**
     * Maps a tile name to its raw file contents, one char per byte; the setter is private but the
     * map itself can still be changed.
     */
    var tileData = mutableMapOf<String, CharArray>()
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun clear() {
        logSilentC { "DHM: Clear cache" }
        tileData.clear()
    }


    fun altitudeAt(coor: PointF): Float {
        try {
            if (coor.x < originX || coor.x > maxX) return -1.0f
            if (coor.y < originY || coor.y > maxY) return -1.0f

            // xi is the offset from the tile's west edge and yi the distance down from its north
            // edge; for (612345.7, 5234567.2), xi = 2345 and yi = 10000 - 4567 = 5433.
            val xi = (coor.x - originX).toInt() % tileWidth
            val yi = tileHeight - (coor.y - originY).toInt() % tileHeight

            val rowWidth = tileWidth / cellSize
            val cols = tileHeight / cellSize
            // Rows count from the north, so in the example xType = 93 and yType = 217.
            val xType = xi / cellSize
            val yType = yi / cellSize

            // In the example mx = 610000 and my = 5240000, the tile's west and north edges, so the
            // tile name is 610000_5240000.
            val mx = coor.x.toInt() - xi
            val my = coor.y.toInt() + yi
            // Position within the cell: xp from its west edge, yp from its south edge.
            val xp = (coor.x - (xType * cellSize + mx)) / cellSize
            val yp = (coor.y - (my - (yType + 1) * cellSize)) / cellSize
            // yy is the fraction of the way down from the cell's north edge, which matches the
            // north-first row order.
            var yy = 1.0 - yp
            var xx = xp.toDouble()

            val tilename = tileNameTemplate
                .replace("{mx}", mx.toString())
                .replace("{my}", my.toString())


            // A missing tile is requested and 0 is returned at once; the caller learns that the
            // tile has loaded through callback.
            if (!tileData.containsKey(tilename)) {
                requestTile(tilename)
               return 0.0f
            }


            try {
                val data = tileData[tilename]!!
                // Each grid value is stored as two chars, high byte first
                val index = (yType * 2 * rowWidth + xType * 2)

                // In the example index = (217 * 400 + 93) * 2 = 173786. a is that cell, b the cell
                // east of it, c the cell south of it in the next row, and d the south-east cell.
                // On the last column or row the missing neighbours fall back to a, and the
                // weighted sum is divided by 10.
                val a = (data[index].code.shl(8) + data[index + 1].code)
                val b =
                    if (xType < rowWidth - 1) (data[index + 2].code.shl(8) + data[index + 3].code) else a
                val c =
                    if (yType < cols - 1) (data[index + rowWidth * 2].code.shl(8) + data[index + rowWidth * 2 + 1].code) else a
                val d =
                    if (xType < rowWidth - 1 && yType < cols - 1) (data[index + rowWidth * 2 + 2].code.shl(
                        8
                    ) + data[index + rowWidth * 2 + 3].code) else a

                // Bilinear interpolation between the four surrounding grid values
                return (((1 - xx) * (1 - yy) * a + xx * (1 - yy) * b + (1 - xx) * yy * c + xx * yy * d) / 10.0).toFloat()

            } catch (e: Exception) {
                logError { "Exception while retrieving altitude: ${e.message}" }
            }

        } catch (e: Exception) {
            logError { "Exception while retrieving altitude: ${e.message}" }
        }
        // This is reached only after an exception has been logged.
        return 0.0f
    }


    /**
     * Puts each byte of the file into one char, so every char holds 0 to 255 and two of them form
     * one 16-bit grid value.
     */
    fun readTileFile(file: File): CharArray {
        val fis = FileInputStream(file)
        val fileLength = file.length()
        val data = CharArray(fileLength.toInt())
        var c = 0
        var i = 0

        while (fis.read().also { c = it } > -1 && i < fileLength) {
            data[i] = c.toChar()
            i++
        }
        fis.close()
        return data
    }


    /**
     * Holds the tile names being loaded or downloaded; requestTile skips any name already here, so
     * repeated lookups of a missing tile start only one job.
     */
    val pendingTiles = mutableListOf<String>()

    /**
     * Runs on the main thread after a tile loads from disk, and from onDownloadFinished after a
     * download.
     */
    var callback = fun() { }


    fun requestTile(tilename: String) {
        if (pendingTiles.contains(tilename)) return

        pendingTiles.add(tilename)

        val path = StorageHelper.getStoragePath(null) + "/dhm/" + tilename
        val file = File(path)

        // An empty file counts as missing and is fetched again.
        if (file.exists() && file.length() > 0) {
            scope.launch {
                logSilentC { "Loading DHM: " + tilename }
                this@DhmTileCache.tileData[tilename] = this@DhmTileCache.readTileFile(file)

                // The tile data is stored before this switch; the pending entry is then removed
                // and callback run on the main thread.
                withContext(Dispatchers.Main) {
                    pendingTiles.remove(tilename)
                    callback()
                }
            }
        } else {
            logSilentC { "Downloading DHM: " + tilename }
            val url = baseUrl + tilename
            DownloadManager.addDownload(
                DownloadManager.Download(url, file.absolutePath, this@DhmTileCache)
            )
        }
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        logError { "Downloaded: " + download.url }
        // Stripping baseUrl from the URL gives back the tile name used as the pending key. The
        // file is not read here, so the next altitudeAt call for this tile loads it from storage.
        pendingTiles.remove(download.url.replace(baseUrl,""))
        callback()
    }

    override fun onDownloadProgress(total: Long?, loaded: Long) {
    }
}
