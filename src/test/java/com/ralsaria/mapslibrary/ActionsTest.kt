/*
 * Drives the map screen's actions from start to finish under Robolectric. The tests set, rename,
 * share and delete a waypoint, measure distance and area by dragging, and record a track from
 * simulated GPS fixes with pause and resume. They also draw a track by taps, show the centre
 * information and navigate along a touched track. Each test starts from Screen.reset, whose
 * returned folder holds the place-name database and the exported GPX files, and runs actions by
 * their names. Results are read back both from TrackDatabase.instance and from the fragments the
 * actions open.
 */
package com.ralsaria.mapslibrary

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import app.db.TrackDatabase
import app.map.ObjectDb
import app.map.CoordinateConverter
import app.map.MapTestSupport.serve
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.ui.InfoFragment
import app.ui.InfoFragment2
import app.ui.MeasurementFragment
import app.ui.TrackEditFragment
import app.ui.WaypointEditFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralsaria.mapslibrary.Screen.actionButton
import com.ralsaria.mapslibrary.Screen.answer
import com.ralsaria.mapslibrary.Screen.fragment
import com.ralsaria.mapslibrary.Screen.runAction
import com.ralsaria.mapslibrary.Screen.settle
import com.ralsaria.mapslibrary.Screen.touch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private lateinit var storage: File
    /**
     * A getter, so each use reads TrackDatabase.instance at that moment rather than once when the
     * test object is built.
     */
    private val db get() = TrackDatabase.instance

    @Before fun setUp() { storage = Screen.reset() }

    /**
     * Feeds one GPS fix through the shadow location manager, with a fixed longitude of 16.37. time
     * is in milliseconds and elapsedRealtimeNanos is derived from it: 10_000 ms gives
     * 10_000_000_000 ns, so both clocks advance together from fix to fix. settle afterwards lets
     * the activity handle the fix before the next step.
     */
    private fun fix(lat: Double, time: Long) {
        shadowOf(Screen.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = lat; longitude = 16.37; this.time = time; elapsedRealtimeNanos = time * 1_000_000 })
        settle()
    }

    @Test
    fun setsAWaypointAtTheCentreNamedAfterTheNearestPlaceAndEditsSharesDeletesIt() {
        // One named point close to the map's default centre, so a waypoint set at the centre takes
        // its name from it.
        ObjectDb(File(storage, "ortsnamen.db")).apply { poi(1, PointF(16.3731f, 48.2085f), "Stephansdom"); close() }
        val activity = Screen.start()
        // Polls until the activity has opened the place-name database, before running the action
        // that names the waypoint from it.
        waitFor("the place names") { activity.nameObjects.database != null }

        runAction(activity, "setpoi")
        val f = fragment<WaypointEditFragment>(activity)
        assertEquals("Stephansdom", f.titleTextEdit.text.toString())
        val view = f.requireView()
        view.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals(listOf("Stephansdom"), db.allWaypoints.map { it.name })

        // Saving again from the same fragment renames the stored waypoint instead of adding a
        // second one, as the one-element list below shows.
        f.titleTextEdit.setText("Dom")
        view.findViewById<Button>(R.id.saveButton).performClick()
        assertEquals(listOf("Dom"), db.allWaypoints.map { it.name })
        view.findViewById<android.view.View>(R.id.shareButton).performClick()
        // Sharing writes a GPX file under exported/ named after the waypoint, then starts a
        // chooser intent for it.
        assertTrue(File(storage, "exported/Dom.gpx").readText().contains("<name>Dom</name>"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        view.findViewById<Button>(R.id.deleteButton).performClick()
        // Here the negative button is the one that goes ahead with the delete: afterwards the
        // table is empty and nothing is selected.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, db.allWaypoints.size)
        assertNull(activity.selectedWaypoint)
    }

    @Test
    fun measuresDistanceAndAreaWithPauseAndStop() {
        val activity = Screen.start()
        runAction(activity, "measure")
        assertEquals(activity.getString(R.string.expl_measuring), fragment<InfoFragment>(activity).mainText)
        Screen.drawer(activity, R.id.nav_lineal)
        val f = fragment<MeasurementFragment>(activity)
        val map = activity.mapView
        // One down event serves as the start of every drag. onScroll gets the current point and
        // the distance since the last call, which is last minus current, so moving from 100 to 200
        // passes -100.
        val down = touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        map.onDown(down)
        map.onScroll(down, touch(MotionEvent.ACTION_MOVE, 200f, 100f), -100f, 0f)
        map.onScroll(down, touch(MotionEvent.ACTION_MOVE, 200f, 200f), 0f, -100f)
        // back at the start the track closes and its area is shown too
        map.onScroll(down, touch(MotionEvent.ACTION_MOVE, 100f, 100f), 100f, 100f)
        val text = f.requireView().findViewById<TextView>(R.id.measurementText).text.toString()
        // The regex must match the whole text: a distance in m or km, then an area in km². The
        // area therefore has to appear once the path returns to its start.
        assertTrue(text, Regex("[0-9.]+ k?m +[0-9.]+ km²").matches(text))

        f.requireView().findViewById<Button>(R.id.pauseResumeButton).performClick()
        // While paused, this drag to (100, 200) adds no point. The four trackpoints are the start,
        // the two corners and the return to the start.
        map.onScroll(down, touch(MotionEvent.ACTION_MOVE, 100f, 200f), 100f, 0f)
        assertEquals(4, map.measuringTrack!!.trackpoints.size)
        f.requireView().findViewById<android.view.View>(R.id.stopButton).performClick()
        settle()
        assertFalse(map.isMeasuring)
        // Stopping ends measuring and hides the bottom sheet entirely, rather than collapsing it.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.state)
    }

    @Test
    fun recordsPausesResumesAndStopsATrackThenOpensIt() {
        val activity = Screen.start()
        runAction(activity, "record")
        fix(48.20, 10_000)
        fix(48.21, 20_000)
        val record = actionButton(activity, "record")
        // The first click pauses recording once the dialog is answered with the positive button,
        // and the button's icon switches to the resume drawable.
        record.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.drawable.fancy_record_resume, shadowOf((record as android.widget.ImageButton).drawable).createdFromResId)
        fix(48.22, 30_000)
        // Resuming asks nothing. The fix at 48.22 arrived while paused and is not stored.
        record.performClick()
        fix(48.23, 40_000)
        // Clicking while recording asks again, and the negative answer stops recording and opens
        // the saved track in the editor.
        record.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)

        val saved = db.getTrack(activity.currentTrack!!.id)
        // y holds the latitude. Only the fixes before the pause and after the resume remain:
        // 48.20, 48.21 and 48.23.
        assertEquals(listOf(48.20f, 48.21f, 48.23f), saved.trackpoints.map { it.coor.y })
        assertEquals(saved.name, fragment<TrackEditFragment>(activity).titleTextEdit.text.toString())
        assertFalse(activity.isRecordingNow())
    }

    @Test
    fun drawsATrackByHandAndSavesIt() {
        val activity = Screen.start()
        runAction(activity, "manualrecord")
        assertEquals(activity.getString(R.string.trackhelp), fragment<InfoFragment>(activity).subText)
        val map = activity.mapView
        map.onSingleTapUp(touch(MotionEvent.ACTION_UP, 60f, 60f))
        map.onSingleTapUp(touch(MotionEvent.ACTION_UP, 60f, 300f))
        settle()
        // The message bar's button finishes the hand-drawn track. settle lets the save and the
        // switch to the track editor happen before the asserts.
        map.messageBar.button.performClick()
        settle()

        assertEquals(3, db.getTrack(activity.currentTrack!!.id).trackpoints.size)
        assertTrue(fragment<Any>(activity) is TrackEditFragment)
        assertNull(map.trackToEdit)
    }

    @Test
    fun showsCentreInformationAndNavigatesAlongTheCurrentTrack() {
        // a flat elevation tile of 300 m (3000 dm) around the default centre
        val www = kotlin.io.path.createTempDirectory().toFile()
        // The elevation tile's URL comes from the projected centre. The easting is cut to a
        // multiple of 10000 by integer division. The northing has 5100000 taken off, is cut the
        // same way, and has 5110000 added. For example, a northing of 5337000 gives 230000 +
        // 5110000 = 5340000.
        val pos = CoordinateConverter.instance.wgsToProjected(PointF(16.37382f, 48.208176f), MapView.Projection.BEV)
        serve(www, "http://dhm-tiles.example/DHM/${(pos.x.toInt() / 10000) * 10000}_${((pos.y.toInt() - 5100000) / 10000) * 10000 + 5110000}",
            ByteArray(320000) { if (it % 2 == 0) 0x0B else 0xB8.toByte() })
        val server = startServer(www)
        val activity = Screen.start()
        runAction(activity, "information")
        val info = fragment<InfoFragment2>(activity).requireView()
        assertTrue(info.findViewById<TextView>(R.id.zoominfotext).text.startsWith(activity.mapView.level.levelString))
        // The server is stopped in finally, so a timeout in waitFor does not leave it running.
        try {
            waitFor("the centre's elevation") { info.findViewById<TextView>(R.id.infoTextView).text.toString().let { it.contains("UTM: E") && it.contains("300m") && it.contains("WGS:") } }
        } finally { server.stop() }
        // Back closes the information view and leaves the bottom sheet collapsed, not hidden.
        activity.onBackPressed()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bottomSheetBehavior.state)

        // without a current track navigation does not start
        runAction(activity, "navi")
        assertFalse(activity.isNavigating())
        val track = app.db.Track()
        // 20 m up over the 220 m after the second point (the 1.1 km before it is flat)
        listOf(48.20f to 0f, 48.21f to 0f, 48.212f to 20f).forEach { (lat, ele) -> track.addPoint(PointF(16.37f, lat), ele, false, 0L) }
        // Touching the track makes it the activity's current track, which the navi action needs to
        // start.
        activity.onObjectTouched(track)
        actionButton(activity, "navi").performClick()
        assertTrue(activity.isNavigating())
        assertEquals(MapActivity.TrackingMode.LOCATION, activity.trackingMode)
        // a fix near the track shows the track summary and speaks the directions, clip after clip
        val played = mutableListOf<DataSource>()
        // Each data source the media player opens is recorded. Each clip reports a 300 ms duration
        // with no preparation delay, so the shadow player ends it and the next clip can start
        // within the idled time.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(300, 0) }
        fix(48.2095, 50_000)
        assertEquals(track.formatSummary(0), activity.mapView.messageBar.textView.text.toString())
        // Idling the main looper for five seconds advances the clock far enough for all the clips
        // to play one after another.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // about 55 m before a straight point: "in", "50", "meter", "straight", "up" (9 %), each after the one before ends
        assertEquals(5, played.size)
    }
}
