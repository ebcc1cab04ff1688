package com.ralsaria.mapslibrary

import android.graphics.PointF
import androidx.annotation.Keep
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The PointF fields need a contextual serializer registered in the decoder's module.
 */
@Keep
@Serializable
data class ZoomLevelDesc(
    var layerName: String,
    var x0: Float,
    var y0: Float,
    var dx: Float,
    var dy: Float,
    var scale: Float,
    var pixelsx: Float,
    var pixelsy: Int,
    var time: String,
    var tilematrix: Int,
    var format: String,
    var dpi: Double,
    var updateURL: String?,
    var scaleCorr: Float = 0f,
    var tileMeters: Float = 0f,  // number of meters within one tile for this scale
    var mapScale: Int = 0,   // scale denominator (e.g. 250000 for 1:250 000)
    var mapScaleIn: Int = 0,  // next detailed scale
    var mapScaleOut: Int = 0, // next outlined scale
    var overlays: MutableList<Overlay>?,
    @Contextual var layerNW : PointF = PointF(0.0f,0.0f),
    @Contextual var layerSE : PointF = PointF(0.0f,0.0f)
) {
    /**
     * Not serialized, so it must be assigned after decoding before any read, or access throws.
     */
    @Transient
    lateinit var mapType: MapType // which map type this level belongs to

    /**
     * Shows the scale as text, e.g. 250000 gives "1:250 000"; only exactly 1000000 gets the "1:1
     * Mio." form.
     */
    val levelString
       get() = if (mapScale == 1000000) "1:1 Mio." else "1:" + (mapScale/1000).toString() + " 000"
}
