/*
 * Stateless log text supplier used by ScaleGestureListener on each scale callback.
 */
package com.ralsaria.mapslibrary

internal object OnScaleMessage : () -> String {
    override fun invoke(): String {
        return "On Scale"
    }
}
