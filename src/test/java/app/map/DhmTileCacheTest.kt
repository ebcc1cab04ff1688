/*
 * Checks DhmTileCache against an elevation tile served by a local file server. The first lookup
 * returns 0 and starts the download, and the callback counts each time a tile arrives. A second
 * lookup is expected to bring the tile from storage. The test then checks an interpolated altitude
 * between cells and -1 outside the covered area.
 */
package app.map

import android.graphics.PointF
import app.map.MapTestSupport.serve
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import com.ralsaria.mapslibrary.MapView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DhmTileCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun downloadsTheElevationTileAndReadsTheAltitude() {
        val root = tmp.newFolder("www")
        StorageHelper.setStoragePath(tmp.newFolder("storage").path)
        val pos = CoordinateConverter.instance.wgsToProjected(PointF(16.37f, 48.21f), MapView.Projection.BEV)
        // Truncates the BEV easting to a multiple of 10 km.
        val mx = (pos.x.toInt() / 10000) * 10000
        // Takes the northern edge of the 10 km cell counted from 5100000. For example, y 5340123
        // gives 240000 + 5110000 = 5350000. This holds only for y above 5100000, because integer
        // division truncates toward zero.
        val my = ((pos.y.toInt() - 5100000) / 10000) * 10000 + 5110000
        // 400 x 400 big-endian values in decimetres, rising 0.4 m a column east and 0.8 m a row south
        val tile = ByteArray(320000)
        for (row in 0 until 400) for (col in 0 until 400) {
            val v = 1000 + 4 * col + 8 * row
            // High byte first. A row is 800 bytes.
            tile[row * 800 + col * 2] = (v shr 8).toByte()
            tile[row * 800 + col * 2 + 1] = v.toByte()
        }
        // serve stores the data under root at the URL's host and path, where the server will
        // answer for it.
        serve(root, "http://dhm-tiles.example/DHM/${mx}_$my", tile)
        val server = startServer(root)
        try {
            var arrived = 0
            DhmTileCache.callback = { arrived++ }
            // The tile is not there yet, so the lookup returns 0.
            assertEquals(0f, DhmTileCache.altitudeAt(pos), 0f)
            waitFor("the downloaded tile") { arrived == 1 }
            DhmTileCache.altitudeAt(pos)
            waitFor("the tile read from storage") { arrived == 2 }
            // half a cell east of column 100, a fifth of a cell south of row 200
            val between = PointF(mx + 2512.5f, my - 5005f)
            // The surface is linear, so interpolation is exact: (1000 + 402 + 1601.6) / 10 =
            // 300.36 m.
            assertEquals((1000 + 4 * 100.5f + 8 * 200.2f) / 10, DhmTileCache.altitudeAt(between), 0.01f)
            // outside the covered area
            assertEquals(-1f, DhmTileCache.altitudeAt(PointF(pos.x, 5600000f)), 0f)
        } finally {
            server.stop()
        }
    }
}
