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
        val mx = (pos.x.toInt() / 10000) * 10000
        val my = ((pos.y.toInt() - 5100000) / 10000) * 10000 + 5110000
        // 400 x 400 big-endian values of 1234 decimetres
        val tile = ByteArray(320000) { if (it % 2 == 0) 0x04 else 0xD2.toByte() }
        serve(root, "http://dhm-tiles.example/DHM/${mx}_$my", tile)
        val server = startServer(root)
        try {
            var arrived = 0
            DhmTileCache.callback = { arrived++ }
            assertEquals(0f, DhmTileCache.altitudeAt(pos), 0f)
            waitFor("the downloaded tile") { arrived == 1 }
            DhmTileCache.altitudeAt(pos)
            waitFor("the tile read from storage") { arrived == 2 }
            assertEquals(123.4f, DhmTileCache.altitudeAt(pos), 0.001f)
            // outside the covered area
            assertEquals(-1f, DhmTileCache.altitudeAt(PointF(pos.x, 5600000f)), 0f)
        } finally {
            server.stop()
        }
    }
}
