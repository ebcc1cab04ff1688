/*
 * Renders a map into an offscreen bitmap and shows it, with live markers drawn on top. recreate
 * turns the centre position into a whole tile index plus a fraction inside that tile, stores them
 * in fields, and launches doRecreate on the main dispatcher. doRecreate draws tiles, overlays, map
 * objects, the active track, gathered POIs and goals into a fresh tempBitmap, swaps it into
 * bitmap, and then calls mapView.finishedCreating. onDraw copies that bitmap to the view at a 1:1
 * scale, then draws the target, the measuring or edited track and the location straight from
 * mapView.lonLatToPixels, so those can change without a full rebuild. onSizeChanged must run
 * before anything appears, because it allocates the buffers and bitmapRect, while attach and
 * detach recycle the images and load them again.
 */
package app.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.ZoomLevelDesc
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs its coroutines on its own SupervisorJob, so one failed redraw does not cancel later ones.
 */
class MapBuffer(var mapView: MapView, context: Context) : View(context), CoroutineScope {
    /**
     * Holds the finished frame that onDraw shows; doRecreate replaces it only after a full redraw
     * has completed.
     */
    lateinit var bitmap: Bitmap
    /**
     * Receives each redraw; a new bitmap is allocated for every run, so the frame currently in
     * bitmap is never drawn over.
     */
    lateinit var tempBitmap: Bitmap

    lateinit var bitmapRect: Rect
    lateinit var level: ZoomLevelDesc
    /**
     * tileX/tileY hold the whole tile index of the centre and inTileX/inTileY its fraction inside
     * that tile (0 up to below 1); recreate sets them and lonLatToScreen reads them.
     */
    var tileX = 0
    var tileY = 0
    var inTileX = 0.0f
    var inTileY = 0.0f
    private val job = SupervisorJob()
    val paint = Paint()
    /**
     * Converts between WGS coordinates, tile coordinates and pixels.
     */
    val mapUtils = CoordinateConverter.instance
    var c: Canvas = Canvas()
    /**
     * Kept so that recreate(null, …) can redraw around the last centre.
     */
    var centerPos: PointF = PointF(0.0f, 0.0f)
    var poiBitmap : Bitmap

    var goalBitmap : Bitmap

    var headingBitmap : Bitmap

    /**
     * Decodes the three asset images when the view is built; if an asset is missing, the open call
     * throws out of the constructor.
     */
    init {
        var buf = context.assets.open("images/Waypoint.png").use { it.readBytes() }
        poiBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.count())
        buf = context.assets.open("images/goalflag.png").use { it.readBytes() }
        goalBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.count())
        buf = context.assets.open("images/heading.png").use { it.readBytes() }
        headingBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.count())
    }

    /**
     * Uses the Main dispatcher plus the view's job, so launched redraws run on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Draws one tile at offset (dx, dy) from the centre tile (tileX, tileY), then its overlay
     * tiles with per-overlay alpha; posX/posY give the screen corner of the centre tile, and the
     * offset tile lands at posX + tileSize*dx. For example, dx = -1, posX = 448 and tileSize = 256
     * give xpos = 192.
     */
    private fun drawTile(dx: Int, dy: Int, tileX: Int, tileY: Int, level: ZoomLevelDesc, posX: Float, posY: Float, tileSize: Float,
                         canvas: Canvas, paint: Paint)
    {
        val tileHandler: TileHandler = mapView.tileHandler
        val x = tileX + dx
        val y = tileY + dy
        val tile:Bitmap = tileHandler.getTile(x, y, level, mapView)
        val ovBitmaps = ArrayList<Bitmap>() // list of bitmaps for the overlays
        if (level.overlays != null) {
            for (ov in level.overlays!!) {
                // Overlay tiles are requested with a map-unit origin shifted by whole tiles: x0
                // plus dx tile widths and y0 minus dy tile widths, so rows further down use a
                // smaller y.
                val ovTile = tileHandler.getTile(x, y, level.tilematrix,
                    level.x0.toInt() + dx*level.tileMeters.toInt(), level.y0.toInt() - dy*level.tileMeters.toInt(),ov.layerName, "png",
                    mapView.projection, level, ov.time, mapView)
                ovBitmaps.add(ovTile)
            }
        }
        val xpos = posX + tileSize * dx
        val ypos = posY + tileSize * dy
        val centerTo = tileSize / 2f
        // The rectangle is centred on the origin so that the mirror flip below happens around the
        // tile's centre.
        val tileRect = RectF(-centerTo, -centerTo, centerTo, centerTo)
        canvas.save()
        // Moves the origin to the centre of the tile's slot before drawing or flipping.
        canvas.translate(xpos + tileSize / 2, ypos + tileSize / 2)
        if ((mapView.projection == MapView.Projection.LGL) || (mapView.projection == MapView.Projection.BEV)) {
            // Switch the drawing orientation for LGL and BEV to south at top
            canvas.translate(0f, -tileSize)
            canvas.scale(1f, -1f) // Do this after translate
        }
        // A null source rect makes the whole tile stretch to tileRect, so tiles of any pixel size
        // fill exactly tileSize.
        canvas.drawBitmap(tile, null, tileRect, paint)
        canvas.restore()
        if (level.overlays != null) {
            // Overlays are drawn only when the number of fetched bitmaps matches the overlay
            // count, because index is also used to look up userOverlayAlphas.
            if (ovBitmaps.size == level.overlays!!.size) {
                for ((index, ovBitmap) in ovBitmaps.withIndex()) {
                    canvas.save()
                    canvas.translate(xpos+ tileSize / 2, ypos + tileSize / 2)
                    if ((mapView.projection == MapView.Projection.LGL) || (mapView.projection == MapView.Projection.BEV)) {
                        // Switch the drawing orientation for LGL and BEV to south at top
                        canvas.translate(0f, -tileSize)
                        canvas.scale(1f, -1f) // Do this after translate
                    }
                    // Scales a 0..1 user alpha to 0..255, for example 0.5 gives 127; the alpha is
                    // set back to 255 after each overlay so that later drawing with the shared
                    // paint stays opaque.
                    paint.alpha = (255f * level.mapType!!.userOverlayAlphas!![index]).toInt()
                    canvas.drawBitmap(ovBitmap, null, tileRect, paint)
                    canvas.restore()
                    paint.alpha = 255
                }
            }
        }
    }

    /**
     * Draws the whole buffer for one position; lonLatToScreen reads the fields rather than these
     * parameters, so both must describe the same view, which recreate ensures by setting the
     * fields just before it launches this.
     */
    suspend fun doRecreate(tileX: Int, tileY: Int, inTileX: Float, inTileY: Float, level: ZoomLevelDesc,
                                   centerPos: PointF)
    {
        logInfo(this) { "Recreate started"}
        // A local canvas and paint keep this drawing's style and colour changes away from the
        // view's paint used by onDraw.
        val canvas = Canvas()
        try
        {
            // The buffer is a square of mapView.iSize pixels per side, using the map's preferred
            // bitmap config.
            tempBitmap =
                Bitmap.createBitmap(
                    mapView.iSize.toInt(),
                    mapView.iSize.toInt(),
                    mapView.bitmapFactoryOptions.inPreferredConfig
                )
        } catch (e: OutOfMemoryError)
        {
            // On running out of memory, the tile cache is released and the allocation is tried
            // once more; a second failure reaches recreate's catch and is logged.
            logWarning(this) { "Deleting Cache: OutOfMemory" }
            mapView.tileHandler.releaseMemory()
            tempBitmap =
                Bitmap.createBitmap(
                    mapView.iSize.toInt(),
                    mapView.iSize.toInt(),
                    mapView.bitmapFactoryOptions.inPreferredConfig
                )
        }

        canvas.setBitmap(tempBitmap)
        val paint = Paint()

        // When mapView.tileX equals Int.MAX_VALUE, tempBitmap is only filled with one colour and
        // the method returns, leaving bitmap unchanged and not calling finishedCreating.
        if (mapView.tileX == Int.MAX_VALUE) {
            canvas.drawColor(0xffff0000.toInt())
            return
        }

        // Tile size in screen pixels, for example 256 / 1 = 256.
        val tileSize = level.pixelsx / level.scaleCorr
        // The following variables describe the size of the viewport
        val mapDrawSize = mapView.iSize.toFloat()
        val mapDrawWToTiles = mapDrawSize / tileSize.toFloat() // Viewport size in tiles
        // With iSize 1024 and tileSize 256: 4 tiles across, mapDrawTileDisplayNum = 2 + 1 = 3 and
        // maxTileNum = (1.5).toInt() = 1.
        val mapDrawTileDisplayNum = (mapDrawWToTiles / 2f).toInt() + 1
        val maxTileNum = (mapDrawTileDisplayNum / 2f).toInt()

        // Moves left from the buffer centre by the centre point's offset inside its tile; for
        // example 512 - 0.25*256 = 448.
        val minX = (mapDrawSize / 2f - inTileX * tileSize).toFloat() // Screen position of the upper left corner of the center tile
        val minY = (mapDrawSize / 2f - inTileY * tileSize).toFloat()

        // When maps4BWActive is set, no tiles are drawn and only the map objects appear on the
        // buffer.
        if (!mapView.maps4BWActive) {
            // Draw the inner tiles first, then the remaining outer ones
            for (x in -maxTileNum..maxTileNum)
                // The inner block is one row taller on each side than it is wide; with maxTileNum
                // = 1 that is x from -1 to 1 and y from -2 to 2, which is 15 tiles.
                for (y in -maxTileNum-1..maxTileNum+1)
                    drawTile(x, y, tileX, tileY, level, minX, minY,tileSize,canvas,paint)
            for (x in -mapDrawTileDisplayNum..mapDrawTileDisplayNum)
                for (y in -mapDrawTileDisplayNum..mapDrawTileDisplayNum)
                    // Skips every tile already drawn by the inner block; with a range of ±3, 34 of
                    // the 49 tiles remain.
                    if ((x<-maxTileNum) || (x>maxTileNum) ||
                        (y<-maxTileNum-1) || (y>maxTileNum+1))
                        drawTile(x, y, tileX, tileY, level, minX, minY,tileSize,canvas,paint)
        }
        // The scale tested against each style's min/max range; dividing by 1.0001 moves values
        // that sit exactly on a boundary slightly inside it.
        val uptoScale = level.mapScale / mapView.newZoomScale / 1.0001f

        // Damps how much zoom thins lines and icons: newZoomScale 1 gives 1, while 2 gives 5/3 ≈
        // 1.67.
        val wScale = (2f*mapView.newZoomScale + 1f) / 3f
        // Draw Map Objects
        for (mapObject in mapView.mapObjectsList.values) {
            if (mapObject.areas.size > 0) {
                for (area in mapObject.areas) {
                    if (uptoScale <= area.style.maxScale && uptoScale >= area.style.minScale) {
                        // The border is drawn before the fill, so the fill covers the inner half
                        // of the stroke and only the outer half stays visible.
                        if (area.style.borderWidth > 0) { // Skip the border if it has no width
                            val path = Path()
                            val start = lonLatToScreen(area.points.get(0))
                            path.moveTo(start.x, start.y)
                            for (i in 1 until area.points.size) {
                                val next = lonLatToScreen(area.points.get(i))
                                path.lineTo(next.x, next.y)
                            }
                            path.close()
                            paint.style = Paint.Style.STROKE // STROKE
                            paint.color = area.style.borderColor
                            paint.strokeWidth = mapView.getDensityIndependentPixels(area.style.borderWidth) / wScale
                            canvas.drawPath(path, paint)
                        }
                        val path = Path()
                        val start = lonLatToScreen(area.points.get(0))
                        path.moveTo(start.x, start.y)
                        for (i in 1 until area.points.size) {
                            val next = lonLatToScreen(area.points.get(i))
                            path.lineTo(next.x, next.y)
                        }
                        path.close()
                        paint.style = Paint.Style.FILL
                        paint.color = area.style.fillColor
                        canvas.drawPath(path, paint)
                    }
                }
            }
            if (mapObject.lines.size > 0) {
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                // Base unit for dots, arrows and crosses: 5 dp as pixels, divided by wScale.
                val densityWScaleFraction = CoordinateConverter.instance.dpToPx(5f, context) / wScale
                for (line in mapObject.lines) {
                    val mode = line.lineType.decoration
                    // Starts at (0,0) for each line, so the first cross of mode 5 is drawn unless
                    // its point is within mapScale/400 of (0,0).
                    var lastAt = PointF(0f, 0f)
                    if (uptoScale <= line.lineType.maxScale && uptoScale >= line.lineType.minScale) { // If zoom matches
                        // When an id is selected on the object, only the line with that id is
                        // drawn.
                        if ((mapObject.selectedId == 0) || (mapObject.selectedId == line.id)) { // Only if nothing or this line is selected
                            for (coords in line.coors) {
                                // Width and colour are reset for each coordinate list, because
                                // mode 5 changes the stroke width.
                                paint.strokeWidth = mapView.getDensityIndependentPixels(line.lineType.width)/wScale
                                paint.color = line.lineType.color
                                val path = Path() // We create a new Path for each segment
                                val start = lonLatToScreen(coords.get(0))
                                path.moveTo(start.x, start.y)
                                for (i in 1 until coords.size) {
                                    val next = lonLatToScreen(coords.get(i))
                                    path.lineTo(next.x, next.y)
                                }
                                canvas.drawPath(path, paint)
                                // Decoration by mode: 1 puts dots at both ends and 3 at every
                                // point, 2 puts arrows at both ends and 4 at every point, 5 puts
                                // spaced crosses, and 0 and 6 put nothing.
                                if ((mode!=0) && (mode!=6)) { // Modes 0 and 6 have no point markers
                                    for (j in 0 until coords.size) {
                                        if ((mode == 1)||(mode == 3)) { // Dots at the end points, or at every point for mode 3
                                            if ((mode == 3) || (j==0) || (j==coords.size - 1)) {
                                                val pos = lonLatToScreen(coords.get(j))
                                                // Switches to fill only for the marker and then back
                                                // to stroke, so the next path is still drawn as a
                                                // line.
                                                paint.style = Paint.Style.FILL
                                                canvas.drawCircle(pos.x, pos.y, densityWScaleFraction, paint)
                                                paint.style = Paint.Style.STROKE
                                            }
                                        } else {
                                            if ((mode == 2) || (mode == 4)) { // Arrows at the end points, or at every point for mode 4
                                                if ((mode==4) || (j==0) || (j==coords.size - 1)) {
                                                    val pos = lonLatToScreen(coords.get(j))
                                                    val path = Path()
                                                    // Upward triangle: the tip is 2 units above the
                                                    // point and the base is 1 unit below it and 2 units
                                                    // wide; with a unit of 10 px, that gives a tip at
                                                    // y-20 and a base from x-10 to x+10 at y+10.
                                                    path.moveTo(
                                                        pos.x,
                                                        pos.y - 2 * densityWScaleFraction
                                                    )
                                                    path.lineTo(
                                                        pos.x + 1 * densityWScaleFraction,
                                                        pos.y + 1 * densityWScaleFraction
                                                    )
                                                    path.lineTo(
                                                        pos.x - 1 * densityWScaleFraction,
                                                        pos.y + 1 * densityWScaleFraction
                                                    )
                                                    path.close()
                                                    paint.style = Paint.Style.FILL
                                                    canvas.drawPath(path, paint)
                                                    paint.style = Paint.Style.STROKE
                                                }
                                            } else {
                                                if (mode == 5) { // Crosses, skipped when too close to the previous one
                                                    // A cross is drawn only when this point is more than
                                                    // mapScale/400 away from the last cross drawn; for
                                                    // example, with mapScale 40000 the gap must be over
                                                    // 100.
                                                    if (CoordinateConverter.instance.distanceBetween(
                                                            coords[j],
                                                            lastAt
                                                        ) > level.mapScale / 400f
                                                    ) {
                                                        val pos = lonLatToScreen(coords.get(j))
                                                        paint.strokeWidth =
                                                            CoordinateConverter.instance.dpToPx(
                                                                4f,
                                                                context
                                                            )/ wScale
                                                        val path = Path()
                                                        // Two diagonals of half-length one unit make the X;
                                                        // the second moveTo starts a separate stroke, so the
                                                        // two halves are not joined.
                                                        path.moveTo(
                                                            pos.x - densityWScaleFraction,
                                                            pos.y - densityWScaleFraction
                                                        )
                                                        path.lineTo(
                                                            pos.x + densityWScaleFraction,
                                                            pos.y + densityWScaleFraction
                                                        )
                                                        path.moveTo(
                                                            pos.x - densityWScaleFraction,
                                                            pos.y + densityWScaleFraction
                                                        )
                                                        path.lineTo(
                                                            pos.x + densityWScaleFraction,
                                                            pos.y - densityWScaleFraction
                                                        )
                                                        canvas.drawPath(path, paint)
                                                        lastAt = coords[j]
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (mapObject.pois.size > 0) {
                for (poi in mapObject.pois) {
                    if (uptoScale <= poi.pointType.maxScale && uptoScale >= poi.pointType.minScale) {
                        val pos = lonLatToScreen(poi.coor)
                        paint.color = 0xffff0000.toInt()
                        paint.style = Paint.Style.FILL
                        // Point types with no icon are skipped, and nothing is drawn for them.
                        val poiBitmap: Bitmap? = poi.pointType.mapicon
                        if (poiBitmap != null) {
                            val left = mapView.getDensityIndependentPixels(poi.pointType.left) / wScale
                            val right = mapView.getDensityIndependentPixels(poi.pointType.right) / wScale
                            // topOffset extends the image above the position and bottomOffset
                            // below it.
                            val topOffset = mapView.getDensityIndependentPixels(poi.pointType.top) / wScale
                            val bottomOffset = mapView.getDensityIndependentPixels(poi.pointType.bottom) / wScale
                            // The left/right/top/bottom offsets are dp values divided by wScale,
                            // so the anchor can sit anywhere inside the icon.
                            val poiRect = RectF(
                                pos.x - left,
                                pos.y - topOffset,
                                pos.x + right,
                                pos.y + bottomOffset
                            )
                            canvas.drawBitmap(poiBitmap, null, poiRect, paint)
                        }
                    }
                }
            }
        }

        // Draw Track
        if (mapView.activeTrack != null) {
            // The active track is left off the buffer while a track is being edited; onDraw then
            // draws the edited track instead.
            if (mapView.trackToEdit == null)
            {
                val path = Path()
                paint.color = mapView.activeTrack!!.color
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = mapView.getDensityIndependentPixels(mapView.activeTrack!!.lineWidth) / wScale
                for (tp in mapView.activeTrack!!.trackpoints) {
                    val pt = lonLatToScreen(tp.coor)
                    // A point marked isNewPart starts a new subpath, so gaps between track parts
                    // are not joined.
                    if (tp.isNewPart)
                        path.moveTo(pt.x, pt.y)
                    else
                        path.lineTo(pt.x, pt.y)
                }
                canvas.drawPath(path, paint)
            }
        }

        // Draw Gathered Pois
        val liPois = mapView.pois
        if ((liPois != null) && (liPois.isNotEmpty())) {
            paint.color = 0xffff0000.toInt()
            paint.style = Paint.Style.FILL
            for (poi in liPois) {
                val pos = lonLatToScreen(poi.coor)
                // A box 50 dp wide and 50 dp tall (before wScale) whose bottom centre sits on the
                // POI, so the pin's foot marks the spot.
                val screenPoiWidth = mapView.getDensityIndependentPixels(25f) / wScale
                val poiRect = RectF(
                    pos.x - screenPoiWidth,
                    pos.y - 2*screenPoiWidth,
                    pos.x + screenPoiWidth,
                    pos.y
                )
                // poiBitmap is recycled in onDetachedFromWindow, and drawing a recycled bitmap
                // throws, so this check is needed.
                if (!poiBitmap.isRecycled) // The bitmap is recycled once the view is detached
                    canvas.drawBitmap(poiBitmap, null, poiRect, paint)
            }
        }

        // Draw Goals
        val liGoals = mapView.goals
        if ((liGoals != null) && (liGoals.isNotEmpty())) {
            paint.color = 0xffff0000.toInt()
            paint.style = Paint.Style.FILL
            for ((index, goal) in liGoals.withIndex()) {
                val flagPos = lonLatToScreen(goal)
                var flagWidth = mapView.getDensityIndependentPixels(25f) / wScale
                // Only the last goal uses the larger 25 dp size divided by wScale; every earlier
                // goal uses a fixed 15 dp.
                if (index != mapView.goals!!.size - 1)
                    flagWidth = mapView.getDensityIndependentPixels(15f)
                val flagHeight = flagWidth * 2
                // The flag is square, 2*flagWidth on each side, with its lower-left corner on the
                // goal.
                val goalRect = RectF(
                    flagPos.x,
                    flagPos.y - flagHeight,
                    flagPos.x + flagHeight,
                    flagPos.y
                )
                if (!goalBitmap.isRecycled)
                    canvas.drawBitmap(goalBitmap, null, goalRect, paint)
            }
        }
        // The swap happens only after everything is drawn, so onDraw never shows a half-finished
        // buffer.
        bitmap = tempBitmap
        logInfo(this) { "Recreate finished "}
        // The callback runs on the Default dispatcher, so finishedCreating must not touch views
        // directly.
        withContext(Dispatchers.Default) {
            mapView.finishedCreating(centerPos, level)
        }
    }

    /**
     * Maps a WGS point to buffer pixels: its tile coordinates minus the centre's tile and in-tile
     * fraction, times the tile size, plus half of iSize. For example, tilePos.x = tileX + 1.5 with
     * inTileX 0.25, tile 256 and iSize 1024 gives 512 + 1.25*256 = 832.
     */
    fun lonLatToScreen(lonLat: PointF) : PointF {
        val tilePos = mapUtils.wgsToTile(lonLat, mapView.projection, level)
        return (PointF((mapView.iSize / 2f + ((tilePos.x - tileX) - inTileX) * level.pixelsx/level.scaleCorr),
            (mapView.iSize / 2f + ((tilePos.y - tileY) - inTileY) * level.pixelsx/level.scaleCorr)))
    }


    // Recomputes the tile position and redraws the buffer in a coroutine
    fun recreate(pos: PointF?, desc: ZoomLevelDesc?)
    {
        if (pos != null)
            centerPos = pos
        if (desc != null)
            level = desc
        // Returns without drawing until a zoom level has been given at least once.
        if (!this::level.isInitialized)
            return
        val tileRelPos = mapUtils.wgsToTile(centerPos, mapView.projection, level)
        // Floor rather than truncation keeps the fraction in 0..1 for negative values too: -0.25
        // becomes tile -1 with fraction 0.75, and 12.75 becomes tile 12 with fraction 0.75.
        tileX = Math.floor(tileRelPos.x.toDouble()).toInt()
        tileY = Math.floor(tileRelPos.y.toDouble()).toInt()

        inTileX = (tileRelPos.x - tileX).toFloat()
        inTileY = (tileRelPos.y - tileY).toFloat()

        // Runs on the main dispatcher; every Throwable, including a repeated OutOfMemoryError, is
        // caught and logged instead of crashing the scope.
        launch {
            try {
                doRecreate(tileX, tileY, inTileX, inTileY, level, centerPos)
            } catch (e: Throwable)
            {
                logError(this) { "Exception in Corountine: ${e.message}" }
                e.printStackTrace()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view attached again gets back what onDetachedFromWindow recycled: the two images and,
        // through onSizeChanged, a buffer of its laid-out size that is then redrawn.
        if (poiBitmap.isRecycled)
            poiBitmap = context.assets.open("images/Waypoint.png").use { BitmapFactory.decodeStream(it) }
        if (headingBitmap.isRecycled)
            headingBitmap = context.assets.open("images/heading.png").use { BitmapFactory.decodeStream(it) }
        // The buffer is rebuilt only when it was recycled by a detach and the view already has a
        // width.
        if (this::bitmap.isInitialized && bitmap.isRecycled && width > 0)
            onSizeChanged(width, height, width, height)
    }

    override fun onDetachedFromWindow() {
        // Frees the image memory while detached; onAttachedToWindow and the isRecycled checks in
        // doRecreate depend on this.
        poiBitmap.recycle()
        headingBitmap.recycle()
        if (this::bitmap.isInitialized)
            bitmap.recycle()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.argb(255, 100, 100, 100)
        // bitmapRect is set only in onSizeChanged, so nothing is drawn before the first layout.
        if (!this::bitmapRect.isInitialized)
            return
        // Using the same rect for source and destination copies the buffer pixel for pixel, with
        // no scaling.
        canvas.drawBitmap(
            bitmap,
            bitmapRect, bitmapRect,
            paint
        )
        val wScale = (2f*mapView.zoomScale + 1f) / 3f
        var pt: PointF
        val path = Path()

        if (mapView.targetPos != null) {
            paint.style = Paint.Style.STROKE
            // Sizes are divided by scaleX so that the marker keeps its on-screen size when the
            // view itself is scaled.
            paint.strokeWidth = mapView.getDensityIndependentPixels(4f) / scaleX
            paint.color = Color.argb(255, 255, 0, 0)
            val displayCircleSize =  mapView.getDensityIndependentPixels(12f) / scaleX
            val displayLineSize =  mapView.getDensityIndependentPixels(6f) / scaleX
            val targetPoint = mapView.lonLatToPixels(mapView.targetPos!!)
            val x: Float = targetPoint.x
            val y: Float = targetPoint.y
            // A circle of 12 dp radius with four 6 dp ticks pointing inward from its edge at the
            // top, bottom, left and right.
            canvas.drawCircle(x, y, displayCircleSize, paint)
            canvas.drawLine(x + displayCircleSize, y, x + displayCircleSize - displayLineSize, y, paint)
            canvas.drawLine(x - displayCircleSize, y, x - displayCircleSize + displayLineSize, y, paint)
            canvas.drawLine(x, y + displayCircleSize, x, y + displayCircleSize - displayLineSize, paint)
            canvas.drawLine(x, y - displayCircleSize, x, y - displayCircleSize + displayLineSize, paint)
        }


        // Draw the measuring track
        if (mapView.isMeasuring) {
            if (mapView.trackToEdit == null)
            {
                paint.color = Color.BLUE
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = mapView.getDensityIndependentPixels(5f)
                // When isMeasuring is true, measuringTrack is expected to be non-null, because it
                // is unwrapped with !!.
                for (tp in mapView.measuringTrack!!.trackpoints) {
                    pt = mapView.lonLatToPixels(tp.coor)
                    if (tp.isNewPart)
                        path.moveTo(pt.x, pt.y)
                    else
                        path.lineTo(pt.x, pt.y)
                }
                canvas.drawPath(path, paint)
            }
        }

        // Draw track to highlight
        if (mapView.trackToEdit != null) {
            // Widths are divided by wScale, from the current zoomScale, rather than by scaleX as
            // the other markers are.
            var widthForEditing = mapView.getDensityIndependentPixels(mapView.trackToEdit!!.lineWidth) /wScale
            val path = Path()
            paint.strokeWidth = widthForEditing
            paint.style = Paint.Style.FILL
            paint.color = Color.BLUE
            for (tp in mapView.trackToEdit!!.trackpoints) {
                val pt = mapView.lonLatToPixels(tp.coor)
                if (tp.isNewPart)
                    path.moveTo(pt.x, pt.y)
                else
                    path.lineTo(pt.x, pt.y)
                // Marks each trackpoint with a filled dot of 10 dp radius, so each editable point
                // can be seen on the line.
                canvas.drawCircle(pt.x, pt.y, mapView.getDensityIndependentPixels(10f)/wScale, paint)
            }
            // The path is stroked after the dots, so the line is drawn on top of them.
            paint.style = Paint.Style.STROKE
            canvas.drawPath(path, paint)
            // Draw the selected trackpoint over the track
            if (mapView.selectedTrackpoint != null)
            {
                paint.style = Paint.Style.FILL
                paint.color = 0xffff0000.toInt() // ALPHA RED GREEN BLUE
                val pt = mapView.lonLatToPixels(mapView.selectedTrackpoint!!.coor)
                // Drawn last and with the same radius, so the selected point covers its blue dot.
                canvas.drawCircle(pt.x, pt.y, mapView.getDensityIndependentPixels(10f)/wScale, paint)
            }
        }

        if (mapView.lastLocation != null) {
            paint.style = Paint.Style.FILL
            val pt: PointF =
                mapView.lonLatToPixels(mapView.lastLocation!!)
            val locationIndicatorSize = mapView.getDensityIndependentPixels(10f) / scaleX
            if (mapView.heading != null) {
                canvas.save()
                // Rotate by the heading around the location
                canvas.rotate((mapView.heading!! / Math.PI * 180f).toFloat(), pt.x, pt.y)
                // The heading image is a square of 8 indicator sizes per side, centred on the
                // location.
                val targetFlagRect = RectF(
                    pt.x - locationIndicatorSize*4,
                    pt.y - locationIndicatorSize*4,
                    pt.x + locationIndicatorSize*4,
                    pt.y + locationIndicatorSize*4
                )
                canvas.drawBitmap(headingBitmap, null, targetFlagRect, paint)
                canvas.restore()
            }
            paint.color = Color.argb(229, 255, 255, 255) // ALPHA RED GREEN BLUE
            // A 10 dp circle of mostly opaque white, then a 9 dp circle of blue drawn over it,
            // leaves a 1 dp white ring.
            canvas.drawCircle(pt.x, pt.y, locationIndicatorSize, paint)
            paint.color = Color.argb(255, 33, 112, 183) // ALPHA RED GREEN BLUE
            canvas.drawCircle(pt.x, pt.y, mapView.getDensityIndependentPixels(9f) / scaleX, paint)
            if (mapView.heading != -1f) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = mapView.getDensityIndependentPixels(4f) / scaleX
            }
        }
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
    }

    /**
     * Replaces both buffers at the new size and sets bitmapRect to cover them all, then asks
     * mapView to redraw with a null position and level, which recreate treats as "keep the stored
     * centre and level".
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (this::bitmap.isInitialized)
            // The old frame is recycled before the new one is allocated.
            bitmap.recycle()
        bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888)
        tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmapRect = Rect(0, 0, bitmap.width, bitmap.height)

        mapView.redrawMapBuffer(null,null)
        super.onSizeChanged(w, h, oldw, oldh)
    }

}
