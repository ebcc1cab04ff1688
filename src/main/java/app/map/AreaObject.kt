package app.map

import android.graphics.PointF

/**
 * One area outline loaded from the Area table. objectId is the areaid column, the POI whose
 * details a tap on the area shows.
 */
class AreaObject(
    val id: Int,
    val objectId: Int,
    val points: MutableList<PointF>,
    val style: AreaType,
    val mapObjects: MapObjects
) {
    val polygon: List<PointF>
        get() = points
}
