package com.ralsaria.mapslibrary

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import app.Singletons
import app.db.TrackDatabase
import app.map.LocationController
import app.map.MapObjects
import app.map.MapTestSupport.idle
import app.map.MapTestSupport.waitFor
import app.map.StorageHelper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MapActivity as the launcher does, with a fresh app state and storage in [storage]. */
object Screen {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(app.packageName + "_preferences", 0)

    fun reset(storage: File) {
        Singletons.restart(LocationController::class.java)
        TrackDatabase.database = null
        (MapObjects.instances as MutableMap).clear()
        StorageHelper.setStoragePath(null)
        StorageHelper.getStoragePath(app)
        StorageHelper.setStoragePath(storage.path)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MapActivity {
        // the location service binds as on a device
        val service = Robolectric.setupService(LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        intent.component = ComponentName(app, MapActivity::class.java)
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).setup().visible().get()
        activity.mapView.onWindowFocusChanged(true)
        waitFor("the map") { activity.mapView.mapBufferIsReady() && !activity.mapView.isRecomputing }
        return activity
    }

    fun <T> fragment(activity: MapActivity): T {
        idle()
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as T
    }
}
