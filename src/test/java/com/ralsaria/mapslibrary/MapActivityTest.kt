package com.ralsaria.mapslibrary

import android.content.ComponentName
import android.content.Intent
import android.graphics.PointF
import android.widget.LinearLayout
import app.db.Track
import app.db.TrackPoint
import app.map.MapTestSupport.idle
import app.map.MapTestSupport.waitFor
import app.ui.TrackEditFragment
import com.ralsaria.mapslibrary.gui.TrackGraphView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapActivityTest {
    private fun start(): MapActivity {
        // the location service binds as on a device
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        return Robolectric.buildActivity(MapActivity::class.java).setup().get()
    }

    @Test
    fun opensATrackWithItsSummaryAndAltitudeProfile() {
        val activity = start()
        val track = Track()
        track.name = "Runde"
        listOf(500f, 520f, 510f).forEachIndexed { i, ele ->
            track.addTrackPoint(TrackPoint(0, i == 0, PointF(16.37f + i * 0.01f, 48.21f), ele, 1_000_000L + i * 600_000L))
        }
        activity.onObjectTouched(track)
        idle()

        val f = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as TrackEditFragment
        assertSame(track, activity.currentTrack)
        assertEquals(track.formatSummary(0), f.trackInfoTextView.text.toString())
        val graph = f.requireView().findViewById<TrackGraphView>(R.id.TrackView)
        assertArrayEquals(doubleArrayOf(500.0, 520.0, 510.0), graph.values, 0.001)
        // distances grow along the track in projected metres (about 740 m per 0.01 degree here)
        assertEquals(0.0, graph.distances[0], 0.001)
        assertEquals(1480.0, graph.distances[2], 30.0)
    }
}
