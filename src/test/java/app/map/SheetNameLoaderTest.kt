/*
 * Serves a two-row sheet list on a local server and checks that SheetNameLoader downloads it and
 * names the sheet whose projected rectangle holds a point. The rectangles are built around the
 * centre's BEV projected coordinates. The centre therefore falls in the first sheet, and the
 * second sheet lies directly west of it.
 */
package app.map

import android.graphics.PointF
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.serve
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import com.ralsaria.mapslibrary.MapView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SheetNameLoaderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun downloadsTheSheetListAndNamesTheSheetAtAPoint() {
        val root = tmp.newFolder("www")
        val center = PointF(16.37f, 48.21f)
        val utm = CoordinateConverter.instance.wgsToProjected(center, MapView.Projection.BEV)
        // w and s lie 1000 units west and south of the centre. The first row's bounds, w to w +
        // 2000 and s to s + 2000, surround it, and the second row covers w - 2000 to w.
        val w = utm.x.toInt() - 1000
        val s = utm.y.toInt() - 1000
        // Each row ends with the bounds west, east, south, north, and the fields before them
        // supply the name parts.
        serve(root, "https://maps.example/bev_sheet_name_encoding.csv", (
            "\"Wien\";ÖK;59;Ost;x;$w;${w + 2000};$s;${s + 2000}\n" +
            "\"Krems\";ÖK;38;;x;${w - 2000};$w;$s;${s + 2000}\n").toByteArray())
        val server = startServer(root)
        try {
            val mapView = openMap("BEV.json", 25000, center, TestDelegate(), File(tmp.root, "tiles"), focus = false)
            val loader = SheetNameLoader()
            loader.startDownload(mapView)
            // An empty string means no sheet, both while the list is still loading and for a point
            // outside every row.
            waitFor("the sheet list") { loader.mapNameAt(center) != "" }
            assertEquals("ÖK Wien (59) Ost", loader.mapNameAt(center))
            // Longitude 16.6 is about 17 km east of the centre, outside the first rectangle and
            // far from the western row.
            assertEquals("", loader.mapNameAt(PointF(16.6f, 48.21f)))
        } finally {
            server.stop()
        }
    }
}
