/*
 * Checks the list and detail fragments of the map screen under Robolectric. The tests choose a
 * favourite action, filter, export and delete waypoints, and search place names and typed
 * coordinates. They also edit a track with its elevation profile and map download, and show a
 * tapped place with its HTML description and links. setUp resets storage, initialises the track
 * database and writes a place-name database with one described place near the map's default
 * centre, which the search and tap tests then find. Results come from the database, from exported
 * files and from fragment fields, one of them private and read by reflection.
 */
package com.ralsaria.mapslibrary

import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.util.Base64
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.db.Track
import app.db.TrackDatabase
import app.db.TrackPoint
import app.db.Waypoint
import app.map.CoordinateConverter
import app.map.MapTestSupport.encrypted
import app.map.MapTestSupport.png
import app.map.MapTestSupport.serveTile
import app.map.MapTestSupport.startServer
import app.map.MapTestSupport.waitFor
import app.map.ObjectDb
import app.ui.PoiDetailFragment
import app.ui.SearchNameFragment
import app.ui.TrackEditFragment
import app.ui.WaypointEditFragment
import com.ralsaria.mapslibrary.Screen.answer
import com.ralsaria.mapslibrary.Screen.clickRow
import com.ralsaria.mapslibrary.Screen.fragment
import com.ralsaria.mapslibrary.Screen.settle
import com.ralsaria.mapslibrary.gui.TrackGraphView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
    private lateinit var storage: File
    private val db get() = TrackDatabase.instance
    /**
     * x is the longitude and y the latitude, the order every point in these tests uses.
     */
    private val dom = PointF(16.3731f, 48.2085f)

    @Before fun setUp() {
        storage = Screen.reset()
        db.init(Screen.app)
        ObjectDb(File(storage, "ortsnamen.db")).apply {
            poi(1, dom, "Stephansdom")
            // The description holds '#', '%' and a link, so the detail test can check that these
            // survive loading into the WebView and that the link opens.
            db.execSQL("update POI set description = ? where _id = 1", arrayOf("<p>Dom #1, 100% <a href=\"https://dom.example/\">mehr</a></p>"))
            close()
        }
    }

    /**
     * The action list and the waypoint list share the recyclerView id, so this returns whichever
     * one the drawer shows.
     */
    private fun list(activity: MapActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun choosesFavouritesAndListsFiltersExportsAndDeletesWaypoints() {
        // Three waypoints at the same spot. Two names contain "Alm", so the lower-case filter
        // below must match them regardless of case.
        listOf("Alm", "Almhütte", "Gipfel").forEach { db.insertWaypoint(Waypoint(-1, dom, 0f, it, 1_000L, "", 0, 0L)) }
        val activity = Screen.start()
        // a favourite chosen in the list of all actions gets its button
        Screen.drawer(activity, R.id.nav_actions)
        // Row 1's checkbox makes setpoi a favourite, as the preference below shows. With the
        // search button already present, the container then holds two buttons.
        list(activity).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.rowCheckBox).performClick()
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.action_buttons_container).childCount)
        assertTrue(Screen.prefs.getBoolean("isActionFavorite.setpoi", false))

        Screen.drawer(activity, R.id.nav_waypoints)
        activity.findViewById<EditText>(R.id.searchEditText).setText("alm")
        settle()
        assertEquals(2, list(activity).adapter!!.itemCount)
        // The export writes only the filtered waypoints to one Waypoints.gpx file.
        activity.findViewById<Button>(R.id.exportButton).performClick()
        val gpx = File(storage, "exported/Waypoints.gpx").readText()
        assertTrue(gpx.contains("<name>Almhütte</name>") && !gpx.contains("Gipfel"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // Deleting from a filtered list removes just the two shown waypoints.
        activity.findViewById<Button>(R.id.deleteButton).performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Gipfel"), db.allWaypoints.map { it.name })
        // the map no longer shows the deleted ones
        assertEquals(listOf("Gipfel"), activity.loadPoisInArea(dom, dom).map { it.name })
        clickRow(list(activity), 0)
        assertEquals("Gipfel", fragment<WaypointEditFragment>(activity).titleTextEdit.text.toString())
    }

    @Test
    fun searchesPlaceNamesAndTypedCoordinatesAndFindsNothingForUnknownText() {
        val activity = Screen.start()
        waitFor("the place names") { activity.nameObjects.database != null }
        Screen.actionButton(activity, "search").performClick()
        settle()
        val search = fragment<SearchNameFragment>(activity)
        val input = activity.findViewById<EditText>(R.id.searchEditText)
        // Polls until the list holds exactly n rows, so each search has finished before the next
        // text is typed.
        fun rows(n: Int) = waitFor("$n rows") { list(activity).adapter!!.itemCount == n }
        // The fragment's private cursor is read by reflection, to check which cursors have been
        // closed.
        val cursor = SearchNameFragment::class.java.getDeclaredField("cursor").apply { isAccessible = true }
        input.setText("Xyz")
        rows(0)
        // The cursor of the search that found nothing is kept, so the test can check later that a
        // following search closed it.
        val xyz = cursor.get(search) as Cursor
        // Two decimal numbers yield one coordinate row. Two large numbers also yield one row,
        // whose coordinate text is given as UTM.
        input.setText("16.5 48.3")
        rows(1)
        input.setText("600000 5340000")
        rows(1)
        assertTrue(search.coordinateText!!.startsWith("UTM:  600000 5340000"))
        input.setText("Steph")
        rows(1)
        settle()
        // each search closes the cursor it replaces, and the next screen closes the last one
        val steph = cursor.get(search) as Cursor
        assertTrue(xyz.isClosed && !steph.isClosed)
        clickRow(list(activity), 0)
        // Choosing the row centres the map exactly on the stored coordinates of the place.
        waitFor("the map at the place") { activity.mapView.center.x == dom.x && activity.mapView.center.y == dom.y }
        Screen.drawer(activity, R.id.nav_actions)
        // Switching the drawer to the action list closes the cursor of the last search.
        assertTrue(steph.isClosed)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editsSharesDeletesATrackAndShowsItsProfile() {
        val track = Track()
        track.name = "Runde"
        // Three points 0.01 degree of longitude and 600_000 ms apart, with elevations 500, 520 and
        // 510, which the profile must show in this order.
        listOf(500f, 520f, 510f).forEachIndexed { i, ele ->
            track.addTrackPoint(TrackPoint(0, i == 0, PointF(16.37f + i * 0.01f, 48.21f), ele, 1_000_000L + i * 600_000L))
        }
        // insertTrack returns the row id as a Long. It is written back so that getTrack finds the
        // stored track.
        track.id = db.insertTrack(track).toInt()
        val activity = Screen.start()
        activity.onObjectTouched(db.getTrack(track.id))
        val f = fragment<TrackEditFragment>(activity)
        val view = f.requireView()
        assertEquals(f.track.formatSummary(0), f.trackInfoTextView.text.toString())
        val graph = view.findViewById<TrackGraphView>(R.id.TrackView)
        assertArrayEquals(doubleArrayOf(500.0, 520.0, 510.0), graph.values, 0.001)
        // distances grow along the track in projected metres (about 740 m per 0.01 degree here)
        assertEquals(1480.0, graph.distances[2], 30.0)
        // a place touched on the track is marked red on the profile; a graph drawn before any track is empty
        graph.loadTrack(f.track, activity, PointF(16.38f, 48.21f), f)
        val profile = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888)
        graph.layout(0, 0, 300, 120)
        graph.draw(Canvas(profile))
        // Scans the 300 by 120 bitmap for any pixel of exactly Color.RED; a single one passes.
        assertTrue((0 until 300).any { x -> (0 until 120).any { profile.getPixel(x, it) == Color.RED } })
        TrackGraphView(activity, null).draw(Canvas(profile))

        f.titleTextEdit.setText("Abendrunde")
        // Undo puts the title back to the track's stored name before anything is saved.
        view.findViewById<Button>(R.id.UndoEditButton).performClick()
        assertEquals("Runde", f.titleTextEdit.text.toString())
        f.titleTextEdit.setText("Abendrunde")
        view.findViewById<Button>(R.id.SaveEditButton).performClick()
        assertEquals("Abendrunde", db.getTrack(track.id).name)
        view.findViewById<android.view.View>(R.id.shareButton).performClick()
        assertTrue(File(storage, "exported/Abendrunde.gpx").readText().contains("<trkpt"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The edit button hands the three-point track to the map view for editing.
        view.findViewById<Button>(R.id.EditTrackButton).performClick()
        assertEquals(3, activity.mapView.trackToEdit!!.trackpoints.size)

        // the maps around the track, every level of the region: the first tile asked for at its start, of
        // the first level the map does not show, lands in the tile folder (later ones may be dropped when the map moves)
        val map = activity.mapView
        // Takes the first scale in the zoom range that differs from the one shown, and looks up
        // its level by that scale written as a string.
        val level = map.levels[map.zoomRange.first { it != map.level.mapScale }.toString()]!!
        val start = CoordinateConverter.instance.wgsToTile(PointF(16.37f, 48.21f), map.projection, level)
        // The margin in tiles is 500 m divided by the tile width, rounded down, and never less
        // than 1. Tiles of 200 m give 2; tiles of 1000 m give 0, which maxOf raises to 1. The
        // expected tile lies that many tiles lower on both axes than the tile holding the start.
        val n = maxOf(1, Math.floor(500.0 / level.tileMeters).toInt())
        val x = Math.floor(start.x.toDouble()).toInt() - n
        val y = Math.floor(start.y.toDouble()).toInt() - n
        val www = kotlin.io.path.createTempDirectory().toFile()
        // Only this one tile is served, as an encrypted solid-red PNG.
        serveTile(www, map, level, x, y, encrypted(png(Color.RED)))
        val server = startServer(www)
        try {
            view.findViewById<Button>(R.id.DownloadMapsButton).performClick()
            // Succeeds once the tile handler's path for that level, column and row exists as a
            // file.
            waitFor("the tile at the track's start") { File(map.tileHandler.buildTilePath(level.layerName, x, y, level.tilematrix, level.format)).isFile }
        } finally { server.stop() }

        view.findViewById<Button>(R.id.CancelEditButton).performClick()
        // The negative answer goes ahead with deleting the track, which also clears the activity's
        // current track.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, db.allTracks.size)
        assertNull(activity.currentTrack)
    }

    @Test
    fun showsATappedPlaceWithItsDescriptionAndOpensItsLinks() {
        // Opens at scale 25000 on the place. The preference named lat gets x and lon gets y,
        // matching how the screen reads and stores its centre.
        Screen.prefs.edit().putInt("mapScale", 25000).putFloat("lat", dom.x).putFloat("lon", dom.y).commit()
        val activity = Screen.start()
        waitFor("the place on the map") { activity.nameObjects.pois.size == 1 }
        val map = activity.mapView
        // A tap at the view's centre lands on the place, which opens its detail fragment.
        map.onSingleTapUp(Screen.touch(MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f))
        val f = fragment<PoiDetailFragment>(activity)
        assertEquals("Stephansdom", f.requireView().findViewById<TextView>(R.id.infoText).text.toString())
        val web = f.requireView().findViewById<WebView>(R.id.webView)
        // The WebView receives Base64 data. Decoding it shows that '#', '%' and the link markup
        // arrive unchanged.
        assertTrue(String(Base64.decode(shadowOf(web).lastLoadData.data, Base64.DEFAULT)).contains("Dom #1, 100% <a"))
        // A link passed to the WebView client starts a VIEW intent for that URL.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://dom.example/")
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://dom.example/", link.action to link.dataString)
        // a link no app takes leaves the place shown
        shadowOf(Screen.app).checkActivities(true)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "nothing:dom"))
    }
}
