package com.ralsaria.mapslibrary

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import app.Singletons
import app.db.TrackDatabase
import app.map.DhmTileCache
import app.map.DownloadManager
import app.map.LocationController
import app.map.MapObjects
import app.map.MapTestSupport.idle
import app.map.MapTestSupport.waitFor
import app.map.StorageHelper
import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MapActivity as the launcher does, with a fresh app state and storage in [storage]. */
object Screen {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(app.packageName + "_preferences", 0)

    /** Drops what a previous start left; the storage is the app's external files folder (shared files can leave it). */
    fun reset(): File {
        Singletons.restart(LocationController::class.java)
        TrackDatabase.database = null
        (MapObjects.instances as MutableMap).clear()
        StorageHelper.setStoragePath(null)
        // downloads queued, running or failed in an earlier test
        for (name in listOf("pendingQueue", "activeQueue", "queuedMapUrls"))
            (DownloadManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        DownloadManager::class.java.getDeclaredField("activeCount").apply { isAccessible = true }.setInt(null, 0)
        // elevation tiles read or asked for (a failed one stays pending) in an earlier test
        DhmTileCache.clear(); DhmTileCache.pendingTiles.clear()
        // the file provider keeps the folders of the first test's app
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return File(StorageHelper.getStoragePath(app)!!)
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

    /** Lets the main looper run its frames, so lists lay out their rows. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun drawer(activity: MapActivity, item: Int) {
        activity.findViewById<android.widget.ImageButton>(R.id.menu_button).performClick()
        activity.navigationView.menu.performIdentifierAction(item, 0)
        settle()
    }

    /** Runs an action from the drawer's list of all actions. */
    fun runAction(activity: MapActivity, name: String) {
        drawer(activity, R.id.nav_actions)
        clickRow(activity.findViewById(R.id.recyclerView), activity.actions.indexOfFirst { it.name == name })
    }

    fun clickRow(list: RecyclerView, index: Int) {
        list.scrollToPosition(index)
        settle()
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        settle()
    }

    fun actionButton(activity: MapActivity, name: String): android.view.View =
        activity.findViewById(activity.actions.first { it.name == name }.viewID)

    /** Clicks a button of the dialog shown last. */
    fun answer(which: Int) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        settle()
    }

    fun touch(action: Int, x: Float, y: Float): MotionEvent = MotionEvent.obtain(0, 0, action, x, y, 0)

    fun <T> fragment(activity: MapActivity): T {
        idle()
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as T
    }
}
