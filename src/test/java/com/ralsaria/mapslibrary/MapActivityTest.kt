package com.ralsaria.mapslibrary

import android.content.ComponentName
import android.content.Intent
import android.widget.LinearLayout
import app.map.MapTestSupport.waitFor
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
    @Test
    fun startsAndShowsTheDefaultRegionsMap() {
        // the location service binds as on a device
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val mapView = activity.findViewById<MapView>(R.id.mapview)
        assertSame(activity.mapView, mapView)
        // BEV.json is the default region: its projection and the default scale and centre
        assertEquals(MapView.Projection.BEV, mapView.projection)
        assertEquals(200000, mapView.level.mapScale)
        assertEquals(16.37382f, mapView.center.x, 0.0001f)
        mapView.onWindowFocusChanged(true)
        waitFor("the map buffer") { mapView.mapBufferIsReady() && !mapView.isRecomputing }
        // only the search action is a favourite at first
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.action_buttons_container).childCount)
    }
}
