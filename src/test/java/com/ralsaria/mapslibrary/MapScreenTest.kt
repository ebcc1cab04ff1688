/*
 * Tests the map screen itself under Robolectric with native graphics and a local file server,
 * served from a new temporary folder for each test. The tests cover tile display, keeping pan and
 * zoom across starts, picking the projection from the region preference, and the locate button's
 * cycle through off, location and compass. Tiles are prepared before the activity starts: a map
 * opened outside the activity decides which tiles are needed, and encrypted solid-blue PNGs are
 * written for them, so the first check can wait for blue. The server is stopped after each test.
 */
package com.ralsaria.mapslibrary

import android.graphics.Color
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.LinearLayout
import app.map.MapTestSupport.encrypted
import app.map.MapTestSupport.idle
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.png
import app.map.MapTestSupport.serveTilesAround
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.map.TestDelegate
import app.stubs.FileServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: FileServer
    private lateinit var www: File

    @Before fun setUp() { www = tmp.newFolder("www"); server = startServer(www) }
    @After fun stop() = server.stop()

    @Test
    fun showsTheServedTilesKeepsPanAndZoomAndChangesRegion() {
        // the default region's tiles around the default centre, as the tile server sends them
        val plain = openMap("BEV.json", 200000, PointF(16.37382f, 48.208176f), TestDelegate(), File(tmp.root, "x"), focus = false)
        serveTilesAround(www, plain, encrypted(png(Color.BLUE)))
        Screen.reset()
        var activity = Screen.start()
        val mapView = activity.mapView
        assertEquals(MapView.Projection.BEV, mapView.projection)
        // The centre pixel of the square map buffer, for example 400 for an iSize of 800.
        val mid = (mapView.iSize / 2).toInt()
        // runCatching turns any failure to read the pixel into null, so the poll keeps waiting
        // instead of failing.
        waitFor("the served tile on the map") { runCatching { mapView.mapBuffer.bitmap.getPixel(mid, mid) }.getOrNull() == Color.BLUE }
        // only the search action is a favourite at first
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.action_buttons_container).childCount)

        // double-tap, then drag west and lift: the next start shows the same place and level
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 200f, 0)
        val before = mapView.center.x
        // The double tap moves to the next level, which is checked below as scale 50000.
        mapView.onDoubleTap(down)
        mapView.onScroll(down, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 200f, 0), 100f, 0f)
        mapView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100f, 200f, 0))
        waitFor("the next level and place") { mapView.level.mapScale == 50000 && mapView.center.x != before && !mapView.isRecomputing }
        val center = mapView.center
        // Waits until the new centre's x is stored under the key lat before finishing, so the next
        // start reads the moved place.
        waitFor("the saved centre") { Screen.prefs.getFloat("lat", 0f) == center.x }
        activity.finish()
        activity = Screen.start()
        assertEquals(50000, activity.mapView.level.mapScale)
        // Compared with a tolerance, because the centre goes through a float preference.
        assertEquals(center.x, activity.mapView.center.x, 0.0001f)

        // the region preference picks the map
        for ((region, projection) in listOf("CH_Landeskarte" to MapView.Projection.SWISS, "LGL" to MapView.Projection.LGL)) {
            // commit writes the preference synchronously, so the start that follows sees the new
            // region.
            Screen.prefs.edit().putString(activity.getString(R.string.key_defaultRegion), region).commit()
            activity = Screen.start()
            assertEquals(projection, activity.mapView.projection)
        }
    }

    @Test
    fun locateButtonCyclesOffLocationCompassAndFollowsFixes() {
        Screen.reset()
        val sensors = Screen.app.getSystemService(SensorManager::class.java)
        // A rotation-vector sensor is added before the start, so compass mode has a sensor whose
        // events reach the map.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val activity = Screen.start()
        val button = activity.findViewById<ImageButton>(R.id.locatemebutton)
        fun icon() = shadowOf(button.drawable).createdFromResId

        fun fix(lat: Double, time: Long) {
            shadowOf(Screen.app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 16.5; this.time = time; elapsedRealtimeNanos = time * 1_000_000 })
            // Uses MapTestSupport.idle to process the fix, where ActionsTest uses settle.
            idle()
        }
        // off: the fix is shown, the map stays
        fix(48.1, 10_000)
        assertEquals(48.1f, activity.mapView.lastLocation!!.y, 0.0001f)
        waitFor("the map") { !activity.mapView.isRecomputing }
        // In off mode the map keeps the default centre's latitude even though the fix is
        // elsewhere.
        assertEquals(48.208176f, activity.mapView.center.y, 0.0001f)

        button.performClick()
        assertEquals(R.drawable.location_button_location, icon())
        fix(48.3, 11_000)
        // In location mode the map centre jumps exactly to the fix's coordinates.
        waitFor("the map at the fix") { activity.mapView.center.let { it.x == 16.5f && it.y == 48.3f } }

        // the compass turns the map with the device
        button.performClick()
        assertEquals(R.drawable.location_button_compass, icon())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f)).setTimestamp(1).build())
        // In compass mode, any rotation-vector event turns the map buffer away from 0.
        assertNotEquals(0f, activity.mapView.mapBuffer.rotation)
        // a heading of 179 degrees, then -179: the map turns 2 degrees the short way, not 358 back
        fun heading(z: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0.5f, 0f, z, -0.8658935f)).setTimestamp(2).build())
        // The same heading is sent thirty times, so the rotation read next starts from that
        // heading.
        repeat(30) { heading(-0.0151142f) }
        val turned = activity.mapView.mapBuffer.rotation
        heading(0.0151142f)
        // One event on the other side changes the rotation by about 0.66 in the short direction. A
        // turn the long way round would differ from this by far more than the 0.1 tolerance.
        assertEquals(turned - 0.66f, activity.mapView.mapBuffer.rotation, 0.1f)

        button.performClick()
        assertEquals(R.drawable.location_button_off, icon())
        // Off resets the rotation to 0 and clears the heading.
        assertEquals(0f, activity.mapView.mapBuffer.rotation)
        assertNull(activity.mapView.heading)
    }
}
