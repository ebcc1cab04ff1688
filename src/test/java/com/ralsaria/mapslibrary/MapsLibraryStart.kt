/*
 * Starts the map screen once under Robolectric with native graphics, against a local file server
 * holding blue tiles around the default centre. It waits until the map buffer's centre pixel is
 * blue, then renders the whole window into a PNG. It then prints the visible texts, the image
 * buttons and the drawer items. Apart from the wait, nothing is asserted, so a run reports what
 * the screen shows rather than checking it.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.map.MapTestSupport.encrypted
import app.map.MapTestSupport.openMap
import app.map.MapTestSupport.png
import app.map.MapTestSupport.serveTilesAround
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.map.TestDelegate
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        // the tile server's stand-in serves the default region's tiles around the default centre
        val www = Files.createTempDirectory("maps-www").toFile()
        val server = startServer(www)
        val plain = openMap("BEV.json", 200000, PointF(16.37382f, 48.208176f), TestDelegate(), File(www, "x"), focus = false)
        serveTilesAround(www, plain, encrypted(png(Color.BLUE)))
        Screen.reset()
        val activity = Screen.start()
        val mid = (activity.mapView.iSize / 2).toInt()
        waitFor("the served tiles") { runCatching { activity.mapView.mapBuffer.bitmap.getPixel(mid, mid) }.getOrNull() == Color.BLUE }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path is resolved against the working directory. PNG is lossless, so the
        // quality value of 100 has no effect.
        File("target/maps-library.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window ${root.width}x${root.height} written to target/maps-library.png")
        show(root, activity)
        activity.navigationView.menu.let { m -> (0 until m.size()).forEach { println("drawer item: ${m.getItem(it).title}") } }
        server.stop()
    }

    /**
     * Walks the view tree depth first and skips an invisible view together with all its children.
     * It prints each non-empty text view. It names each image button by the label of the action
     * with the same view id, else by its content description, else by its resource entry name.
     */
    private fun show(v: View, activity: MapActivity) {
        if (v.visibility != View.VISIBLE) return
        when {
            v is TextView && v.text.isNotEmpty() -> println("text: ${v.text}")
            v is ImageButton -> println("button: " + (activity.actions.firstOrNull { it.viewID == v.id }
                ?.let { activity.getString(it.textRes) } ?: v.contentDescription
                ?: v.resources.getResourceEntryName(v.id)))
        }
        // Recurses into each child in layout order, so the printed lines follow the order of the
        // view tree.
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), activity)
    }
}
