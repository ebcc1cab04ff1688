/*
 * Runs the map view under Robolectric with native graphics against a local file server. The tests
 * cover tiles fetched from the server into the view's buffer, panning by drag, zooming by double
 * tap and pinch, and drawing after the buffer is detached and re-attached. Each test starts a
 * server on a fresh temporary folder and opens a map at a scale and a longitude/latitude point. It
 * then waits through waitFor for the asynchronous buffer work before asserting. The server is kept
 * in a field so the @After method can stop it.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import app.map.MapTestSupport.encrypted
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.png
import app.map.MapTestSupport.serveTilesAround
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.stubs.FileServer
import android.view.InputDevice
import android.view.MotionEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapViewTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Nullable, so stop() skips it when a test ends before a server was started.
     */
    private var server: FileServer? = null

    @After fun stop() { server?.stop() }

    @Test
    fun fetchesMissingTilesFromTheTileServerAndDrawsThem() {
        val root = tmp.newFolder("www")
        server = startServer(root)
        val tileDir = File(tmp.root, "tiles")
        val delegate = TestDelegate()
        // The view opens without focus, and focus is given only after serveTilesAround has placed
        // the tiles for its level on the server.
        val mapView = openMap("BEV.json", 25000, PointF(16.37f, 48.21f), delegate, tileDir, focus = false)
        serveTilesAround(root, mapView, encrypted(png(Color.BLUE)))
        mapView.onWindowFocusChanged(true)

        // Centre pixel of the buffer; an iSize of 512 gives 256. runCatching turns an exception
        // from a bitmap that is not yet usable into "not yet", instead of failing the test.
        val mid = (mapView.iSize / 2).toInt()
        waitFor("the downloaded tile in the buffer") {
            mapView.mapBufferIsReady() && runCatching { mapView.mapBuffer.bitmap.getPixel(mid, mid) }.getOrNull() == Color.BLUE
        }
        // tiles below scale 500000 are counted: one count per downloaded tile
        waitFor("each tile counted") { delegate.counted == File(tileDir, "BEV25/3").walk().count { it.name.endsWith(".png") } }
    }

    @Test
    fun pansByDragAndZoomsInByDoubleTap() {
        server = startServer(tmp.newFolder("www"))
        val mapView = openMap("BEV.json", 50000, PointF(16.37f, 48.21f), TestDelegate(), File(tmp.root, "tiles"))
        waitFor("the first buffer") { !mapView.isRecomputing && mapView.tileX != 999 }
        // Copied, so the comparison below does not depend on whether center is later changed in
        // place or replaced.
        val before = PointF(mapView.center.x, mapView.center.y)
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 200f, 0)
        val moved = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 200f, 0)

        // dragging 100 px to the left moves the centre east, and the buffer is rebuilt there
        mapView.onScroll(down, moved, 100f, 0f)
        // After recompute, translationX returning to 0 marks the rebuilt buffer.
        mapView.recompute()
        waitFor("the moved buffer") { mapView.mapBuffer.translationX == 0f && mapView.center.x > before.x }
        // A purely horizontal drag must leave the latitude unchanged, within 0.001.
        assertEquals(before.y, mapView.center.y, 0.001f)

        // A double tap goes from scale 50000 to 25000. The new scale is also written to the
        // default preferences file (package name plus "_preferences") under mapScale.
        mapView.onDoubleTap(down)
        waitFor("the next detailed level") { mapView.level.mapScale == 25000 }
        val prefs = mapView.context.getSharedPreferences(mapView.context.packageName + "_preferences", 0)
        assertEquals(25000, prefs.getInt("mapScale", 0))

        // spreading two fingers from 240 to 360 px apart zooms the map 1.5 times, and it stays so
        waitFor("the detailed buffer") { !mapView.isRecomputing }
        // Builds one event with a finger per entry of xs: pointer i gets id i and x = xs[i], all
        // at y 200.
        fun touch(action: Int, vararg xs: Float) = mapView.onTouchEvent(MotionEvent.obtain(0, 10, action, xs.size,
            Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = 200f; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        // The pointer index 1, shifted into the action bits, marks the second finger going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 300f)
        for (d in listOf(20f, 50f, 80f)) touch(MotionEvent.ACTION_MOVE, 100f - d, 300f + d)
        // The expected 1.5 is 360 / 240, the span at the last move over the span at the first
        // move. Measured against the 200 px span at pointer down, it would be 1.8.
        assertEquals(1.5f, mapView.mapBuffer.scaleX, 0.01f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20f, 380f)
        touch(MotionEvent.ACTION_UP, 20f)
        waitFor("the zoomed buffer") { !mapView.isRecomputing }
        // zoomScale keeps the pinch factor once the buffer has been rebuilt.
        assertEquals(1.5f, mapView.zoomScale, 0.01f)
    }

    @Test
    fun drawsAgainAfterItsBufferIsDetachedAndAttached() {
        server = startServer(tmp.newFolder("www"))
        val mapView = openMap("BEV.json", 50000, PointF(16.37f, 48.21f), TestDelegate(), File(tmp.root, "tiles"))
        waitFor("the first buffer") { !mapView.isRecomputing && mapView.tileX != 999 }
        val buffer = mapView.mapBuffer
        // The buffer is removed and re-added as a child, then drawn onto a 16 x 16 bitmap. The
        // test passes as long as draw does not throw.
        mapView.removeView(buffer)
        mapView.addView(buffer)
        buffer.draw(Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
    }
}
