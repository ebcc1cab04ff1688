/*
 * Shows a map in a square buffer view larger than the screen, moving and scaling that view
 * directly during gestures and then asking the buffer to redraw around a new centre. A touch goes
 * through onTouchEvent to the scale and gesture detectors, which translate or scale mapBuffer.
 * When a pan, fling or pinch ends, recompute turns the leftover translation and scale into a
 * clamped lon/lat centre and a zoom level and passes them to redrawMapBuffer, which calls
 * mapBuffer.recreate. finishedCreating then takes the new centre, level and tile offsets, removes
 * the consumed translation and starts any queued recompute. isRecomputing and again make sure only
 * one redraw runs at a time. setup and a level (from setCenterAndScale or setNewMapScale) must
 * come before the first window focus, because that first focus builds the buffer and draws it
 * through the delegate.
 */
package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.Keep
import androidx.core.view.GestureDetectorCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import app.db.Track
import app.db.TrackPoint
import app.db.Waypoint
import java.io.BufferedReader
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import app.map.CoordinateConverter
import app.map.DownloadManager
import app.map.MapBuffer
import app.map.MapHolder
import app.map.MapObjects
import app.map.ScaleBarView
import app.map.TileHandler
import app.map.logDebug
import app.map.logError
import app.map.logVerbose
import app.ui.MessageBar

/**
 * Acts as its own gesture, double-tap and download listener, and as a coroutine scope so UI work
 * started from other threads runs on the main thread.
 */
@Keep
class MapView : RelativeLayout, CoroutineScope, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener, DownloadManager.DownloadListener {

    /**
     * Each constant carries the code string that a map type's projection field is matched against
     * in findByCode.
     */
    enum class Projection(private val code: String) {

        MERCATOR("mercator"),
        SWISS("swiss"),
        LGL("lgl"),
        BEV("bev");

        fun getCode(): String {
            return code
        }

        companion object {

            /**
             * Matching is exact and case-sensitive, and first throws NoSuchElementException when
             * no constant has the code, so an unknown projection in a map type fails
             * changeMapType.
             */
            fun findByCode(findValue: String): Projection {
                return values().first { it.getCode() == findValue }
            }
        }
    }

    /**
     * Level requested for the next buffer; recompute compares it with level to tell whether a zoom
     * step is still pending.
     */
    lateinit var newLevel: ZoomLevelDesc
    lateinit var activity: Activity
    lateinit var scaleBar: ScaleBarView
    lateinit var mapBuffer: MapBuffer
    lateinit var messageBar: MessageBar
    /**
     * Level the current buffer was drawn for, set in finishedCreating (or directly by
     * setCenterAndScale and setNewMapScale).
     */
    lateinit var level: ZoomLevelDesc
    lateinit var delegate: MapViewDelegate
    var baseDirPath = ""
    /**
     * Keyed by map scale as a decimal string; changeMapType parses each key into mapScale and
     * fills mapScaleIn and mapScaleOut.
     */
    lateinit var levels: Map<String, ZoomLevelDesc>
    /**
     * With Dispatchers.Main in coroutineContext, every launch here runs on the UI thread, and a
     * failing child does not cancel the others.
     */
    private val job = SupervisorJob()
    lateinit var tileHandler: TileHandler
    /**
     * Position requested while a redraw was still running; the next redrawMapBuffer that actually
     * runs uses it in place of its own argument.
     */
    var rememberPos: PointF? = null
    var tileURL = ""
    /**
     * Ordered list of scales: the entry after a level's scale is its mapScaleIn and the entry
     * before is its mapScaleOut.
     */
    var zoomRange = intArrayOf(5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18)
    /**
     * Scale applied to the buffer view. finishedCreating folds a change into it as zoomScale *
     * newZoomScale / zoomScalebefore, e.g. 2.0 * 0.8 / 2.0 = 0.8 after a pinch switches level.
     */
    var zoomScale = 1.0f
    /**
     * Copy of zoomScale taken in recompute; its side of 1.0 decides whether a zoom-in or zoom-out
     * level switch is checked.
     */
    var zoomScale0 = 1.0f
    /**
     * Target scale left by a pinch (the buffer's scaleX) or by a level switch; zoomIn and zoomOut
     * set it to 1.0.
     */
    var newZoomScale = 1.0f
    /**
     * Scale that newZoomScale is measured against; zoomIn and zoomOut set it to the current
     * zoomScale, so the next fold gives exactly 1.0.
     */
    var zoomScalebefore = 1.0f
    var projection = Projection.MERCATOR   // "mercator", "swiss", "lgl", "bev"
    /**
     * Side of the square buffer in pixels, set on first focus to floor(max(width, height) *
     * 1.666), e.g. 1920 px gives 3198.
     */
    var iSize = 1024f
    /**
     * x holds longitude and y latitude, as the minLon/minLat clamps show; only finishedCreating
     * and setCenterAndScale assign it.
     */
    private var centerPos = PointF(17.45f, 67.6f)
    lateinit var flingX: FlingAnimation
    lateinit var flingY: FlingAnimation
    /**
     * Translation present when recompute started. finishedCreating subtracts it, so any dragging
     * done while the buffer was being redrawn is kept.
     */
    var lastDX = 0f
    var lastDY = 0f
    /**
     * Fractional part of the centre's tile coordinate in the current level; tileX/tileY hold the
     * floored integer part.
     */
    var inTileX = 0f
    var inTileY = 0f
    var tileX = 999
    var tileY = 999
    /**
     * Bounds applied to every computed or requested centre; changeMapType replaces them from the
     * map type.
     */
    var minLon = -180.0f
    var maxLon = 180.0f
    var minLat = -85.0f
    var maxLat = 85.0f
    var mapObjectsList: Map<String, MapObjects> = MapObjects.instances
    var pois: List<Waypoint>? = null
    var lastLocation: PointF? = null
    var currentPos: PointF = PointF(0.0f, 0.0f)
    var accuracy: Float = -1.0f
    var heading: Float? = null
    var mapRotation = 0.0f
    var goals: MutableList<PointF>? = null
    var targetPos: PointF? = null
    var isMeasuring = false
    var measurementPaused = false
    var maps4BWActive = false
    var measuringTrack: Track? = null
    var activeTrack: Track? = null
    var trackToEdit: Track? = null
    /**
     * Set when a redraw or recompute arrives while one is running; finishedCreating then starts
     * recompute(false).
     */
    var again = false
    var selectedTrackpoint: TrackPoint? = null
    /**
     * True from the start of a redraw until finishedCreating. redrawMapBuffer clears it right away
     * when there is no buffer or level to recreate.
     */
    var isRecomputing = false
    val bitmapFactoryOptions: BitmapFactory.Options = BitmapFactory.Options()
    private val mRotationListener = object : MapHolder.MapHolderListener {
    }
    private val scaleListener = ScaleGestureListener()
    private val mDetector: GestureDetectorCompat = GestureDetectorCompat(context, this)
    private val mScaleDetector: ScaleGestureDetector = ScaleGestureDetector(context, scaleListener)
    private val mRotationDetector: MapHolder = MapHolder(mRotationListener)
    /**
     * Replaced for each timed message because a cancelled Timer cannot schedule again; cancelling
     * it keeps only the latest hide.
     */
    private var timer: Timer = Timer()
    /**
     * Read by isRotate as [x of pointer 0, x of pointer 1, y of pointer 0, y of pointer 1].
     */
    var lastEvent: List<Float> = listOf(0.0f, 0.0f, 0.0f, 0.0f)


    /**
     * The overloaded constructors let the view be inflated from layout XML; the map itself is
     * configured later through setup.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle)

    constructor(context: Context, baseDir: String) : this(context)

    /**
     * Main dispatcher plus the supervisor job, so code launched from the message timer's thread
     * touches views on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Needs two pointers, because getX(1) requires a second one. Movement since lastEvent is
     * compared along the axis where both pointers moved most, and the result is true when they
     * moved at least 2 px in opposite directions; e.g. Dx1 = 3, Dx2 = -4 with small y changes
     * gives true.
     */
    private fun isRotate(event: MotionEvent): Boolean {
        val Dx1: Float = event.getX(0) - lastEvent[0]
        val Dy1: Float = event.getY(0) - lastEvent[2]
        val Dx2: Float = event.getX(1) - lastEvent[1]
        val Dy2: Float = event.getY(1) - lastEvent[3]

        logDebug(this) { "Dx1: $Dx1" }
        logDebug(this) { "Dx2: $Dx2" }
        logDebug(this) { "Dx1: $Dx1" }
        logDebug(this) { "Dy2: $Dy2" }

        // The horizontal test applies only when both pointers moved more in x than in y; otherwise
        // the vertical pair decides.
        return if (Math.abs(Dx1) > Math.abs(Dy1) && Math.abs(Dx2) > Math.abs(Dy2)) {
            //horizontal
            if (Dx1 >= 2 && Dx2 <= -2) {
                true
            } else if (Dx1 <= -2 && Dx2 >= 2) {
                true
            } else false

        } else {
            //vertical
            if (Dy1 >= 2 && Dy2 <= -2) {
                true
            } else if (Dy1 <= -2 && Dy2 >= 2) {
                true
            } else false
        }
    }

    /**
     * Child views are built once, on the first focus change after the view has a size, because
     * iSize comes from width and height; the mapBuffer check skips the later calls.
     */
    @SuppressLint("ResourceType")
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!::mapBuffer.isInitialized) {
            iSize = Math.floor((Math.max(this.width, this.height) * 1.666f).toDouble()).toFloat()
            mapBuffer = MapBuffer(this, context)
            // Margins are set before adding the buffer so that it is centred on the view from its
            // first layout.
            layoutMapBuffer()
            addView(mapBuffer)
            // Reads level and calls the delegate through redrawMapBuffer, so a level and setup
            // must already exist here.
            redrawMapBuffer(centerPos, level)
            scaleBar = ScaleBarView(this, context)
            val scaleBarParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            )
            scaleBar.layoutParams = scaleBarParams
            addView(scaleBar)

            messageBar = MessageBar(context)
            val messageBarParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )
            messageBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            messageBarParams.addRule(ALIGN_PARENT_TOP)
            // Left margin 0; top, right and bottom margins of 18 dp each.
            messageBarParams.setMargins(
                0,
                getDensityIndependentPixels(18.0f).toInt(),
                getDensityIndependentPixels(18.0f).toInt(),
                getDensityIndependentPixels(18.0f).toInt()
            )
            messageBar.layoutParams = messageBarParams
            messageBar.clipToOutline = true
            messageBar.background = ColorDrawable(Color.TRANSPARENT)
            messageBar.visibility = View.INVISIBLE
            addView(messageBar)

            mDetector.setOnDoubleTapListener(this)

            // The flings animate the buffer view's own translation, so they take the same path to
            // recompute as a finger pan.
            flingX = FlingAnimation(mapBuffer, DynamicAnimation.TRANSLATION_X)
            flingY = FlingAnimation(mapBuffer, DynamicAnimation.TRANSLATION_Y)
            // Recompute runs only when the other axis has also stopped, so whichever axis ends
            // last triggers it once. A fling cancelled by a new touch skips it.
            flingX.addEndListener { _, canceled, _, _ ->
                if (!canceled) {
                    if (!flingY.isRunning) {
                        logError(this) {
                            "Fling: X-Finished last: " + mapBuffer.translationX + " " + mapBuffer.translationY
                        }
                        delegate.onMoveFinished()
                        recompute()
                    }
                } else logError(this) { "Fling canceled" }
            }
            flingY.addEndListener { _, canceled, _, _ ->
                if (!canceled) {
                    if (!flingX.isRunning) {
                        logError(this) {
                            "Fling: Y-Finished last: " + mapBuffer.translationX + " " + mapBuffer.translationY
                        }
                        delegate.onMoveFinished()
                        recompute()
                    }
                } else logError(this) { "Fling canceled" }
            }
            // Keeps the delegate's centre current while the buffer glides, without redrawing.
            flingX.addUpdateListener { _, _, _ ->
                calculateAndDelegateCenterPos()
            }

            flingY.addUpdateListener { _, _, _ ->
                calculateAndDelegateCenterPos()
            }
        }

        super.onWindowFocusChanged(hasWindowFocus)
    }

    /**
     * Reports the centre the screen is showing during a pan or fling. The translation is rotated
     * back into buffer axes and divided by zoomScale to get buffer pixels; e.g. translationX 200
     * at zoomScale 2 with iSize 3000 gives pixel x 1400, i.e. 100 buffer pixels west of the buffer
     * centre. centerPos itself stays as it is.
     */
    fun calculateAndDelegateCenterPos() {
        // show center of the screen
        // take care of rotation
        var dX = mapBuffer.translationX
        var dY = mapBuffer.translationY

        // The buffer is rotated by mapBuffer.rotation, so its screen translation is rotated by the
        // opposite angle before being read as buffer offsets.
        if (mapBuffer.rotation != 0.0f) {
            val radians = (-mapBuffer.rotation * PI / 180f)
            dX = (mapBuffer.translationX * cos(radians) -
                    mapBuffer.translationY * sin(radians)).toFloat()

            dY = (mapBuffer.translationX * sin(radians) +
                    mapBuffer.translationY * cos(radians)).toFloat()
        }

        val centerPos = this.pixelToLonLat(
            PointF(
                this.iSize / 2 - dX / this.zoomScale,
                this.iSize / 2 - dY / this.zoomScale
            )
        )

        // pixelToLonLat returns a new PointF, so it is clamped in place.
        if (centerPos.x < this@MapView.minLon) {
            centerPos.x = this@MapView.minLon
        }

        if (centerPos.x > this@MapView.maxLon) {
            centerPos.x = this@MapView.maxLon
        }

        if (centerPos.y < this@MapView.minLat) {
            centerPos.y = this@MapView.minLat
        }

        if (centerPos.y > this@MapView.maxLat) {
            centerPos.y = this@MapView.maxLat
        }

        // No scale is reported here (null); onCenterChanged follows every update.
        delegate.onCenterUpdated(centerPos, null)
        delegate.onCenterChanged()
    }

    fun mapBufferIsReady(): Boolean {
        return this::mapBuffer.isInitialized;
    }

    /**
     * Reading gives the centre of the last finished buffer; setting goes through moveCenter, so
     * the value read changes only after the redraw completes.
     */
    var center: PointF
        get() {
            return centerPos
        }
        set(to) = moveCenter(to)

    /**
     * Rounds the length to whole metres and switches to km with one decimal only above 1000 m,
     * e.g. 1234.6 m gives 1235 and then 1.2 km, while exactly 1000 stays "1000 m". A non-zero area
     * is added rounded to two decimals. The text stays on screen (duration 0) with the bar's
     * button shown, and goes to the delegate too.
     */
    fun calculateAndFormatLengthOfTrack(track: Track): Unit {
        val coordinateConverter: CoordinateConverter = CoordinateConverter.instance
        val length: Float = coordinateConverter.distanceFrom(track, 0)
        val area: Float = coordinateConverter.trackArea(track)
        var text = ""
        val metres = length.roundToInt()
        text = "${metres} m";
        if (metres > 1000) {
            text = "${(metres / 100.0f).roundToInt() / 10.0f} km";
        }
        if (area != 0.0f) {
            val roundedArea = Math.rint((area * 100).toDouble()).toFloat() / 100.0f
            text += "   $roundedArea km\u00B2";
        }
        this.showMessageBarText(text, 0L, true);
        this.delegate.showTrackLength(text);
    }

    fun setAzimuth(degree: Float) {
        // Before the buffer exists the heading is dropped, not stored.
        if (this::mapBuffer.isInitialized) this.mapBuffer.rotation = degree * -1;
    }

    /**
     * Returns fractional tile coordinates in the current level's grid.
     */
    fun latLonToTile(lonLat: PointF): PointF {
        return CoordinateConverter.instance.wgsToTile(lonLat, this.projection, this.level);
    }

    fun metersToPixels(metres: Float): Float {
        // Uses the current level's mapScale, e.g. 1000 m at mapScale 25000 gives 1000 * 100 /
        // 25000 * 64.12 = 256.48.
        return metres * 100 / this.level.mapScale * 64.12f;
    }

    /**
     * Position in buffer pixels: the tile offset from the centre tile (tileX + inTileX) times
     * pixelsx / scaleCorr, measured from the buffer centre; both axes scale by pixelsx.
     * pixelToLonLat does the reverse.
     */
    fun lonLatToPixels(lonLat: PointF): PointF {
        val tile: PointF = CoordinateConverter.instance.wgsToTile(lonLat, this.projection, this.level);
        return PointF(
            this.iSize / 2f + (tile.x.minus(tileX).minus(inTileX)) * this.level.pixelsx / this.level.scaleCorr,
            this.iSize / 2f + (tile.y.minus(tileY).minus(inTileY)) * this.level.pixelsx / this.level.scaleCorr
        );
    }

    /**
     * Reverse of lonLatToPixels: pixel offset from the buffer centre times scaleCorr / pixelsx,
     * added to the centre's tile coordinate and converted to WGS for the current level.
     */
    fun pixelToLonLat(pix: PointF): PointF {
        val tile = PointF(
            tileX + this.inTileX + ((pix.x - iSize / 2) / this.level.pixelsx * this.level.scaleCorr),
            tileY + this.inTileY + ((pix.y - iSize / 2) / this.level.pixelsx * this.level.scaleCorr)
        );
        return CoordinateConverter.instance.tileToWgs(tile, this.projection, this.level);
    }

    /**
     * Sends one redraw at a time to the buffer. A call that arrives during a redraw only records
     * its level and position and sets again; otherwise the flag is set and stays set until
     * finishedCreating. Before recreating the buffer it reloads the POIs and the active track from
     * the delegate, and afterwards it stores the centre in preferences.
     */
    fun redrawMapBuffer(pos: PointF? = null, newLevel: ZoomLevelDesc? = null) {
        var newPos = pos
        if (newLevel != null) {
            // Stored even while busy, so the queued redraw uses the newest requested level.
            this.newLevel = newLevel;
        }
        if (isRecomputing) {
            logDebug(this) { "Recomputing, remember $newPos $newLevel" };
            again = true;
            if (newPos != null) {
                rememberPos = newPos;
            }
            return;
        }
        isRecomputing = true;
        // A position queued by an earlier busy call takes priority over this call's argument.
        if (rememberPos != null) {
            newPos = PointF(rememberPos!!.x, rememberPos!!.y);
            rememberPos = null;
        }
        logDebug(this) { "Redraw map buffer" }

        // The second argument is the lon/lat of the buffer's centre pixel, i.e. the current tile
        // position of the centre.
        this.pois = this.delegate.loadPoisInArea(
            this.centerPos, this.pixelToLonLat(
                PointF(
                    this.iSize / 2f,
                    this.iSize / 2f
                )
            )
        )
        this.activeTrack = this.delegate.loadActiveTrack();

        // Without this branch the flag would stay set, and every later redraw would only queue
        // itself.
        if (this::mapBuffer.isInitialized && this::newLevel.isInitialized) {
            this.mapBuffer.recreate(newPos, this.newLevel);
        } else {
            this.isRecomputing = false;
        }

        val editor =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).edit()
        // The centre being drawn: the one passed, else the current one.
        editor.putFloat("lat", (newPos ?: this.centerPos).x);
        editor.putFloat("lon", (newPos ?: this.centerPos).y);
        // The scale is stored only when the caller passed a level; newPos may be null, in which
        // case the stored centre is the current one.
        if (newLevel != null) editor.putInt("mapScale", this.newLevel.mapScale);
        editor.apply();
    }

    /**
     * fast also clears pending tile downloads before anything else, even when the call then
     * returns early. Returns quietly before the buffer exists, and while a redraw runs it only
     * sets again.
     */
    fun recompute(fast: Boolean = true) {

        if (fast) DownloadManager.clearTileDownloads();
        if (!this::mapBuffer.isInitialized) return;
        if (this.isRecomputing) {
            logDebug(this) { "Recomputing already running" };
            again = true;
            return;
        }
        logDebug(this) { "Recomputing" };
        // finishedCreating subtracts this amount once the new buffer is in place.
        lastDX = mapBuffer.translationX;
        lastDY = mapBuffer.translationY;

        var dX = mapBuffer.translationX;
        var dY = mapBuffer.translationY;

        if ((mapBuffer.rotation != 0.0f)) {
            val radians = (-mapBuffer.rotation * PI / 180f)
            dX = (mapBuffer.translationX * cos(radians) -
                    mapBuffer.translationY * sin(radians)).toFloat()

            dY = (mapBuffer.translationX * sin(radians) +
                    mapBuffer.translationY * cos(radians)).toFloat()
        }

        val centerPos = this.pixelToLonLat(
            PointF(
                this.iSize / 2 - dX / this.zoomScale,
                this.iSize / 2 - dY / this.zoomScale
            )
        )

        if (centerPos.x < this.minLon) centerPos.x = this.minLon
        if (centerPos.x > this.maxLon) centerPos.x = this.maxLon
        if (centerPos.y < this.minLat) centerPos.y = this.minLat
        if (centerPos.y > this.maxLat) centerPos.y = this.maxLat

        // zoom
        var cLevel: ZoomLevelDesc = this.level
        // A level set by zoomIn, zoomOut or setNewMapScale wins, and the pinch thresholds are not
        // checked.
        if (this.newLevel != cLevel) {
            cLevel = this.newLevel;
        } else {
            // A pinch since the last buffer left its scale in newZoomScale; it is taken over here.
            this.zoomScale = this.zoomScale * this.newZoomScale / this.zoomScalebefore;
            this.zoomScale0 = this.zoomScale;
            this.newZoomScale = this.zoomScale0;
            this.zoomScalebefore = this.zoomScale0;
            // Zoom-in threshold 1.05 + 0.5 * (mapScale / mapScaleIn - 1); e.g. 25000 and 10000
            // give 1.8. A zoomScale of 2.0 then switches to the 10000 level with newZoomScale 2.0
            // * 0.4 = 0.8.
            if (this.zoomScale0 > 1.0) {
                // The last entry of zoomRange has mapScaleIn equal to its own scale, so no switch
                // is possible there.
                if (cLevel.mapScale != cLevel.mapScaleIn) {
                    val coeff: Float = 1.05f + 0.5f * (cLevel.mapScale.toFloat() / cLevel.mapScaleIn - 1.0f);
                    if (this.zoomScale > coeff) {
                        val ratio: Float = cLevel.mapScaleIn.toFloat() / cLevel.mapScale
                        this.newZoomScale = this.zoomScale * ratio;
                        // Throws if levels has no entry for the neighbour scale.
                        cLevel = this.levels[cLevel.mapScaleIn.toString()]!!;
                    }
                    this.scaleBar.showScale()
                }
            } else if (this.zoomScale0 < 1.0f) {
                if (cLevel.mapScale != cLevel.mapScaleOut) {
                    // Zoom-out threshold min(0.95 - 0.5 * (1 - mapScale / mapScaleOut), 0.6), so
                    // it is never above 0.6; e.g. 10000 and 25000 give 0.65, capped to 0.6.
                    val coeff: Float = min(0.95f - 0.5f * (1.0f - cLevel.mapScale.toFloat() / cLevel.mapScaleOut), 0.6f)
                    if (this.zoomScale < coeff) {
                        val ratio: Float = cLevel.mapScaleOut.toFloat() / cLevel.mapScale
                        this.newZoomScale = this.zoomScale * ratio
                        cLevel = this.levels[cLevel.mapScaleOut.toString()]!!;
                    }
                    this.scaleBar.showScale()
                }
            }
        }

        // The delegate learns the new centre before the redraw, which may still only be queued.
        this.delegate.onCenterUpdated(centerPos, null);
        this.redrawMapBuffer(centerPos, cLevel);

    }

    /**
     * Called with the centre and level a finished buffer was drawn for. While a fling is running
     * the view state is left as it is, but the busy flag is still cleared and a queued recompute
     * still runs.
     */
    fun finishedCreating(pos: PointF, level: ZoomLevelDesc) {
        if (!this.flingX.isRunning && !this.flingY.isRunning) {
            // Only the translation seen by recompute is removed; movement added since then stays
            // on the view.
            if ((this.lastDX != 0.0f || this.lastDY != 0.0f)) {
                this.mapBuffer.translationX = this.mapBuffer.translationX - this.lastDX;
                this.mapBuffer.translationY = this.mapBuffer.translationY - this.lastDY;
                logError(this) {
                    "New translations: " + this.mapBuffer.translationX + " " + this.mapBuffer.translationY
                };
                this.lastDX = 0.0f;
                this.lastDY = 0.0f;
            }
            this.centerPos = pos;
            this.level = level
            val pt = this.latLonToTile(this.centerPos);
            // floor keeps inTileX in [0, 1) for negative tiles too, e.g. -0.3 gives tileX -1 and
            // inTileX 0.7.
            tileX = (floor(pt.x.toDouble())).toInt()
            tileY = (floor(pt.y.toDouble())).toInt()
            inTileX = pt.x.toFloat() - tileX;
            inTileY = pt.y.toFloat() - tileY;

            // Checked before folding, because the fold makes the two values equal.
            val hasChanged = (zoomScale != newZoomScale);
            zoomScale = zoomScale * newZoomScale / zoomScalebefore;
            newZoomScale = zoomScale;
            zoomScalebefore = zoomScale;
            mapBuffer.scaleX = zoomScale
            mapBuffer.scaleY = zoomScale

            if (hasChanged) this.scaleBar.showScale();

            mapBuffer.invalidate()
            // Each registered MapObjects gets the chance to reload for the new area.
            this.mapObjectsList.values.forEach { t: MapObjects -> t.refreshIfMoved() };
            this.delegate.onCenterUpdated(this.centerPos, null);
        }

        this.isRecomputing = false;
        if (this.again) {
            this.again = false;
            logDebug(this) { "Recompute again" };
            // Not fast, so downloads started for the buffer just drawn are kept.
            this.recompute(false);
        }
    }

    /**
     * Reads assets/data/<json> as UTF-8 and decodes it leniently (unknown keys ignored). A missing
     * asset or malformed JSON throws out of this call.
     */
    fun changeMapType(json: String) {
        val jsonFormat: Json = Json { ignoreUnknownKeys = true }
        val bufferedReader: BufferedReader =
            context.assets.open("data/${json}").bufferedReader(charset = Charsets.UTF_8)

        val mapType = jsonFormat.decodeFromString(MapType.serializer(), bufferedReader.use { it.readText() });

        this.changeMapType(mapType);
    }

    /**
     * Sets the projection, range and levels first, because each level's derived fields and its
     * neighbours depend on them; the bounds come last.
     */
    fun changeMapType(mapType: MapType) {

        tileURL = mapType.tileURL;
        this.projection = Projection.findByCode(mapType.projection);
        zoomRange = mapType.range;

        this.levels = mapType.levels;

        levels.values.forEach { t: ZoomLevelDesc ->
            t.scaleCorr = t.dpi.toFloat() / ((resources.displayMetrics.xdpi + resources.displayMetrics.ydpi) / 2f);
            // e.g. scale 25000 and pixelsx 256 give 25000 * 256 * 0.00028 + 0.0001 = 1792.0001;
            // Mercator replaces it with 2.833671E7 / dx.
            t.tileMeters = (t.scale.toDouble() * t.pixelsx * 0.00028 + 0.0001).toFloat();
            // if mercator, calculate in another way
            if (this.projection === Projection.MERCATOR) t.tileMeters = (2.833671E7 / t.dx).toFloat();

            val coordinateConverter: CoordinateConverter = CoordinateConverter.instance;
            // North-west corner at (x0, y0) and south-east corner at (x0 + dx, y0 - dy), both
            // converted to WGS.
            t.layerNW = coordinateConverter.toWgs(PointF(t.x0, t.y0), this.projection);
            t.layerSE = coordinateConverter.toWgs(PointF(t.x0 + t.dx, t.y0 - t.dy), this.projection);

            t.mapType = mapType

            // Alphas are filled once per map type: the first level with overlays sets the list,
            // and later levels see it non-null. Each value comes from the preference
            // "overlayAlpha.<English name>.<index>", falling back to the overlay's own alpha.
            if (t.overlays != null && mapType.userOverlayAlphas == null) {
                val settings = getContext().getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE);

                mapType.userOverlayAlphas = ArrayList<Float>();
                t.overlays?.forEachIndexed { index: Int, overlay: Overlay ->
                    val uAlpha = settings.getFloat(
                        "overlayAlpha." + mapType.names!!.en + "." + index,
                        overlay.alpha
                    )
                    mapType.userOverlayAlphas!!.add(uAlpha)
                }
            }
        }
        // calculate zoom level up and down
        levels.keys.forEach { scale: String ->
            val level = levels[scale]!!;
            level.mapScale = Integer.parseInt(scale);
            var index = -1;
            var scaleIn = level.mapScale;
            var scaleOut = level.mapScale;
            index = zoomRange.indexOfFirst { map: Int -> map == level.mapScale }
            if (index < zoomRange.size - 1) scaleIn = zoomRange[index + 1];
            if (index > 0) scaleOut = zoomRange[index - 1];
            level.mapScaleIn = scaleIn
            level.mapScaleOut = scaleOut

        }

        minLon = mapType.minLon;
        maxLon = mapType.maxLon;
        minLat = mapType.minLat;
        maxLat = mapType.maxLat;
    }

    fun closeMapObjects() {
        // Closes the database of each registered MapObjects.
        this.mapObjectsList.values.forEach { t: MapObjects -> t.closeDatabase() };
    }

    /**
     * Must run before the first window focus, because the first draw there calls the delegate and
     * needs the levels.
     */
    fun setup(activity: Activity, json: String, mapViewDelegate: MapViewDelegate, baseDir: String) {

        // Only horizontal bound changes trigger a relayout of the buffer; a change in height alone
        // does not.
        this.addOnLayoutChangeListener { _: View?, left: Int, _: Int, right: Int, _: Int, oldLeft: Int, _: Int, oldRight: Int, _: Int ->
            if (left != oldLeft || right != oldRight) {
                this.layoutMapBuffer()
            }
        }

        this.activity = activity
        this.baseDirPath = baseDir

        this.tileHandler = TileHandler(this, context, this.baseDirPath);
        // Bitmaps decoded with these options use 32-bit ARGB.
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        this.delegate = mapViewDelegate;
        this.changeMapType(json);

    }

    /**
     * Converts the dp value to screen pixels through CoordinateConverter.dpToPx.
     */
    fun getDensityIndependentPixels(pixels: Float): Float {

        val coordinateConverter: CoordinateConverter = CoordinateConverter.instance

        return coordinateConverter.dpToPx(pixels, context)
    }

    /**
     * Clamps the caller's PointF in place. Before the buffer exists only the clamping and the
     * clearing of downloads happen.
     */
    fun moveCenter(to: PointF): Unit {
        DownloadManager.clearTileDownloads();
        if (to.x < minLon) to.x = minLon;
        if (to.x > maxLon) to.x = maxLon;
        if (to.y < minLat) to.y = minLat;
        if (to.y > maxLat) to.y = maxLat;
        if (this::mapBuffer.isInitialized) {
            this.redrawMapBuffer(to, this.level)
        }
    }

    fun setCenterAndScale(center: PointF, mapScale: Int) {
        // Throws if the scale is not a key of levels. centerPos is set directly so that a first
        // draw still to come starts here.
        this.level = this.levels[mapScale.toString()]!!
        this.centerPos = center
        moveCenter(center)
    }

    fun showMessageBarText(text: String) {
        showMessageBarText(text, 0, false)
    }

    fun showMessageBarText(text: String, duration: Long) {
        showMessageBarText(text, duration, false)
    }

    /**
     * Does nothing before the bar is built in onWindowFocusChanged. With duration 0 the text
     * stays; otherwise a fresh timer hides it after that many milliseconds.
     */
    fun showMessageBarText(text: String, duration: Long, withButton: Boolean) {
        if (!this::messageBar.isInitialized) return;
        launch {
            messageBar.setStatusText(text);
            if (messageBar.visibility != VISIBLE) messageBar.setVisibility(VISIBLE);
            if (withButton) messageBar.showButton { messageBarButtonClicked() };
            else messageBar.hideButton();
            if (duration != 0L) {
                // Stops a pending hide from an earlier message, so that it cannot clear this one
                // early.
                timer.cancel();
                timer = Timer();
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        hideMessageBar()
                    }
                }, duration);
            }
        }
    }

    /**
     * Timer callbacks arrive on the timer's thread, so the hide is sent to the main dispatcher.
     */
    fun hideMessageBar() {
        launch {
            hideMessageBarOnRightThread();
        }
    }

    /**
     * Handles three cases. When a point of the edited track is selected, it is removed if the
     * track keeps at least one point. When a track is being edited with no point selected, the bar
     * hides and the track goes to the delegate. While measuring, measuring stops. Editing wins
     * only when not measuring.
     */
    fun messageBarButtonClicked() {
        if (this.trackToEdit != null && !this.isMeasuring) {
            if (this.selectedTrackpoint != null) {
                if (this.trackToEdit!!.trackpoints!!.size > 1) {
                    this.trackToEdit!!.trackpoints!!.remove(this.selectedTrackpoint)
                    // After a removal the first remaining point always starts a new part.
                    if (!this.trackToEdit!!.trackpoints!![0].isNewPart) {
                        this.trackToEdit!!.trackpoints!![0].isNewPart = true
                    }
                    this.selectedTrackpoint = null
                    mapBuffer.invalidate()
                    showEditTrackLength()
                }
                messageBar.setDeleteMode(false)
                return
            }
            hideMessageBar()
            this.delegate.onTrackTapped(this.trackToEdit!!)
        } else if (this.isMeasuring) {
            stopMeasuring()
            this.delegate.onMeasuringStopped()
        }
    }

    fun startMeasuring() {
        isMeasuring = true;
        measurementPaused = false;
        measuringTrack = Track();
    }

    /**
     * Both points are placed at the centre's latitude, one sixth of the buffer's half-width (plus
     * one tile) in longitude either side, using the buffer's own tile and level. Since trackToEdit
     * is set, onDown and onScroll add no measuring points, and the bar's button goes to
     * stopMeasuring.
     */
    fun startMeasuringWithTrack() {
        // add two points left and right of the center of the screen

        isMeasuring = true;

        trackToEdit = Track();
        val cScale: Float =
            this.mapBuffer.level.pixelsx / this.mapBuffer.level.scaleCorr;
        // Half the buffer in tiles plus one, e.g. iSize 3000 with 500 pixels per tile gives 4.
        val maxX: Int = (iSize / 2 / cScale).toInt() + 1;

        val coordinateConverter: CoordinateConverter = CoordinateConverter.instance;

        val spoint: PointF = coordinateConverter.tileToWgs(
            PointF(
                this.mapBuffer.tileX + this.mapBuffer.inTileX - maxX,
                this.mapBuffer.tileY + this.mapBuffer.inTileY - maxX
            ), this.projection, this.mapBuffer.level
        );

        val deltaX: Float = abs(this.center.x - spoint.x) / 6;

        trackToEdit?.addPoint(PointF(this.centerPos.x - deltaX, this.centerPos.y), 0f, false, 0L);
        trackToEdit?.addPoint(PointF(this.centerPos.x + deltaX, this.centerPos.y), 0f, false, 0L);
        showEditTrackLength();
    }

    /**
     * While paused, touches add no points and onFling pans again.
     */
    fun pauseResumeMeasuring() {
        measurementPaused = !measurementPaused;
    }

    /**
     * Drops both the measuring track and the edited track.
     */
    fun stopMeasuring() {
        isMeasuring = false;
        measurementPaused = false;
        measuringTrack = null;
        trackToEdit = null;
        mapBuffer.invalidate();
        hideMessageBar();
    }

    /**
     * Touches the view directly, so it must run on the main thread; hideMessageBar makes sure of
     * that.
     */
    fun hideMessageBarOnRightThread() {
        if (!this::messageBar.isInitialized) return;

        messageBar.setVisibility(INVISIBLE);
        messageBar.setStatusText("");
    }

    /**
     * Always returns true, so the detector keeps sending this gesture's later events. While
     * measuring freehand, each touch-down begins a stroke that onScroll continues. While editing,
     * the first point within mapScale / 500 / 111000 degrees in both axes is selected, e.g. about
     * 0.00045 at 25000; if none is, the selection and delete mode are cleared.
     */
    override fun onDown(e: MotionEvent): Boolean {
        if (!this.mapBufferIsReady()) return true;
        val coor = this.screenPointToCoordinate(e.x, e.y);
        if (this.isMeasuring && !this.measurementPaused && this.trackToEdit == null) {
            this.measuringTrack!!.trackpoints.add(TrackPoint(0, true, coor, 0f, 0L));
        } else {
            if (this.trackToEdit != null) {
                val maxDelta = this.level.mapScale / 500.0f / 111000.0f;
                val levelMapScale = this.level.mapScale
                this.trackToEdit?.trackpoints!!.forEach { point: TrackPoint ->
                    if (abs(point.coor.x - coor.x) < maxDelta && abs(
                            point.coor.y - coor.y
                        ) < maxDelta
                    ) {
                        this.selectedTrackpoint = point;
                        mapBuffer.invalidate();
                        return true;
                    }
                }
                this.selectedTrackpoint = null;
                messageBar.setDeleteMode(false);
            }
        }
        logDebug(this) { "onDown: $e" };
        return true;
    }

    // if true, we must not make default formatting of user's touch
    fun onTouchCoordinate(lngLat: PointF, isCenter: Boolean): Unit {

        // The delegate sees the tap first; if it consumes it, no hit test runs.
        if (this.delegate.onTouchConsumed(lngLat)) return;
        // Hit box of mapScale / 200 / 111000 degrees, wider than onDown's. maxArea is the
        // effective scale, e.g. 25000 / 2 / 1.0001 = 12498.75 after a 2x pinch, and an object
        // counts only when this lies within its type's min/max scale.
        val maxDelta = this.level.mapScale / 200.0f / 111000.0f;
        val maxArea = this.level.mapScale / this.newZoomScale / 1.0001f;

        // Mixed results: Waypoints, the active Track, loaded details and raw PointF vertices.
        val touched: MutableList<Any> = ArrayList<Any>()
        this.pois?.forEach { p: Waypoint ->
            if (abs(p.coor.x - lngLat.x) < maxDelta && abs(p.coor.y - lngLat.y) < maxDelta) {
                touched.add(p);
            }
        }

        if (this.activeTrack != null) {

            if (this.activeTrack!!.isOnTrack(lngLat))
                touched.add(this.activeTrack!!)
        }

        // return@objectsLoop ends the work for the current MapObjects, skipping its remaining
        // lines and all its areas, and moves to the next one.
        mapObjectsList.values.forEach objectsLoop@{ mapObjects ->
            // seek in point objects
            mapObjects.pois.forEach { pointObj ->
                if (maxArea <= pointObj.pointType.maxScale) {
                    if (maxArea >= pointObj.pointType.minScale) {
                        if (abs(pointObj.coor.x - lngLat.x) < maxDelta && abs(pointObj.coor.y - lngLat.y) < maxDelta) {
                            logError(this) { "Touched point object: $pointObj" }

                            val value = mapObjects.loadPoiDetail(pointObj.id)
                            if (value != null) touched.add(value);
                            logError(this) { "Value: $value" }

                        }
                    }
                }
            }
            // seek into routes
            mapObjects.lines.forEach { routeObj ->
                if (maxArea <= routeObj.lineType.maxScale) {
                    if (maxArea >= routeObj.lineType.minScale) {
                        routeObj.coors.forEach { list: List<PointF> ->
                            for (point in list) {
                                // Only vertices are tested, with half the point tolerance; a tap
                                // between two distant vertices does not hit the line.
                                if (abs(point.x - lngLat.x) < maxDelta / 2.0f && abs(point.y - lngLat.y) < maxDelta / 2.0f) {
                                    logError(this) { "Touched route: $routeObj" }

                                    // A routeId of 0 means the line's own id is used to load the
                                    // detail.
                                    val routeID =
                                        if (routeObj.routeId != 0) routeObj.routeId else routeObj.id;
                                    val value = mapObjects.loadRouteDetail(routeID);
                                    // A loaded detail is added once and the scan of this list
                                    // stops. Without a detail, the raw vertex is added and the
                                    // rest of this MapObjects is skipped.
                                    if (value != null) {
                                        if (!touched.contains(value)) touched.add(value);
                                        break;
                                    }
                                    if (!touched.contains(point)) {
                                        touched.add(point);
                                        return@objectsLoop;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // seek into areas
            mapObjects.areas.forEach { area ->
                if (maxArea <= area.style.maxScale
                ) {
                    if (maxArea >= area.style.minScale) {
                        val coordinateConverter: CoordinateConverter =
                            CoordinateConverter.instance;

                        if (coordinateConverter.isPointInPolygon(area.polygon, lngLat)
                        ) {
                            logError(this) { "Touched area: $area" }

                            val value = mapObjects.loadPoiDetail(area.objectId);
                            if (value != null) if (!touched.contains(value)) touched.add(value);
                            logError(this) { "Value: $value" }
                        }
                    }
                }
            }
        }
        // Called even when nothing was touched, so the delegate always sees an empty list in that
        // case.
        this.delegate.onObjectsSelected(touched, isCenter);

        return;
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        logDebug(this) { "onDoubleTap: $e" }
        // Steps one level in, or first resets a zoomed-out buffer back to scale 1.
        zoomIn()
        logDebug(this) { "onDoubleTap done: $e" }
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        logDebug(this) { "onDoubleTapEvent: $e" }
        return false
    }

    fun editTrack(track: Track) {
        // Only the track and the length text are set; the current selection is kept.
        trackToEdit = track;
        showEditTrackLength();
    }

    /**
     * A tap counts as the centre when it is within 10 dp of the view's middle on both axes. While
     * editing with no point selected, a point is inserted at the index findNearestIndex returns,
     * and an insertion at 0 moves the part-start flag from the old first point to the new one.
     * Other taps become object selection.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        logDebug(this) { "onSingleTapUp: $e" }

        if (!this.mapBufferIsReady()) return true;
        val isCenter = abs(
            1f * this.width / 2 - e.x
        ) < this.getDensityIndependentPixels(10.0f) && (abs(
            1.0f * this.height / 2 - e.y
        ) < this.getDensityIndependentPixels(10.0f))
        val coor = this.screenPointToCoordinate(e.x, e.y);
        if (trackToEdit != null && !this.isMeasuring) {
            // add a point to the edited track
            if (selectedTrackpoint == null) {
                val index: Int = trackToEdit!!.findNearestIndex(coor);
                trackToEdit?.trackpoints?.add(index, TrackPoint(0, false, coor, 0f, System.currentTimeMillis()))
                if (index == 0) {
                    trackToEdit?.trackpoints?.get(0)?.isNewPart = true
                    trackToEdit?.trackpoints?.get(1)?.isNewPart = false
                }

                mapBuffer.invalidate();
                showEditTrackLength();
            }
            // A point selected by this tap's onDown turns delete mode on.
            messageBar.setDeleteMode(selectedTrackpoint != null);
        } else {
            onTouchCoordinate(coor, isCenter);
        }
        return true;
    }

    fun startEditingNewTrack() {
        selectedTrackpoint = null;
        trackToEdit = Track();
        trackToEdit?.timestamp = System.currentTimeMillis()
        trackToEdit?.setDefaultName()
        // Starts with a single point at the centre, so the shown length is 0 m.
        trackToEdit?.addPoint(this.centerPos, 0f, false, 0L);
        this.calculateAndFormatLengthOfTrack(trackToEdit!!);
    }

    override fun onLongPress(ev: MotionEvent) {
        val coor = this.screenPointToCoordinate(ev.x, ev.y);
        this.delegate.onLongPressAt(coor);
        logDebug(this) { "onLongPress: $ev" };
    }

    fun showEditTrackLength() {
        // Requires trackToEdit to be set, or !! throws.
        calculateAndFormatLengthOfTrack(trackToEdit!!);
    }

    /**
     * Takes the first mode that applies: a freehand measuring stroke, dragging the selected track
     * point, or panning. The pan subtracts distanceX and distanceY (previous minus current
     * position), so the map follows the finger; the translation builds up until the up event
     * triggers recompute.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (this.trackToEdit == null && this.isMeasuring && !this.measurementPaused && e1?.pointerCount == 1 && e2.pointerCount == 1) {
            // add point to measurement track
            val coor = this.screenPointToCoordinate(e2.x, e2.y);
            this.measuringTrack!!.trackpoints.add(TrackPoint(coor));
            calculateAndFormatLengthOfTrack(this.measuringTrack!!);
            mapBuffer.invalidate();
            return true;
        }
        if (selectedTrackpoint != null) {
            val pt = this.screenPointToCoordinate(e2.x, e2.y);
            selectedTrackpoint?.coor = pt;
            showEditTrackLength();
            mapBuffer.invalidate();
            return true;
        }
        mapBuffer.translationX -= distanceX;
        mapBuffer.translationY -= distanceY;


        this.calculateAndDelegateCenterPos();

        return true;
    }

    /**
     * Both axes start with the same friction, so they slow down together; their end listeners
     * start the recompute. Returning true keeps onTouchEvent's up handling from also starting one.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // While actively measuring, returning false lets onTouchEvent's up branch handle the
        // release.
        if (isMeasuring && !measurementPaused) return false;

        flingX.setStartVelocity(velocityX);
        flingX.setFriction(1.1f)
        flingX.start();

        flingY.setStartVelocity(velocityY);
        flingY.setFriction(1.1f)
        flingY.start();
        return true
    }

    override fun onShowPress(e: MotionEvent) {
        logDebug(this) { "onShowPress: $e" }
    }

    /**
     * Taps are handled in onSingleTapUp, so they don't wait for the double-tap timeout, and the
     * first tap of a double tap also goes through it.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        logDebug(this) { "onSingleTapConfirmed: $e" }

        return true
    }

    /**
     * Any touch cancels running flings; the cancelled flag makes their end listeners skip
     * recompute. The scale detector sees every event before the gesture detector. An up or cancel
     * the gesture detector did not use either ends a pan with recompute, or, when nothing moved
     * while editing, clears the selected point.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (this::flingX.isInitialized) {
            this.flingX.cancel();
        }
        if (this::flingY.isInitialized) {
            this.flingY.cancel();
        }
        mScaleDetector.onTouchEvent(event)
        var consumed = mDetector.onTouchEvent(event)
        if (!consumed) {
            if ((event.actionMasked == MotionEvent.ACTION_UP) || (event.actionMasked == MotionEvent.ACTION_CANCEL)) {
                logDebug(this) { "Up detected" }
                // A non-zero translation is panning that no buffer redraw has taken in yet.
                if ((mapBuffer.translationX != 0.0f) || (mapBuffer.translationY != 0.0f)) {
                    logError(this) { "Panning ended" };
                    delegate.onMoveFinished()
                    recompute()
                } else {
                    if (this.trackToEdit != null) {
                        selectedTrackpoint = null;
                        messageBar.setDeleteMode(false);
                        mapBuffer.invalidate();
                    }
                }
            }
            consumed = super.onTouchEvent(event)
        }
        return consumed
    }

    /**
     * Gives the buffer an iSize square centred on the view through equal negative margins, e.g.
     * width 1080 and iSize 3198 give -1059 on the left and right.
     */
    fun layoutMapBuffer() {
        logVerbose(this) { "Layout MapBuffer: " + this.iSize + " - " + this.width + ":" + this.height };
        if (this::mapBuffer.isInitialized) {
            val lp = LayoutParams(this.iSize.toInt(), this.iSize.toInt())
            lp.leftMargin = -((this.iSize - this.width) / 2.0f).toInt()
            lp.rightMargin = -((this.iSize - this.width) / 2.0f).toInt()
            lp.topMargin = -((this.iSize - this.height) / 2.0f).toInt()
            lp.bottomMargin = -((this.iSize - this.height) / 2.0f).toInt()
            mapBuffer.layoutParams = lp
        }
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
    }

    override fun onDownloadProgress(dataLength: Long?, progress: Long) {
    }

    /**
     * Counted downloads are reported to the delegate. The redraw shows new tiles at the current or
     * queued position; during a redraw it only sets again.
     */
    override fun onDownloadFinished(download: DownloadManager.Download) {
        if (download.mustBeCounted) {
            this.delegate.onDownloadComplete();
        }
        if (this::mapBuffer.isInitialized) {
            this.redrawMapBuffer(null, null);
        }
    }

    /**
     * Measures the point from the view centre, rotates it into buffer axes, divides by zoomScale
     * and converts it from buffer pixels. width / 2 is integer division, so an odd width loses
     * half a pixel.
     */
    fun screenPointToCoordinate(xi: Float, yi: Float): PointF {

        var x: Float = xi
        var y: Float = yi
        x = (this.width / 2 - x)
        y = (this.height / 2 - y)

        if ((this.mapBuffer.rotation != 0.0f)) {
            val radians = (-mapBuffer.rotation * PI / 180f)
            val oldX = x
            x = (oldX * cos(radians) - y * sin(radians)).toFloat()
            y = (oldX * sin(radians) + y * cos(radians)).toFloat()
        }

        return this.pixelToLonLat(PointF(this.iSize / 2 - x / this.zoomScale,
            this.iSize / 2 - y / this.zoomScale))
    }

    /**
     * When zoomed out below 1, the first step only redraws at the same level, which resets
     * zoomScale to 1 (zoomScale * 1 / zoomScale). Otherwise it asks for the mapScaleIn level. A
     * missing entry passes null, which leaves newLevel as it was.
     */
    fun zoomIn() {
        this.zoomScalebefore = this.zoomScale;
        this.newZoomScale = 1.0f;
        if (this.zoomScalebefore < 1.0f) {
            this.redrawMapBuffer(null, null);
        } else this.redrawMapBuffer(null, this.levels[this.level.mapScaleIn.toString()]);
    }

    /**
     * Mirrors zoomIn: above scale 1 it first resets to 1, otherwise it asks for the mapScaleOut
     * level.
     */
    fun zoomOut() {
        this.zoomScalebefore = this.zoomScale;
        this.newZoomScale = 1.0f;
        if (this.zoomScalebefore > 1.0f) {
            this.redrawMapBuffer(null, null);
        } else this.redrawMapBuffer(null, this.levels[this.level.mapScaleOut.toString()]);
    }

    fun setNewMapScale(mapScale: Int) {
        // level is assigned only the first time, and throws for an unknown scale. Later calls
        // change only newLevel, and only once the buffer exists.
        if (!this::level.isInitialized) {
            this.level = this.levels[mapScale.toString()]!!;
        }

        if (this::mapBuffer.isInitialized) {
            this.redrawMapBuffer(this.centerPos, this.levels[mapScale.toString()]);
        }
    }

    /**
     * Callbacks through which the host supplies data (POIs, active track, pending-work state) and
     * receives centre changes, selections, taps and track lengths.
     */
    interface MapViewDelegate {

        fun onDownloadComplete();

        fun hasPendingWork(): Boolean;

        fun loadActiveTrack(): Track?;

        fun onObjectsSelected(list: List<Any>, allowSingleUse: Boolean);

        fun onCenterUpdated(newCenter: PointF?, newScale: Float?);

        fun onMeasuringStopped();

        fun loadPoisInArea(center: PointF, bufferCenter: PointF): List<Waypoint>?

        fun onMoveFinished();

        fun onTouchConsumed(lngLat: PointF): Boolean;

        fun onCenterChanged();

        fun onLongPressAt(coordinate: PointF);

        fun showTrackLength(text: String);

        fun onTrackTapped(trackToEdit: Track);

        fun canDownload(): Boolean;

        fun countDownload();

        fun onScaleChanged(newCenter: PointF?, scaleFactor: Float);

    }

    /**
     * Scales the buffer view live during a pinch and leaves the level change to recompute when the
     * pinch ends.
     */
    private inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            logDebug(this) { "onScaleBegin" }
            // The detector follows the pinch only when this returns true, so pinching works only
            // while the delegate reports pending work.
            return this@MapView.delegate.hasPendingWork();
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {

            logDebug(this) { "onScale: ${detector.scaleFactor}" }

            // Ignores events before the buffer exists or outside an active pinch.
            if (!this@MapView.mapBufferIsReady() || !mScaleDetector.isInProgress) return false;

            this@MapView.mapBuffer.pivotX = mScaleDetector.focusX;
            this@MapView.mapBuffer.pivotY = mScaleDetector.focusY;
            // Each event's factor multiplies the buffer's current scale, pivoting on the fingers'
            // focus. newZoomScale records it for the next recompute.
            this@MapView.mapBuffer.scaleX = this@MapView.mapBuffer.scaleX * detector.scaleFactor;
            this@MapView.mapBuffer.scaleY = this@MapView.mapBuffer.scaleY * detector.scaleFactor;

            this@MapView.scaleBar.showScale();

            // Because each step multiplies the view's own scale, scaleX holds the combined pinch
            // scale.
            this@MapView.newZoomScale = this@MapView.mapBuffer.scaleX;

            this@MapView.mapBuffer.invalidate();

            return true;
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            logDebug(this) { "onScaleEnd" }
            this@MapView.mapBuffer.pivotX = this@MapView.width / 2.0f;
            this@MapView.mapBuffer.pivotY = this@MapView.height / 2.0f;
            // The pivot returns to the view centre, and recompute(false) keeps the pending tile
            // downloads.
            this@MapView.recompute(false)
        }
    }
}
