package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One map region as read from assets/data/<region>.json: the tile URL template, the projection
 * code, the zoom range (map scales from coarse to detailed), the levels keyed by map scale, and
 * the WGS bounds the centre is kept in.
 */
@Keep
@Serializable
class MapType(
    var tileURL: String,
    var projection: String,
    var range: IntArray,
    var levels: Map<String, ZoomLevelDesc>,
    var names: Translation? = null,
    var minLon: Float,
    var maxLon: Float,
    var minLat: Float,
    var maxLat: Float,
) {
    /**
     * The user's alpha for each overlay of the levels, read from the preferences once.
     */
    @Transient
    var userOverlayAlphas: MutableList<Float>? = null
}
