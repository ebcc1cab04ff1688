/*
 * Shows a bottom-sheet summary of the point at the map center: the zoom level and scale as the
 * title, then an HTML block with the current track summary, the nearest named place, projected
 * coordinates with altitude, WGS coordinates and the map sheet. onCreateView wires the views and
 * the altitude cache callback, then calls updateCenter, which starts a background lookup of the
 * nearest place name and renders at once. The render runs again when the lookup finishes and
 * whenever the altitude cache calls back. The pending job and the cache callback are shared state
 * that onDestroyView releases.
 */
package app.ui

import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.map.R.string as StringRes
import app.map.CoordinateConverter
import app.map.DhmTileCache
import app.map.R.layout as LayoutRes
import app.map.R.id as IdRes
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

/**
 * Acts as its own CoroutineScope, so launch in fetchPlace runs on the IO dispatcher of
 * coroutineScope; cancelling job cancels only that child coroutine, not the scope.
 */
class InfoFragment2 : Fragment(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private lateinit var mainActivity: MapActivity
    lateinit var titleTextView: TextView
    lateinit var infoTextView: TextView
    /**
     * Assigned in onCreateView to the shared DhmTileCache object, whose callback re-renders this
     * fragment.
     */
    lateinit var dhm: DhmTileCache

    /**
     * Map center with x as longitude and y as latitude in degrees, as the bounds check and the WGS
     * line read it; updateCenter must set it before updateInfoText runs.
     */
    lateinit var center : PointF
    /**
     * Written by the coroutine in fetchPlace and stays empty until the first lookup finishes.
     */
    var noteText : String = ""

    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Starts as an active, empty Job, so the first fetchPlace cancels it before launching the real
     * lookup.
     */
    private var job: Job = Job()

    private var mapType: MapView.Projection = MapView.Projection.BEV
    /**
     * Longitude and latitude box, exclusive at every edge, inside which projected coordinates and
     * altitude are shown.
     */
    private val minLongitude = 8.3
    private val maxLongitude = 17.25
    private val minLatitude = 46.25
    private val maxLatitude = 49.2


    /**
     * A null center falls back to the map view's center. The center is stored first because both
     * the lookup and the immediate render read it; that render shows the previous note text until
     * the lookup replaces it.
     */
    fun updateCenter(newCenter : PointF?) {
        center = newCenter ?: mainActivity.mapView.center
        fetchPlace(center)
        updateInfoText()
    }


    fun updateInfoText() {

        // getString below needs the fragment to be attached to its activity.
        if (!isAdded) return

        // A zoomScale of 1.25 shows as 125%; toInt truncates, so 0.999 shows as 99%.
        val zoomInfo = ("${mainActivity.mapView.level.levelString} (${(mainActivity.mapView.zoomScale*100).toInt()}%)")
        titleTextView.text = zoomInfo

        val centerProjection = CoordinateConverter.instance.wgsToProjected(center, mapType)

        var projectedLine = ""

        val inSwiss = center.x > minLongitude && center.x < maxLongitude &&
                center.y > minLatitude && center.y < maxLatitude

        if (inSwiss) {
            val projectionName =  if (mapType === MapView.Projection.SWISS) "CH1903"  else "UTM"
            // H?heninfo aktiv
            var altString = ""
            val altitude : Int = dhm.altitudeAt(centerProjection).roundToInt()
            // Rounded altitudes of zero or below leave the altitude out of the line.
            if (altitude > 0) {
                altString = altitude.toString() + "m"
            }
            projectedLine = "<b>$projectionName:</b> E ${centerProjection.x.toInt()} N ${centerProjection.y.toInt()} $altString<br/>"
        }

        var noteTextLine = ""
        // Empty or one-character names are not shown.
        if (noteText.length > 1) {
            noteTextLine = "<b>${getString(StringRes.note)}:</b> $noteText<br>"
        }

        var bahnTextLine = ""
        if (mainActivity.currentTrack != null) {
            bahnTextLine = """${mainActivity.currentTrack!!.formatSummary(0)}<br/>"""
        }

        var mapSheetLine : String = ""
        val mapSheetName = mainActivity.getLocationOverlay().mapNameAt(center)
        if ((mapSheetName.length > 1)) {
            // The map sheet name is shown for the BEV region at any scale, for CH_Landeskarte only
            // when the current level's scale is 25000, and not at all for other regions.
            if (mainActivity.defaultRegion == "BEV" ) {
                mapSheetLine = "<b>Kartenblatt:</b> $mapSheetName"
            }
            else if (mainActivity.defaultRegion == "CH_Landeskarte") {
                val mapScale = mainActivity.mapView.level.mapScale
                if (mapScale == 25000) {
                    mapSheetLine = "<b>Kartenblatt:</b> $mapSheetName"
                }
            }
        }

        // Latitude comes first, from center.y; formatCoordinate drops the sign, so the N and E
        // suffixes are fixed text.
        val infoString =
            "$bahnTextLine${noteTextLine}${projectedLine}<b>WGS:</b> ${formatCoordinate(center.y)}N ${formatCoordinate(center.x)}E<br/>$mapSheetLine"
        // Legacy mode turns the b tags and line breaks into styled spans.
        val spanned = HtmlCompat.fromHtml(infoString, HtmlCompat.FROM_HTML_MODE_LEGACY)
        infoTextView.text = spanned
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Expands the bottom sheet fully as soon as the view exists.
        mainActivity.bottomSheetBehavior.setState(
            BottomSheetBehavior.STATE_EXPANDED
        );
    }

    fun fetchPlace(center: PointF) {
        // Only the newest lookup should render: the earlier one is cancelled here, and the
        // isActive check below skips the render if this job was cancelled while the name was being
        // found.
        if (job.isActive) {
            job.cancel()
        }
        job = launch {
            noteText = mainActivity.nameObjects.findNearestPoiName(center)

            if (this.isActive) {
                // Views may only be touched on the main thread, so the render switches there.
                withContext(Dispatchers.Main) {
                    updateInfoText()
                }
            }
        }
    }
    /**
     * Formatiert eine Karten-Koordinate nach den Prefeerenzen des Users
     *
     * @param coordinate Koordinatenwert als Float
     * @return Formatierte Koordinate
     */

    fun formatCoordinate(coordinate: Float): String {
        // Stays "?" when the preference value is none of 0, 1 or 2.
        var result = "?"

        // The preference defaults to "1", decimal degrees.
        val coordinateFormat = mainActivity.sharedPreferences.getString(requireActivity().getString(StringRes.coordinateFormatKey), "1")
            ?: return "?"
        // Dividing by 100 and then multiplying by 360000 multiplies by 3600, turning degrees into
        // arc seconds: 47.5 becomes 171000.
        var coor = coordinate.toDouble() / 100 * 36 * 10000   // unklar letzte Stelle...

        // The sign is dropped; callers print the hemisphere letters themselves.
        if (coor < 0) {
            coor = -coor
        }

        // Support for different coordinate formats
        when (coordinateFormat) {
            "0" -> {
                // dd Komma
                val d = (coor / 3600).toInt()
                // Degrees and decimal minutes: 171000 gives 47 degrees and (171000 - 169200) / 60
                // = 30.0, printed as "47 30.000"; String.format uses the default locale, so the
                // decimal separator follows the device language.
                result = String
                    .format(
                        "%d %02.3f",
                        d,
                        (coor - d * 3600.0) / 60
                    )
            }
            "1" -> {
                // dddd ? Grad
                result =
                    String.format("%6f", coor / 3600)
            }
            "2" -> {
                // dd mm ss.sss Minute
                val d = (coor / 3600).toInt()
                // Degrees, whole minutes and seconds: 171000 gives 47, rest 1800, 30 minutes and 0
                // seconds, printed as "47 30 0.00".
                val rest = coor - d * 3600.0
                val m = (rest / 60).toInt()
                val s = rest - m * 60.0
                result = String
                    .format(
                        "%d %02d %2.2f",
                        d,
                        m,
                        s
                    )
            }
        }
        return result
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // mainActivity must be set before updateCenter, which reads the map view from it; the cast
        // requires the host to be a MapActivity.
        mainActivity = (activity as MapActivity)

        val view = inflater.inflate(
            LayoutRes.infoFragment,
            container, false
        )
        titleTextView = view.findViewById(IdRes.zoominfotext)
        infoTextView = view.findViewById(IdRes.infoTextView)

        dhm = DhmTileCache
        // Whenever the cache invokes this callback, the whole text is rebuilt.
        dhm.callback = { updateInfoText() }

        // Renders once during view creation, which needs titleTextView and infoTextView assigned
        // above.
        updateCenter(mainActivity.mapView.center)
        return view
    }

    override fun onDestroyView() {
        // Cancels a pending lookup so it cannot render after the views are gone, then detaches the
        // callback from the shared cache and clears the cache.
        if (job.isActive) {
            job.cancel()
        }

        dhm.callback = {}
        dhm.clear()

        super.onDestroyView()
    }

}
