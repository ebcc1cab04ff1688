package com.ralsaria.mapslibrary

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.map.MapTestSupport.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The maps library's start command under Robolectric (the host here): starts MapActivity from the
 * launcher, writes the window to target/maps-library.png and prints what the screen shows.
 * Run: mvn -B -ntp -o test -Dtest=MapsLibraryStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapsLibraryStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // the location service binds as on a device
        val service = Robolectric.setupService(LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, MapActivity::class.java))
        val activity = Robolectric.buildActivity(MapActivity::class.java, launcher).setup().visible().get()
        activity.mapView.onWindowFocusChanged(true)
        waitFor("the map") { activity.mapView.mapBufferIsReady() && !activity.mapView.isRecomputing }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/maps-library.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window ${root.width}x${root.height} written to target/maps-library.png")
        show(root, activity)
        activity.navigationView.menu.let { m -> (0 until m.size()).forEach { println("drawer item: ${m.getItem(it).title}") } }
    }

    private fun show(v: View, activity: MapActivity) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is TextView && v.text.isNotEmpty() -> println("text: ${v.text}")
            v is ImageButton -> println("button: " + (activity.actions.firstOrNull { it.viewID == v.id }
                ?.let { activity.getString(it.textRes) } ?: v.contentDescription
                ?: v.resources.getResourceEntryName(v.id)))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), activity)
    }
}
