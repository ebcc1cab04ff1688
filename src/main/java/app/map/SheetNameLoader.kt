/*
 * Finds the name of the map sheet that covers a geographic point. startDownload fetches a
 * semicolon-separated file into internal storage and records the map view's projection. When the
 * download finishes, or fails while a local copy exists, the callback parses each line into a
 * display name and a rectangle in projected coordinates and then sets loaded. Until then,
 * mapNameAt returns an empty string; after that, it projects the point and returns the first sheet
 * whose rectangle contains it.
 */
package app.map

import android.graphics.PointF
import com.ralsaria.mapslibrary.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/****************************************************************************
 *  File    :           SheetNameLoader.kt
 *  Object  :           used in custom Map of BEV-material: get each mapName's location
 *                      via an encoding-file=file "bev_sheet_name_encoding.csv" containing all coordinates of
 *                      squarelet corners of each map.
 *                      Download sheetname-file to local device storage
 *                      see methods "startDownload", "loadSheetNames"
 */

open class SheetNameLoader : DownloadManager.DownloadListener
{

    lateinit var mapName : Array<String>
    // Set only after loadSheetNames returns; it guards mapNameAt against reading the arrays and
    // projection before they are set.
    private var loaded = false
    private var rowCount : Int = 0
    // These are parallel arrays indexed by row: the northwest and southeast corner coordinates of
    // each sheet, in the projection's units.
    lateinit var xnw : IntArray
    lateinit var ynw : IntArray
    lateinit var xse : IntArray
    lateinit var yse : IntArray
    lateinit var projection : MapView.Projection
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var csvFileName = "bev_sheet_name_encoding.csv"
    private var sourceUrl = "https://maps.example/" + csvFileName
    private var localPath = StorageHelper.getInternalPath() + "/" + csvFileName

    //****************************************************************************
    // someone asks for a map-desc at point pos
    //****************************************************************************

    fun mapNameAt(
        pos: PointF
    )
        : String
    {
        if( !loaded )
            return ""

        val umt = CoordinateConverter.instance.wgsToProjected(pos, projection)

        for (i in 0 until rowCount) {
            // The northwest corner has the larger y, so a sheet covers x in [xnw, xse) and y in
            // [yse, ynw); half-open edges assign a shared border to only one sheet, and the first
            // matching row wins.
            if (umt.x >= xnw[i] && umt.x < xse[i] && umt.y < ynw[i] && umt.y >= yse[i]) {
                return mapName[i]
            }
        }
        return ""
    }

    //****************************************************************************
    // start download of sheetname-file
    //****************************************************************************

    fun startDownload( mapView : MapView )
    {
        sourceUrl = "https://maps.example/" + csvFileName
        localPath = StorageHelper.getInternalPath() + "/" + csvFileName
        // Creates the target directory before the download manager writes the file.
        File(localPath).parentFile!!.mkdirs()
        val download = DownloadManager.Download( sourceUrl, localPath, this )
        // The projection is stored before the download is queued so that it is available to
        // mapNameAt once loading completes.
        projection = mapView.projection
        DownloadManager.addDownload( download )
    }

    open fun loadSheetNames() {
        val stream = FileInputStream(File(localPath))
        val pageBuffer = BufferedReader(InputStreamReader(stream));

        val list = ArrayList<String>()
        try {
            var nrOfItems = 0
            while (true) {
                val s = pageBuffer.readLine() ?: break
                list.add(s)
                nrOfItems++
            }
            // All lines are read first so that the arrays can be sized exactly, one row per line.
            rowCount = nrOfItems
            mapName = Array(rowCount) { "" };
            xnw = IntArray(rowCount)
            ynw = IntArray(rowCount)
            xse = IntArray(rowCount)
            yse = IntArray(rowCount)

            val mapLineNames = Array<String>(rowCount) { "" };
            setNames(mapLineNames)
            // parse names
            for ((posY, item) in list.withIndex())
            {
                val nameData = item.split(";".toRegex()).toTypedArray()

                // Example: the line "A";B;C;D;x;1000;2000;3000;4000 yields the name "B A (C) D",
                // with xnw 1000, xse 2000, yse 3000 and ynw 4000.
                var sheetName = nameData[0].replace("\"", "");
                sheetName += " (" + nameData[2] + ") " + nameData[3]

                // enter name in Array
                mapName[posY] = "" + nameData[1] + " " + sheetName
                // Corner columns are 5 xnw, 6 xse, 7 yse and 8 ynw, with apostrophes stripped and
                // the parsed float truncated to an int; a missing or empty column leaves that
                // corner at 0.
                if (nameData.size > 5 && nameData[5].isNotEmpty())
                    xnw[posY] = nameData[5].replace("'", "").toFloat().toInt()
                if (nameData.size > 8 && nameData[8].isNotEmpty())
                    ynw[posY] = nameData[8].replace("'", "").toFloat().toInt()

                if (nameData.size > 6 && nameData[6].isNotEmpty())
                    xse[posY] = nameData[6].replace("'", "").toFloat().toInt()
                if (nameData.size > 7 && nameData[7].isNotEmpty())
                    yse[posY] = nameData[7].replace("'", "").toFloat().toInt()
            }
        } catch (e: Exception) {
            // Any parse error, such as a line with fewer than four fields, stops parsing at that
            // row, and later rows keep their blank names and zero corners.
            logError(this,{"Exception while parsing Sheet Names: ${e.message}"})
            e.printStackTrace()
        }
    }

    fun setNames(names: Array<String>) {}

    //****************************************************************************
    // callback for download finished: read file
    //****************************************************************************

    override fun onDownloadProgress(dataLength: Long?, progress: Long) {
        }

    override fun onDownloadFailed(download: DownloadManager.Download) {
        logSilentC(this, { "Sheets Download failed, use local one if exists" })
        // Falls back to a file already on the device; without one, loaded stays false and every
        // lookup returns an empty string.
        if (File(localPath).exists()) {
            loadSheetNames()
            loaded = true
        }
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        loadSheetNames()
        loaded = true
    }

}
