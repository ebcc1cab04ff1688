/*
 * Writes a small trail network into an ObjectDb file and loads it through MapObjects. It then
 * checks that RouteFinder follows the links between two tapped points in both directions, and
 * returns null when no link lies near the goal.
 */
package app.map

import android.graphics.PointF
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.waitFor
import com.ralsaria.mapslibrary.MapView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteFinderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Points are offsets in degrees from c. At this latitude, 0.001 degrees of longitude is about
     * 74 m.
     */
    private val c = PointF(16.37f, 48.21f)
    private fun p(dx: Float, dy: Float) = PointF(c.x + dx, c.y + dy)

    @Test
    fun findsTheRouteOverTheTrailLinksBetweenTwoTappedPoints() {
        val storage = tmp.newFolder("storage")
        // A - B - C - D with a dead end B - E
        ObjectDb(File(storage, "ch_trails.db")).apply {
            // Links 1 to 3 form the chain A to D, and link 4 the dead end from B to E. All use
            // type 0, which is why one line type is expected after loading.
            link(1, c, p(0.001f, 0f), 0)
            link(2, p(0.001f, 0f), p(0.002f, 0f), 0)
            link(3, p(0.002f, 0f), p(0.003f, 0f), 0)
            link(4, p(0.001f, 0f), p(0.001f, 0.001f), 0)
            close()
        }
        val mapView = openMap("BEV.json", 25000, c, TestDelegate(), File(tmp.root, "tiles"), focus = false)
        val objects = MapObjects(mapView.activity, "ch_trails.db", "Wanderwege")
        objects.initialize(mapView, MapView.Projection.MERCATOR, storage.path)
        waitFor("the trail database") { objects.lineTypes.size == 1 }

        // the goal is tapped just west of the start of the last link
        val finder = RouteFinder(mapView)
        // The route is expected as nodes A, B, C only. It skips the dead end to E and ends at the
        // node nearest the goal, not at the tapped point.
        val route = finder.findRoute(p(0.0001f, 0.0001f), p(0.0018f, 0.0001f), 0,
            MapObjects.instances["ch_trails.db"]!!)

        assertEquals(listOf(c, p(0.001f, 0f), p(0.002f, 0f)).map { it.x to it.y }, route!!.map { it.x to it.y })
        // the same finder then finds the way back
        assertEquals(listOf(p(0.002f, 0f), p(0.001f, 0f), c).map { it.x to it.y },
            finder.findRoute(p(0.0018f, 0.0001f), p(0.0001f, 0.0001f), 0, objects)!!.map { it.x to it.y })
        // no link near the goal: no route
        assertNull(RouteFinder(mapView).findRoute(c, p(0.1f, 0.1f), 0, objects))
    }
}
