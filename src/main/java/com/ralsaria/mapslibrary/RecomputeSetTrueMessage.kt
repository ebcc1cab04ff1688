/*
 * Log text with position and level scale; a null level prints as null.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

internal class RecomputeSetTrueMessage(val pos: PointF, val level: ZoomLevelDesc?) : () -> String {
    override fun invoke(): String {
        return "Recompute: Set again to true: Pos: $pos, Level: ${level?.mapScale}"
    }
}
