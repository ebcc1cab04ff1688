/*
 * Tests area downloads, the shared download queue and how downloads are allowed by scale, with a
 * local file server started before and stopped after each test. The private serveTilesAround
 * computes the tile indices around a fixed point. It places one encrypted blue PNG on the server
 * for each index and returns the local paths the tile handler builds for them, so tests can check
 * exactly those files. One TestDelegate per test instance supplies the counted value and the
 * allowDownload switch that the tests read and set.
 */
package app.map

import android.graphics.Color
import android.graphics.PointF
import app.map.MapTestSupport.encrypted
import app.map.MapTestSupport.idle
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.png
import app.map.MapTestSupport.serve
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.stubs.FileServer
import com.ralsaria.mapslibrary.MapView
import java.io.File
import java.util.concurrent.CyclicBarrier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MassDownloadTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var root: File
    private lateinit var server: FileServer
    private val center = PointF(16.37f, 48.21f)
    private val delegate = TestDelegate()

    @Before fun start() { root = tmp.newFolder("www"); server = startServer(root) }
    @After fun stop() = server.stop()

    /** Serves the 4 x 4 tiles a radius of 500 m asks for and returns their local files. */
    private fun serveTilesAround(mapView: MapView): List<File> {
        val level = mapView.level
        val t = CoordinateConverter.instance.wgsToTile(center, mapView.projection, level)
        val data = encrypted(png(Color.BLUE))
        val files = mutableListOf<File>()
        // The block runs from floor(t) - 1 to floor(t) + 2 on each axis. For example, a tile x of
        // 10.6 gives columns 9 to 12, so 4 x 4 = 16 tiles in all.
        for (x in Math.floor(t.x.toDouble()).toInt() - 1..Math.floor(t.x.toDouble()).toInt() + 2)
            for (y in Math.floor(t.y.toDouble()).toInt() - 1..Math.floor(t.y.toDouble()).toInt() + 2) {
                // Corner values for the URL come from the level. x grows from x0 and y falls from
                // y0 as the row index rises; with y0 500000, tileMeters 1000 and row 3, kmy is
                // 497000.
                val kmx = level.x0.toInt() + x * level.tileMeters.toInt()
                val kmy = level.y0.toInt() - y * level.tileMeters.toInt()
                serve(root, mapView.tileHandler.buildTileUrl(x, y, level.tilematrix, kmx, kmy, level.layerName, "png", ""), data)
                files.add(File(mapView.tileHandler.buildTilePath(level.layerName, x, y, level.tilematrix, "png")))
            }
        return files
    }

    @Test
    fun downloadsAllTilesAroundAPoint() {
        val mapView = openMap("BEV.json", 25000, center, delegate, File(tmp.root, "tiles"), focus = false)
        val files = serveTilesAround(mapView)

        val massDownload = MassDownload(mapView)
        // The radius of 500 matches the 16 tiles served above.
        massDownload.downloadArea(center, 500, false)

        waitFor("16 tiles") { massDownload.tilesDownloaded == 16 }
        assertTrue(files.all { it.isFile })
        // At scale 25000, each of the 16 tiles passes through the delegate's counter.
        assertEquals(16, delegate.counted)
    }

    @Test
    fun reportsEachFailedDownloadOnceAlsoWhenAddedByThreadsAtOnce() {
        val failed = mutableListOf<String>()
        val listener = object : DownloadManager.DownloadListener {
            override fun onDownloadProgress(dataLength: Long?, progress: Long) {}
            override fun onDownloadFinished(download: DownloadManager.Download) {}
            override fun onDownloadFailed(download: DownloadManager.Download) { failed.add(download.url) }
        }
        // Each download targets a file named "map" plus the last segment of the URL, in the
        // temporary folder.
        fun add(url: String) = DownloadManager.addDownload(DownloadManager.Download(url, File(tmp.root, "map" + url.substringAfterLast('/')).path, listener))
        // a host that does not resolve fails like a missing file
        add("http://unknown.example/a.png")
        waitFor("the failed download") { failed == listOf("http://unknown.example/a.png") }

        // a missing tile added by four threads at once is fetched and reported once
        val urls = (1..50).map { "http://tiles.example/missing/$it.png" }
        for (url in urls) {
            // A new barrier per URL releases all four threads together, so their addDownload calls
            // overlap. join waits for all four before the next URL.
            val gate = CyclicBarrier(4)
            List(4) { Thread { gate.await(); add(url) }.apply { start() } }.forEach { it.join() }
        }
        // 51 is the one unknown-host failure plus one per missing URL. The sleep and idle then
        // leave time for any second report, which the exact count would catch.
        waitFor("the failed tiles") { failed.size >= 51 }
        Thread.sleep(500)
        idle()
        assertEquals(51, failed.size)
    }

    @Test
    fun refusedDownloadsOnlyBelowScale500000() {
        // With allowDownload false, the 16 tiles at scale 25000 reach tilesExisting, but none is
        // queued and no file appears. At scale 500000 the same radius downloads all 16, and the
        // delegate counts none of them.
        delegate.allowDownload = false
        val mapView = openMap("BEV.json", 25000, center, delegate, File(tmp.root, "tiles"), focus = false)
        val files = serveTilesAround(mapView)
        val refused = MassDownload(mapView)
        refused.downloadArea(center, 500, false)
        waitFor("the requests") { refused.tilesExisting == 16 }
        assertEquals(0, refused.tilesToDownload)
        assertTrue(files.none { it.exists() })

        // Changing the scale changes mapView.level, so the tiles are served again for the new
        // level.
        mapView.setCenterAndScale(center, 500000)
        val overview = serveTilesAround(mapView)
        val allowed = MassDownload(mapView)
        allowed.downloadArea(center, 500, false)
        waitFor("the overview tiles") { allowed.tilesDownloaded == 16 }
        assertTrue(overview.all { it.isFile })
        assertEquals(0, delegate.counted)
    }
}
