/*
 * Checks CoordinateConverter in two ways. First, lon/lat points go through the BEV, LGL and Swiss
 * grids and back. Second, for each of three region files a map is opened and the tile and pixel
 * conversions are checked to address the same point. Points are PointF with lon as x and lat as y,
 * and projected values are metres.
 */
package app.map

import android.graphics.PointF
import app.map.MapTestSupport.openMap
import com.ralsaria.mapslibrary.MapView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordinateConverterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val cc = CoordinateConverter.instance

    private fun assertNear(expected: PointF, actual: PointF, delta: Float) {
        assertEquals(expected.x, actual.x, delta)
        assertEquals(expected.y, actual.y, delta)
    }

    @Test
    fun projectionsRoundTrip() {
        val vienna = PointF(16.37f, 48.21f)
        val bev = cc.wgsToProjected(vienna, MapView.Projection.BEV)
        // central meridian 15 with 500 km false easting
        assertEquals(601700f, bev.x, 1500f)
        // 0.0001° is about 11 m.
        assertNear(vienna, cc.umtToWgsByProjection(bev, MapView.Projection.BEV), 0.0001f)
        val stuttgart = PointF(9.18f, 48.78f)
        val lgl = cc.wgsToProjected(stuttgart, MapView.Projection.LGL)
        // 0.18° east of 9° at lat 48.78 is about 13.2 km, which with a 500 km false easting gives
        // the expected 513200.
        assertEquals(513200f, lgl.x, 1500f)
        // Uses toWgs rather than umtToWgsByProjection, so both inverse paths are covered.
        assertNear(stuttgart, cc.toWgs(lgl, MapView.Projection.LGL), 0.0001f)
        // Bern, the origin of the Swiss grid
        val bern = cc.wgsToSwiss(PointF(7.43863f, 46.95108f))
        assertNear(PointF(600000f, 200000f), bern, 100f)
        // The Swiss inverse is held to a looser 0.0005°.
        assertNear(PointF(7.43863f, 46.95108f), cc.toWgs(bern, MapView.Projection.SWISS), 0.0005f)
    }

    @Test
    fun tilesAndPixelsAddressTheSamePointInEveryRegion() {
        for ((region, point) in listOf("BEV.json" to PointF(16.37f, 48.21f), "LGL.json" to PointF(9.18f, 48.78f),
                "CH_Landeskarte.json" to PointF(7.44f, 46.95f))) {
            // Each region is opened at scale 50000 around a point inside it, without window focus.
            val mapView = openMap(region, 50000, point, TestDelegate(), File(tmp.root, "tiles"), focus = false)
            // The tile coordinates are fractional; their floor is the corner of the tile that
            // holds the point.
            val tile = cc.wgsToTile(point, mapView.projection, mapView.level)
            // the tile's corner lies within one tile of the point
            val corner = cc.tileToWgs(PointF(Math.floor(tile.x.toDouble()).toFloat(), Math.floor(tile.y.toDouble()).toFloat()),
                mapView.projection, mapView.level)
            val tileMeters = mapView.level.tileMeters
            // All three regions give tiles 3584 m wide at this scale.
            assertEquals(3584f, tileMeters, 0.01f)
            // A tile's diagonal is about 1.41 tile widths, so 1.5 widths covers any point inside
            // the tile.
            assertEquals(0f, cc.distanceBetween(point, corner), tileMeters * 1.5f)
            assertNear(point, cc.tileToWgs(tile, mapView.projection, mapView.level), 0.0001f)
            assertNear(point, mapView.pixelToLonLat(mapView.lonLatToPixels(point)), 0.0001f)
        }
    }
}
